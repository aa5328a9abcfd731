package xin.dwy520ryj.bagdesign.bridge

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.serializer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Android-side Bridge — coroutine facade over [UnityHost].
 *
 *  * outbound envelopes go through [PreviewCoalescer] and are flushed after a debounce delay.
 *  * inbound frames are decoded, correlated with pending requests, and dispatched to
 *    event handlers / request handlers.
 */
class NativeBridge(
    private val host: UnityHost,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    /** Timeouts / debounce in ms (0 = flush immediately). */
    var defaultTimeoutMs: Long = 5_000
    var readyTimeoutMs: Long = 30_000
    var flushIntervalMs: Long = 16

    private val pending = mutableMapOf<String, CancellableContinuation<BridgeEnvelope>>()
    private val eventHandlers = mutableMapOf<String, MutableList<(BridgeEnvelope) -> Unit>>()
    private val requestHandlers = mutableMapOf<String, (BridgeEnvelope) -> JSONValue>()
    private val coalescer = PreviewCoalescer()
    private val readyWaiters = mutableListOf<CancellableContinuation<Unit>>()

    private var idCounter = 0
    var isReady = false
        private set
    private var flushScheduled = false
    private var commandSequence = 0L

    /** Observability counters. */
    var outboundCount = 0
        private set
    var inboundCount = 0
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // Inbound messages are always handled on the main thread.
        host.onMessage = { json ->
            if (Looper.myLooper() == Looper.getMainLooper()) receive(json)
            else mainHandler.post { receive(json) }
        }
        // Mark the bridge ready when Unity announces bridge.ready.
        onEvent("bridge.ready") { markReady() }
    }

    /** Start the host and wait for bridge.ready. */
    suspend fun start() {
        host.start()
        waitUntilReady()
    }

    suspend fun waitUntilReady() {
        if (isReady) return
        // The timeout is captured here, so changing `readyTimeoutMs` later does not affect a wait
        // already in progress.
        val timeout = readyTimeoutMs
        suspendCancellableCoroutine<Unit> { cont ->
            readyWaiters.add(cont)
            // Single timeout per wait.
            scope.launch(dispatcher) {
                delay(timeout)
                if (isReady) return@launch
                // The first timer to fire fails every waiter registered so far, including waiters
                // whose own timeout has not yet elapsed. Their later timers then find an empty
                // list.
                val snapshot = readyWaiters.toList()
                readyWaiters.clear()
                snapshot.forEach {
                    it.resumeWithException(BridgeError("timeout", "bridge.ready not received in ${timeout}ms"))
                }
            }
        }
    }

    /** Register a handler for a Unity → native event type. */
    fun onEvent(type: String, handler: (BridgeEnvelope) -> Unit) {
        eventHandlers.getOrPut(type) { mutableListOf() }.add(handler)
    }

    /** Register a handler for a Unity → native request type (returns the response payload). */
    fun onRequest(type: String, handler: (BridgeEnvelope) -> JSONValue) {
        // Registering again for the same type replaces the earlier handler.
        requestHandlers[type] = handler
    }

    // MARK: - Send

    /** Native → Unity request/response. Suspends until the correlated response arrives. */
    suspend fun request(type: String, payload: JSONValue?, timeout: Long? = null): BridgeEnvelope {
        val env = BridgeEnvelope.request(type, payload, nextId(), now())
        return send(env, timeout ?: defaultTimeoutMs)
    }

    /**
     * Typed request — decodes the response payload into [T] with the given
     * [DeserializationStrategy] (e.g. `SomeDto.serializer()`).
     */
    suspend fun <T> requestDecoded(
        type: String,
        payload: JSONValue?,
        strategy: DeserializationStrategy<T>,
        timeout: Long? = null
    ): T {
        val resp = request(type, payload, timeout)
        // A response without a payload fails with `invalid_payload` rather than being decoded.
        val body = resp.payload
            ?: throw BridgeError("invalid_payload", "$type response has no payload")
        return body.decode(strategy)
    }

    suspend inline fun <reified T> requestDecoded(
        type: String,
        payload: JSONValue?,
        timeout: Long? = null
    ): T = requestDecoded(type, payload, serializer(), timeout)

    /** Fire-and-forget Native → Unity event, debounced through the coalescer. */
    fun sendEvent(type: String, payload: JSONValue?) {
        val env = BridgeEnvelope.event(type, payload, nextId(), now())
        enqueue(env)
    }

    /** Queue a live editor command; flushes via the debounce delay. */
    fun sendEditorCommand(verb: String, channel: String, target: String?, args: Map<String, JSONValue>?) {
        // One sequence counter, starting at 1, is shared by fire-and-forget and acknowledged
        // commands, so Unity sees a single ordering.
        commandSequence++
        val payload = EditorCommandPayload(verb, channel, target, commandSequence, args)
        sendEvent("editor.command", JSONValue.from(payload, EditorCommandPayload.serializer()))
    }

    /** Send a commit command and wait for Unity's response. */
    suspend fun commitEditorCommand(
        channel: String,
        target: String?,
        args: Map<String, JSONValue>?,
        timeout: Long? = null
    ): BridgeEnvelope = requestEditorCommand("commit", channel, target, args, timeout)

    /**
     * Send an editor command that needs an acknowledgement. The command still rides
     * the `editor.command` type through the coalescer; the returned envelope carries
     * Unity's response. Suspends until Unity answers, or throws on error/timeout.
     */
    suspend fun requestEditorCommand(
        verb: String,
        channel: String,
        target: String?,
        args: Map<String, JSONValue>?,
        timeout: Long? = null
    ): BridgeEnvelope {
        commandSequence++
        val payload = EditorCommandPayload(verb, channel, target, commandSequence, args)
        val env = BridgeEnvelope.request("editor.command", JSONValue.from(payload, EditorCommandPayload.serializer()), nextId(), now())
        return send(env, timeout ?: defaultTimeoutMs)
    }

    /** Fail all in-flight requests immediately (clean teardown). */
    fun cancelAll() {
        // The map is cleared before resuming, so a pending timeout task finds nothing to remove
        // and cannot resume the same continuation a second time.
        val snapshot = pending.toMap()
        pending.clear()
        snapshot.forEach { (_, cont) -> cont.resumeWithException(BridgeError("cancelled", "bridge cancelled")) }
    }

    // MARK: - Internals

    private suspend fun send(request: BridgeEnvelope, timeoutMs: Long): BridgeEnvelope {
        val response = suspendCancellableCoroutine<BridgeEnvelope> { cont ->
            pending[request.requestId] = cont
            enqueue(request)
            // Single timeout task per request.
            scope.launch(dispatcher) {
                delay(timeoutMs)
                // If the response already arrived, `dispatch` has removed this id, so the timer
                // does nothing and the continuation is never resumed twice. A response arriving
                // after this removal is dropped in `dispatch`.
                if (pending.remove(request.requestId) != null) {
                    cont.resumeWithException(BridgeError("timeout", "${request.type} timed out"))
                }
            }
        }
        // An error carried in the response is rethrown to the caller instead of being returned.
        response.error?.let { throw it }
        return response
    }

    private fun enqueue(envelope: BridgeEnvelope) {
        coalescer.enqueue(envelope)
        scheduleFlush()
    }

    private fun scheduleFlush() {
        // Only one flush is scheduled at a time. Envelopes enqueued during the delay go out in
        // that same flush.
        if (flushScheduled) return
        flushScheduled = true
        // The interval is captured at scheduling time. With 0 the flush still runs asynchronously,
        // on the next dispatch.
        val interval = flushIntervalMs
        scope.launch(dispatcher) {
            if (interval > 0) delay(interval)
            flush()
        }
    }

    fun flush() {
        // The flag is reset before draining, so anything enqueued during `host.send` schedules a
        // new flush.
        flushScheduled = false
        for (env in coalescer.flush()) {
            // An envelope that fails to serialize is dropped. For a request, the caller then waits
            // until its timeout.
            runCatching { BridgeSerializer.serialize(env) }.getOrNull()?.let {
                outboundCount++
                host.send(it)
            }
        }
    }

    private fun receive(json: String) {
        inboundCount++
        val decoded = BridgeSerializer.deserialize(json)
        decoded.onSuccess { dispatch(it) }
            .onFailure { err ->
                // A malformed request frame still gets a reply. Wrap strays as typed
                // bridge errors so the caller always hears back.
                val bridgeError = err as? BridgeError ?: BridgeError("invalid_envelope", err.toString())
                // A reply is only possible when a loose decode still yields a request with a
                // non-empty `requestId`.
                BridgeSerializer.decodeLoosely(json)
                    ?.takeIf { it.isRequest && it.requestId.isNotEmpty() }
                    ?.let { deliver(it.reply(bridgeError, nextId(), now())) }
                // Unparseable frame with no reachable requestId can't be answered;
                // counted via inboundCount, dropped intentionally.
            }
    }

    private fun dispatch(envelope: BridgeEnvelope) {
        when {
            envelope.isResponse -> {
                // A response with no `inReplyTo`, or one matching no pending id (timed out or
                // cancelled), is ignored.
                val cont = envelope.inReplyTo?.let { pending.remove(it) } ?: return
                cont.resume(envelope)
            }
            // Handlers run in registration order. An exception from one skips the rest and
            // propagates out of `receive`.
            envelope.isEvent -> eventHandlers[envelope.type].orEmpty().forEach { it(envelope) }
            envelope.isRequest -> {
                val handler = requestHandlers[envelope.type]
                if (handler == null) {
                    deliver(envelope.reply(
                        BridgeError("unknown_type", "no handler for '${envelope.type}'"),
                        nextId(), now()))
                    return
                }
                // A thrown `BridgeError` keeps its own code in the reply. Any other `Exception` is
                // wrapped as `handler_failed`.
                try {
                    deliver(envelope.reply(handler(envelope), nextId(), now()))
                } catch (e: BridgeError) {
                    deliver(envelope.reply(e, nextId(), now()))
                } catch (e: Exception) {
                    deliver(envelope.reply(BridgeError("handler_failed", e.toString()), nextId(), now()))
                }
            }
        }
    }

    private fun deliver(envelope: BridgeEnvelope) {
        runCatching { BridgeSerializer.serialize(envelope) }.getOrNull()?.let {
            outboundCount++
            host.send(it)
        }
    }

    private fun markReady() {
        // `isReady` is never set back to false, so later waits return immediately.
        isReady = true
        val snapshot = readyWaiters.toList()
        readyWaiters.clear()
        snapshot.forEach { it.resume(Unit) }
    }

    /**
     * Ids are shared by requests, events and replies, for example "android-1", "android-2". The
     * counter is never reset.
     */
    private fun nextId(): String = "android-${++idCounter}"
    private fun now(): Long = System.currentTimeMillis()
}
