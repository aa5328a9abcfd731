package xin.dwy520ryj.bagdesign

import java.net.URI
import org.junit.rules.ExternalResource
import stubs.BackendStub

/**
 * Serves the backend stand-in at the base URL that the build hands the app (`bagdesign.apiBaseURL`, a free port),
 * started once per test class loader; use it as `@get:Rule(order = 0)`, before the activity starts.
 */
class BackendRule : ExternalResource() {
    override fun before() {
        val url = System.getProperty("bagdesign.apiBaseURL") ?: error("bagdesign.apiBaseURL is not set")
        if (runCatching { BackendStub.baseURL }.getOrNull() != url) BackendStub.start(port = URI(url).port)
    }

    /** The last sign-in or deletion code the stand-in delivered to [email]. */
    fun emailCode(email: String): String = BackendStub.latestEmailCode(email) ?: error("no code sent to $email")
}
