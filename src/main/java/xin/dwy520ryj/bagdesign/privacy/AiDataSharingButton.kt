/*
 * Handles a tappable settings row that reads the current third-party AI data-sharing status, asks
 * the user to agree or decline, and sends that decision to the API. The request runs in a
 * coroutine scope tied to the composition. The working flag disables the row and shows a loading
 * label, and message shows failure text below it.
 */
package xin.dwy520ryj.bagdesign.privacy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.shell.ListRow
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
public fun AiDataSharingButton(session: EngineSession) {
    val scope = rememberCoroutineScope()
    // While working is true the row ignores taps, so a second request cannot start while one is
    // running.
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Column {
        Box(
            modifier = Modifier
                .testTag("legal.aiDataSharing")
                .clickable(enabled = !working) {
                    scope.launch {
                        working = true
                        message = null
                        try {
                            val client = ApiClient(session.environment.apiBaseURL)
                            val installToken = session.identity.credential().installToken
                            // A null status becomes an exception, so it takes the same failure
                            // path as a network error.
                            val status = AiDataSharing.status(client, installToken) ?: error("unavailable")
                            val agreed = AiDataSharingPrompt.ask(status)
                            // Any response outside 200..299 makes check throw, and the generic
                            // catch reports that as a failure.
                            check(AiDataSharing.decide(client, installToken, status, agreed).statusCode in 200..299)
                        } catch (error: CancellationException) {
                            // Rethrowing cancellation lets the scope stop the job when the row
                            // leaves composition, without showing the failure message.
                            throw error
                        } catch (_: Exception) {
                            message = "AI 授权更新失败，请稍后重试"
                        } finally {
                            // Re-enables the row after success, failure or cancellation.
                            working = false
                        }
                    }
                },
        ) { ListRow("第三方 AI", "sparkles", if (working) "读取中" else null) }
        message?.let { Text(it, color = Theme.danger) }
    }
}
