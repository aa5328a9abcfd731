/*
 * Joins a LoopbackUnityHost and a NativeBridge for tests. run builds both inside runTest, starts
 * the bridge and then hands the engine to the test body. The init block subscribes to editor.state
 * before run calls start, so every snapshot, including the first, is stored in state. parameters
 * and lifecycle read the latest snapshot and throw if none has arrived. command converts plain
 * Kotlin values with json and sends an editor command; refusal makes the same call and returns the
 * BridgeError it throws.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge

/** The loopback engine behind a NativeBridge, joined as EngineSession joins them. */
class LoopbackEngine(val host: LoopbackUnityHost, val bridge: NativeBridge) {
    var state: EditorStatePayload? = null
        private set

    init {
        bridge.onEvent("editor.state") { state = it.payload?.decode(EditorStatePayload.serializer()) }
    }

    val parameters: Map<String, JSONValue> get() = state!!.parameters
    val lifecycle: ProjectLifecycleParameters get() = state!!.projectLifecycle!!

    suspend fun command(verb: String, channel: String, target: String? = null, vararg args: Pair<String, Any?>) =
        bridge.requestEditorCommand(verb, channel, target, args.toMap().mapValues { json(it.value) })

    /** The error the engine answers a refused command with. */
    suspend fun refusal(verb: String, channel: String, target: String? = null, vararg args: Pair<String, Any?>): BridgeError =
        runCatching { command(verb, channel, target, *args) }.exceptionOrNull() as BridgeError

    companion object {
        /**
         * An Int widens to Int64 and a list converts element by element; any other type, such as
         * Long or Float, stops with an error.
         */
        fun json(value: Any?): JSONValue = when (value) {
            null -> JSONValue.Null
            is JSONValue -> value
            is String -> JSONValue.Str(value)
            is Boolean -> JSONValue.Bool(value)
            is Int -> JSONValue.Int64(value.toLong())
            is Double -> JSONValue.Double64(value)
            is List<*> -> JSONValue.Arr(value.map(::json))
            else -> error("no JSON for $value")
        }

        /** Starts a loopback engine on `store` (bridge.ready and the first editor.state) and runs `body`. */
        @OptIn(ExperimentalCoroutinesApi::class)
        fun run(store: File, body: suspend TestScope.(LoopbackEngine) -> Unit) = runTest {
            // Main is set to a standard test dispatcher on the test's scheduler, so Main work runs
            // under virtual time; resetMain in finally runs even when the body throws.
            Dispatchers.setMain(StandardTestDispatcher(testScheduler))
            try {
                // backgroundScope is cancelled when runTest ends, so long-running host and bridge
                // jobs do not keep the test from finishing.
                val host = LoopbackUnityHost(ApplicationProvider.getApplicationContext(), backgroundScope, store)
                val engine = LoopbackEngine(host, NativeBridge(host, backgroundScope))
                engine.bridge.start()
                body(engine)
            } finally {
                Dispatchers.resetMain()
            }
        }
    }
}
