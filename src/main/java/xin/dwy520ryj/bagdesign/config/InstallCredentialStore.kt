package xin.dwy520ryj.bagdesign.config

/** Storage for the install credential. */
interface InstallCredentialStore {
    /**
     * Null means no credential is currently available.
     */
    fun load(): InstallCredential?
    fun save(credential: InstallCredential)
    fun delete()

    /**
     * Drops any previously-loaded credential so the next [load] reads it
     * again. Defaults to a no-op.
     */
    fun reload() {}
}
