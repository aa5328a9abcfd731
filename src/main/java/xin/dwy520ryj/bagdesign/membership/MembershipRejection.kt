/*
 * An exception that carries a rejection code and passes its message to Exception.
 */
package xin.dwy520ryj.bagdesign.membership

class MembershipRejection(val code: String, override val message: String) : Exception(message)
