/*
 * Asks the user whether content may be shared with a third-party AI, showing a main-thread dialog
 * and suspending the caller until it closes, then returning the choice. The presenting activity is
 * held weakly in shared state that callers set, and `detach` drops it and closes any open dialog
 * when that activity goes away. At most one dialog is open at a time.
 */
package xin.dwy520ryj.bagdesign.privacy

import android.app.Activity
import android.app.AlertDialog
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object AiDataSharingPrompt {
    var activity: WeakReference<Activity> = WeakReference(null)
    private var dialog: AlertDialog? = null

    suspend fun ask(status: AiDataSharingStatus): Boolean = withContext(Dispatchers.Main) {
        val presenter = activity.get()
        // Answers false without showing anything when there is no live activity or a dialog is
        // already open, so concurrent calls never stack dialogs.
        if (presenter == null || presenter.isFinishing || presenter.isDestroyed || dialog != null) {
            false
        } else suspendCancellableCoroutine { continuation ->
            var granted = false
            val alert = AlertDialog.Builder(presenter)
                .setTitle(if (status.granted) "第三方 AI" else "将本次内容交给第三方 AI？")
                .setMessage(status.disclosure)
                .setNegativeButton(if (status.granted) "撤回同意" else "暂不同意") { _, _ ->
                    granted = false
                }
                .setPositiveButton(if (status.granted) "保持同意" else "同意并继续") { _, _ ->
                    granted = true
                }
                .create()
            dialog = alert
            // Every way of closing resumes the caller once, whether by button, back key,
            // cancellation or `detach`; closing without a button leaves `granted` false.
            alert.setOnDismissListener {
                dialog = null
                if (continuation.isActive) continuation.resume(granted)
            }
            // Cancellation can arrive off the main thread, so the dismiss is posted to the UI
            // thread.
            continuation.invokeOnCancellation { presenter.runOnUiThread { alert.dismiss() } }
            alert.show()
        }
    }

    fun detach(presenter: Activity) {
        // The identity check leaves a different activity's registration untouched.
        if (activity.get() === presenter) {
            dialog?.dismiss()
            activity.clear()
        }
    }
}
