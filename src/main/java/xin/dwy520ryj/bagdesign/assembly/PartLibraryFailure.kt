/*
 * Exception subtype that carries only a message, with no cause attached.
 */
package xin.dwy520ryj.bagdesign.assembly

class PartLibraryFailure(message: String) : Exception(message)
