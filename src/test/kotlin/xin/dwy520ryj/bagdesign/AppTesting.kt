package xin.dwy520ryj.bagdesign

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.app.EngineSession

/**
 * Runs the main looper, its clock moving with real time, until [condition] holds: the engine's delays, the
 * coroutines on Dispatchers.Main and the replies from the backend stand-in's threads all get their turn.
 */
fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    var waited = 0L
    while (!condition()) {
        check(waited < timeoutMillis) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
        waited += 10
    }
}

/** Runs [block] as the screens do, on the main thread's coroutines, and waits for its result. */
fun <T> await(timeoutMillis: Long = 20_000, block: suspend () -> T): T {
    var result: Result<T>? = null
    MainScope().launch { result = runCatching { block() } }
    waitFor(timeoutMillis) { result != null }
    return result!!.getOrThrow()
}

/** The app's own session (BagDesignApp.engine), started the way RootView starts it. */
fun startedSession(): EngineSession {
    val session = ApplicationProvider.getApplicationContext<BagDesignApp>().engine
    if (session.status == EngineSession.Status.Idle) MainScope().launch { session.start() }
    waitFor { session.status is EngineSession.Status.Ready }
    return session
}
