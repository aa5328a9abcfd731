/*
 * Contract to save, load and delete one stored AccountSession; load may yield null.
 */
package xin.dwy520ryj.bagdesign.account

interface AccountSessionStoring {
    fun save(session: AccountSession)
    fun load(): AccountSession?
    fun delete()
}
