/*
 * An Exception subclass that carries only a message, with no cause attached.
 */
package xin.dwy520ryj.bagdesign.library

class LogoLibraryFailure(message: String) : Exception(message)
