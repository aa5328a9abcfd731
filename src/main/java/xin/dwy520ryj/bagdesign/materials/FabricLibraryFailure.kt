/*
 * Carries a user-facing message when a fabric library operation fails.
 */
package xin.dwy520ryj.bagdesign.materials

class FabricLibraryFailure(message: String) : Exception(message)
