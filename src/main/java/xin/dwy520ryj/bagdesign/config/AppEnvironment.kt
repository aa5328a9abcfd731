/*
 * Collects the runtime settings into a data class that current builds again on every read. Each
 * value comes from a system property, then an environment variable, then a fallback. The
 * legal-page fallbacks are built from the resolved API base, so changing that one setting moves
 * all three pages.
 */
package xin.dwy520ryj.bagdesign.config

/**
 * 运行环境设置：后端地址、构建标识与法律页面。每项依次取系统属性 `bagdesign.<成员名>`、
 * 环境变量 `BAGDESIGN_<成员名大写>`，都没有时取默认值（本机的后端替身）。
 */
data class AppEnvironment(
    val name: String,
    val apiBaseURL: String,
    val buildIdentity: String,
    val logLevel: String,
    val appToken: String,
    val supportURL: String,
    val privacyURL: String,
    val termsURL: String,
    val unityEmbedded: Boolean,
) {
    companion object {
        /** Read anew on each access, so a run or a test can point the app at another server before it starts. */
        val current: AppEnvironment
            get() {
                // Trailing slashes are trimmed once, here, so that the legal URLs built below and
                // any caller joining "/path" onto the base get a single slash; a base ending in
                // "/" still yields ".../legal/terms".
                val apiBaseURL = setting("apiBaseURL", "http://127.0.0.1:8787").trimEnd('/')
                return AppEnvironment(
                    name = setting("name", "local"),
                    apiBaseURL = apiBaseURL,
                    buildIdentity = setting("buildIdentity", "0.1.2 (7)"),
                    logLevel = setting("logLevel", "info"),
                    appToken = setting("appToken", "local-app-token"),
                    supportURL = setting("supportURL", "$apiBaseURL/legal/support"),
                    privacyURL = setting("privacyURL", "$apiBaseURL/legal/privacy"),
                    termsURL = setting("termsURL", "$apiBaseURL/legal/terms"),
                    unityEmbedded = setting("unityEmbedded", "false").toBoolean(),
                )
            }

        /**
         * The key is uppercased as a whole, so apiBaseURL is looked up as property
         * bagdesign.apiBaseURL and then as variable BAGDESIGN_APIBASEURL. A value set to an empty
         * string still counts as set.
         */
        private fun setting(key: String, default: String): String =
            System.getProperty("bagdesign.$key")
                ?: System.getenv("BAGDESIGN_" + key.uppercase())
                ?: default
    }
}
