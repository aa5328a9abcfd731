/*
 * Answers bridge envelopes inside the app process. `send` parses the incoming JSON, records its
 * type and routes requests and events through `handle`. Any reply goes to `deliver`, which
 * serializes it and calls `onMessage`, either immediately or after a delay on the main dispatcher.
 * Editor commands are routed by channel to panel objects whose state is copied into the shared
 * `parameters` map. Each change is announced as an `editor.state` event built by `publishState` or
 * `publishLifecycle`; both bump the same `stateVersion` and carry the same map, so a lifecycle
 * snapshot also holds whatever panel state earlier commands left there. One counter numbers the
 * ids of all outgoing envelopes.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import android.content.Context
import android.content.res.AssetManager
import android.view.View
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.bridge.AppConfigPayload
import xin.dwy520ryj.bagdesign.bridge.BridgeEnvelope
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.BridgeSerializer
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.HelloReplyPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.PingPayload
import xin.dwy520ryj.bagdesign.bridge.PongPayload
import xin.dwy520ryj.bagdesign.bridge.ReadyPayload
import xin.dwy520ryj.bagdesign.bridge.SaveState
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.content.OfficialContentRequest
import xin.dwy520ryj.bagdesign.designintent.DesignIntentChannel
import xin.dwy520ryj.bagdesign.sync.ProjectSyncRequest

/**
 * In-process stand-in for the engine host. It answers bridge envelopes with
 * simple mock panels and publishes `editor.state` snapshots; unknown request
 * types are rejected with `unknown_type`.
 */
class LoopbackUnityHost(context: Context, private val scope: CoroutineScope, lifecycleStoreFile: File? = null) : UnityHost {

  /**
   * Read at delivery time; while it is null, every outgoing envelope is silently discarded.
   */
  override var onMessage: ((String) -> Unit)? = null
  override val rootView: View? = null
  override val displayName = "loopback"
  /**
   * Reported both in the `bridge.ready` payload and in the `bridge.hello` reply.
   */
  val engineVersion = "loopback-0.1"

  /** When true, nothing is handed to the shell. */
  var muted = false
  /** Extra artificial delivery latency in ms. */
  var deliveryDelayMs: Long = 0

  /** Persistent project library backing the lifecycle channel. */
  val lifecycle = LoopbackLifecycleLibrary(
    lifecycleStoreFile ?: LoopbackLifecycleLibrary.persistentFile(context.filesDir)
  )

  // Official-content requests, served on top of the lifecycle library.
  val content = LoopbackOfficialContent(lifecycle, context.filesDir)

  // Built-in template thumbnails; a thumbnail that cannot be loaded is skipped.
  init {
    // Each thumbnail is registered with a fixed 640×640 size; the PNG itself is not inspected
    // here.
    for (id in listOf("golden-tote", "bucket-family")) {
      val bytes = thumbnailBytes(context.assets, id) ?: continue
      lifecycle.useBuiltInThumbnail(id, bytes, 640, 640)
    }
  }

  /** The template thumbnail PNG from the app assets, or null when missing or empty. */
  private fun thumbnailBytes(assets: AssetManager, id: String): ByteArray? {
    // The asset read is tried first, and an exception or an empty file falls through to the file
    // checks. The relative paths resolve against the process working directory, and the first
    // existing file wins.
    runCatching { assets.open("template-thumbnails/$id.png").use { it.readBytes() } }.getOrNull()
      ?.takeIf(ByteArray::isNotEmpty)?.let { return it }
    // Fallback: the same file read off the source tree.
    return listOf(
      File("src/main/assets/template-thumbnails/$id.png"),
      File("app/src/main/assets/template-thumbnails/$id.png"),
      File("android/app/src/main/assets/template-thumbnails/$id.png"),
    ).firstOrNull { it.isFile }?.readBytes()?.takeIf(ByteArray::isNotEmpty)
  }

  /** Parameter state the next `editor.state` snapshot carries. */
  private var parameters: MutableMap<String, JSONValue> = mutableMapOf()
  /** Interaction-panel stand-ins. */
  val camera = CameraPanelMock()
  /**
   * The assembly panel is seeded with the published template read from the app assets.
   */
  val assembly = AssemblyPanelMock(AssemblyPanelMock.publishedTemplate(context.assets))
  private var materialPanel = MaterialPanelMock()
  private var shapePanel = ShapePanelMock()
  val render = RenderPanelMock()
  /**
   * Presentation exports go under the cache directory, and videos go under its `video`
   * subdirectory.
   */
  val presentation = PresentationPanelMock().apply { exportRoot = context.cacheDir; videoRoot = context.cacheDir.resolve("video") }
  val region = RegionPanelMock()
  val artwork = ArtworkPanelMock()
  val make = MakePanelMock(context.cacheDir)
  /**
   * `stateVersion` is shared by both snapshot builders and only increases. `frame` counts `send`
   * calls, is reset by `start` and is reported in pong replies.
   */
  private var stateVersion = 0L
  private var idCounter = 0
  private var frame = 0L
  /**
   * Set only by an `app.configure` request whose payload decodes and has a non-empty `apiBaseUrl`.
   */
  var configuration: AppConfigPayload? = null
    private set

  /** Envelope types the loopback has received, in arrival order. */
  val receivedTypes = mutableListOf<String>()

  /**
   * Resets the frame count, emits `bridge.ready`, then an initial lifecycle snapshot with no
   * applied sequence. If the ready payload fails to serialize, the event still goes out with a
   * null payload.
   */
  override suspend fun start() {
    frame = 0
    val ready = runCatching {
      JSONValue.from(ReadyPayload(engineVersion, "Loopback"), ReadyPayload.serializer())
    }.getOrNull()
    deliver(BridgeEnvelope.event(
      "bridge.ready", ready,
      id = nextId(), now = now()
    ))
    publishLifecycle(null)
  }

  override fun send(json: String) {
    // The counter is incremented before parsing, so malformed input also advances the frame
    // reported by later pongs.
    frame++
    var parsed = BridgeSerializer.deserialize(json)
    // A failure that is not a `BridgeError` is wrapped as `invalid_envelope`. A loose decode then
    // recovers the request id, so a non-response that carries one still gets an error reply;
    // anything else is dropped.
    val envelope = parsed.getOrElse { err ->
      val bridgeError = err as? BridgeError
        ?: BridgeError("invalid_envelope", err.toString())
      val partial = BridgeSerializer.decodeLoosely(json)
      if (partial != null && !partial.isResponse && partial.requestId.isNotEmpty()) {
        deliver(partial.reply(bridgeError, id = nextId(), now = now()))
      }
      return
    }
    // Records only envelopes that parse, including responses, before responses are filtered out.
    receivedTypes += envelope.type
    if (!envelope.isRequest && !envelope.isEvent) return

    // `handle` returns null when nothing should be answered.
    handle(envelope)?.let(::deliver)
  }

  private fun handle(envelope: BridgeEnvelope): BridgeEnvelope? {
    // The hello, ping, selfTest and configure branches answer without checking `isRequest`; the
    // other branches reply to requests only, except the editor.command reply path and its
    // `invalid` helper.
    when (envelope.type) {
      "bridge.hello" -> return envelope.reply(
        JSONValue.from(HelloReplyPayload(1, "loopback", engineVersion),
          HelloReplyPayload.serializer()),
        id = nextId(), now = now())

      "bridge.ping" -> {
        // A missing payload and a payload that fails to decode both produce the same "nonce is
        // required" error.
        val ping = envelope.payload
          ?.let { runCatching { it.decode(PingPayload.serializer()) }.getOrNull() }
          ?: return envelope.reply(
            BridgeError("invalid_payload", "nonce is required"),
            id = nextId(), now = now())
        // The pong echoes the nonce and reports the frame count. For example, the third `send`
        // after `start` reports frame 3.
        return envelope.reply(
          JSONValue.from(PongPayload(nonce = ping.nonce, receivedAt = now(), frame = frame),
            PongPayload.serializer()),
          id = nextId(), now = now())
      }

      "diag.selfTest" -> {
        // Answers with a synthetic `diag.error` event shaped like an engine exception.
        val diagPayload = JSONValue.Obj(mapOf(
          "source" to JSONValue.Str("exception"),
          "message" to JSONValue.Str(
            "InvalidOperationException: diag.selfTest: engine exception requested by the shell"),
          "stackTrace" to JSONValue.Str(
            "BagDesign.Unity.Bridge.UnityBridgeHost.HandleDiagnosticsSelfTest"),
          "repeatCount" to JSONValue.Int64(1),
          "ts" to JSONValue.Int64(now())
        ))
        // Built with `BridgeEnvelope.event` rather than `reply`, so the answer is a fresh event
        // and not a response to the request.
        return BridgeEnvelope.event(
          "diag.error", diagPayload,
          id = nextId(), now = now())
      }

      "app.configure" -> {
        val config = envelope.payload
          ?.let { runCatching { it.decode(AppConfigPayload.serializer()) }.getOrNull() }
        // An empty `apiBaseUrl` is rejected just like an undecodable payload, and the stored
        // configuration stays unchanged.
        if (config == null || config.apiBaseUrl.isEmpty()) {
          return envelope.reply(
            BridgeError("invalid_payload", "apiBaseUrl is required"),
            id = nextId(), now = now())
        }
        configuration = config
        // On success, the reply echoes the original payload back.
        return envelope.reply(envelope.payload, id = nextId(), now = now())
      }

      // A digest of the open project, built from the lifecycle library and the shape parameters.
      "assistant.project" -> {
        if (!envelope.isRequest) return null
        // The digest combines the library parameters with the current `shape` channel. A null
        // digest becomes an `invalid_payload` reply.
        val digest = AssistantProjectMock.digest(lifecycle.parameters(), parameters["shape"])
        return if (digest != null) {
          envelope.reply(digest, id = nextId(), now = now())
        } else {
          envelope.reply(
            BridgeError("invalid_payload", "没有打开的项目"),
            id = nextId(), now = now())
        }
      }

      "editor.command" -> {
        // A bad payload on an event is dropped without a reply; a request gets `invalid_payload`.
        val command = envelope.payload
          ?.let { runCatching { it.decode(EditorCommandPayload.serializer()) }.getOrNull() }
          ?: return if (envelope.isRequest) envelope.reply(
            BridgeError("invalid_payload", "editor.command payload invalid"),
            id = nextId(), now = now()) else null

        // Lifecycle commands skip `publishState`; `handleLifecycle` publishes its own snapshot and
        // builds its own reply.
        if (command.channel == "project.lifecycle") {
          return handleLifecycle(envelope, command)
        }

        if (command.channel == "design-intent.apply") {
          // Echo the handoff; once applied, open a new Golden Tote project.
          parameters[command.channel] = DesignIntentChannel.loopbackParameter(command)
          // Only the status "applied" opens a project. The handoff reuses the incoming sequence,
          // and a failure in `lifecycle.apply` is swallowed.
          if (parameters[command.channel]?.get("status")?.stringValue == "applied") {
            val handoff = EditorCommandPayload(
              verb = "new", channel = "project.lifecycle", target = null,
              sequence = command.sequence,
              args = mapOf("template" to JSONValue.Str("golden-tote"),
                "name" to JSONValue.Str("Golden Tote")),
            )
            // The empty callback means no intermediate lifecycle snapshot is published for this
            // handoff.
            runCatching { lifecycle.apply(handoff) {} }
            parameters["project.lifecycle"] = JSONValue.from(
              lifecycle.parameters(), ProjectLifecycleParameters.serializer())
          }
        } else if (MaterialPanelMock.handles(command.channel)) {
          // Each panel's `apply` returns an error message or null. On an error, `parameters` is
          // left untouched and no state is published.
          materialPanel.apply(command)?.let { return invalid(envelope, it) }
          parameters[command.channel] = materialPanel.state
        } else if (ShapePanelMock.handles(command.channel)) {
          shapePanel.apply(command)?.let { return invalid(envelope, it) }
          parameters[command.channel] = shapePanel.state
        } else if (CameraPanelMock.handles(command.channel)) {
          // Camera state is stored under the fixed key `camera`, whereas material and shape state
          // is keyed by the command's own channel.
          camera.apply(command)?.let { return invalid(envelope, it) }
          parameters["camera"] = camera.state
        } else if (RenderPanelMock.handles(command.channel)) {
          render.apply(command)?.let { return invalid(envelope, it) }
          // The presentation entry is refreshed only when `selectStudio` reports true.
          if (presentation.selectStudio(render.studio)) {
            parameters["presentation"] = presentation.state
          }
          parameters["render"] = render.state
        } else if (PresentationPanelMock.handles(command.channel)) {
          // The chosen preset follows into the render panel's studio.
          presentation.apply(command)?.let { return invalid(envelope, it) }
          // Runs after the presentation command, so the render panel's studio follows the preset
          // just chosen.
          render.useStudio(presentation.presetId)
          // A requested cover is rendered, stored in the library, and its
          // outcome reported back to the presentation panel.
          presentation.takeCoverRequest()?.let { requested ->
            val size = requested.toInt()
            val library = lifecycle.parameters()
            // Without an open project this returns before `parameters["presentation"]` is updated,
            // even though the cover request has already been taken.
            val projectId = library.openProjectId
              ?: return invalid(envelope, "no bag loaded")
            val frames = LoopbackTurntableFrames.cover(size, "#EDECEA")
            // `stored` is false when no frames were produced or `storeCover` fails, and the
            // presentation panel is told either way.
            val stored = frames?.let { lifecycle.storeCover(it, size, size) } ?: false
            presentation.completeCover(
              projectId, library.workingRevision, size, stored)
            parameters["project.lifecycle"] = JSONValue.from(
              lifecycle.parameters(), ProjectLifecycleParameters.serializer())
          }
          parameters["presentation"] = presentation.state
          // Render state is refreshed only when a render command has already put it there, so
          // presentation commands alone never add a render entry or its operations.
          if (parameters["render"] != null) {
            parameters["render"] = render.state  // useStudio may have moved it
          }
        } else if (AssemblyPanelMock.handles(command.channel)) {
          assembly.apply(command)?.let { return invalid(envelope, it) }
          parameters["assembly"] = JSONValue.Obj(assembly.state)
        } else if (RegionPanelMock.handles(command.channel)) {
          region.apply(command)?.let { return invalid(envelope, it) }
          parameters["region"] = region.state
        } else if (ArtworkPanelMock.handles(command.channel)) {
          artwork.apply(command)?.let { return invalid(envelope, it) }
          parameters["artwork"] = artwork.state
        } else if (MakePanelMock.handles(command.channel)) {
          make.apply(command)?.let { return invalid(envelope, it) }
          parameters["make"] = make.state
        } else {
          // For an unhandled channel the raw args are stored as-is. Null args leave `parameters`
          // unchanged, but a state snapshot is still published.
          command.args?.let { parameters[command.channel] = JSONValue.Obj(it) }
        }

        // A commit on a channel that changes the assembly records a new assembly revision.
        if (command.verb == "commit" &&
          (command.channel == "material" || command.channel == "shape" || command.channel == "artwork")) {
          // A commit on the material, shape or artwork channel also bumps the assembly revision
          // and refreshes its entry.
          assembly.recordCommit()
          parameters["assembly"] = JSONValue.Obj(assembly.state)
        }

        // Every editor.command that reaches this point publishes a snapshot. A commit marks it
        // saved with a revision id of `loopback-<stateVersion>`; any other verb marks it dirty.
        publishState(
          lastApplied = command.sequence,
          saved = command.verb == "commit",
          selection = command.target?.let { listOf(it) } ?: emptyList())
        // Only requests get the applied/sequence acknowledgement.
        return if (envelope.isRequest) {
          envelope.reply(
            JSONValue.Obj(mapOf(
              "applied" to JSONValue.Bool(true),
              "sequence" to JSONValue.Int64(command.sequence))),
            id = nextId(), now = now())
        } else null
      }

      "project.sync" -> {
        if (!envelope.isRequest) return null
        // A `BridgeError` is sent back with its own code, while any other exception becomes
        // `handler_failed`.
        return try {
          val request = envelope.payload
            ?.let { runCatching { it.decode(ProjectSyncRequest.serializer()) }.getOrNull() }
            ?: throw BridgeError("invalid_payload", "project.sync payload invalid")
          val reply = lifecycle.sync(request)
          // Sync may change the library, so a lifecycle snapshot without a sequence follows before
          // the reply is delivered.
          publishLifecycle(null)
          envelope.reply(reply, id = nextId(), now = now())
        } catch (error: BridgeError) {
          envelope.reply(error, id = nextId(), now = now())
        } catch (error: Exception) {
          envelope.reply(
            BridgeError("handler_failed", error.toString()),
            id = nextId(), now = now(),
          )
        }
      }

      "content.library" -> {
        if (!envelope.isRequest) return null
        return try {
          val request = envelope.payload
            ?.let { runCatching { it.decode(OfficialContentRequest.serializer()) }.getOrNull() }
            ?: throw BridgeError("invalid_payload", "content.library payload invalid")
          // Content requests are served on top of the library, so a lifecycle snapshot is
          // published after them as well.
          val reply = content.handle(request)
          publishLifecycle(null)
          envelope.reply(reply, id = nextId(), now = now())
        } catch (error: BridgeError) {
          envelope.reply(error, id = nextId(), now = now())
        } catch (error: Exception) {
          envelope.reply(
            BridgeError("handler_failed", error.toString()),
            id = nextId(), now = now(),
          )
        }
      }

      "project.details" -> {
        if (!envelope.isRequest) return null
        // A missing or non-string `projectId` yields null, so an absent id and an unknown project
        // produce the same `project-missing` error.
        val id = envelope.payload?.get("projectId")?.stringValue
        val details = id?.let { lifecycle.details(it) }
        return if (details != null) {
          envelope.reply(details, id = nextId(), now = now())
        } else {
          envelope.reply(BridgeError("invalid_payload", "project-missing"),
            id = nextId(), now = now())
        }
      }

      else -> {
        // Unknown events are ignored; only unknown requests get `unknown_type`.
        if (envelope.isRequest) {
          return envelope.reply(
            BridgeError("unknown_type", "no handler for '${envelope.type}'"),
            id = nextId(), now = now())
        }
        return null
      }
    }
  }

  /**
   * Events get no error reply; the caller returns null and nothing is delivered.
   */
  private fun invalid(envelope: BridgeEnvelope, message: String): BridgeEnvelope? =
    if (envelope.isRequest) envelope.reply(
      BridgeError("invalid_payload", message), id = nextId(), now = now())
    else null

  /** The command mutates the library, then a snapshot of the new library is published. */
  private fun handleLifecycle(
    envelope: BridgeEnvelope,
    command: EditorCommandPayload,
  ): BridgeEnvelope? {
    return try {
      // The callback can publish intermediate snapshots while the library changes, and a final
      // snapshot follows. All of them are delivered before the reply, which `send` delivers only
      // after this returns.
      lifecycle.apply(command) { publishLifecycle(command.sequence) }
      publishLifecycle(command.sequence)
      if (envelope.isRequest) {
        envelope.reply(
          JSONValue.Obj(mapOf(
            "applied" to JSONValue.Bool(true),
            "sequence" to JSONValue.Int64(command.sequence))),
          id = nextId(), now = now())
      } else null
    } catch (error: BridgeError) {
      // On failure the final snapshot is skipped, though snapshots from the callback may already
      // have gone out.
      if (envelope.isRequest) envelope.reply(error, id = nextId(), now = now()) else null
    } catch (error: Exception) {
      // Any other failure is answered as handler_failed instead of escaping.
      if (envelope.isRequest) {
        envelope.reply(
          BridgeError("handler_failed", error.toString()),
          id = nextId(), now = now())
      } else null
    }
  }

  /** Publish a library snapshot as an `editor.state` event carrying the lifecycle parameters. */
  private fun publishLifecycle(lastApplied: Long?) {
    // The mode is `edit` only while a project is open, and the save state comes straight from the
    // library.
    val library = lifecycle.parameters()
    // Overwrites the lifecycle entry in the shared map, so later `publishState` snapshots also
    // carry it.
    parameters["project.lifecycle"] = JSONValue.from(library, ProjectLifecycleParameters.serializer())
    stateVersion += 1
    val state = EditorStatePayload(
      stateVersion = stateVersion,
      mode = if (library.openProjectId == null) "view" else "edit",
      selection = emptyList(),
      availableOperations = lifecycle.availableOperations() + panelOperations(),
      parameters = parameters,
      validation = emptyList(),
      save = SaveState(status = library.saveStatus, revisionId = library.revisionId, updatedAt = now()),
      lastAppliedSequence = lastApplied)
    deliver(BridgeEnvelope.event(
      "editor.state", JSONValue.from(state, EditorStatePayload.serializer()),
      id = nextId(), now = now()))
  }

  /**
   * Always reports `view` mode, unlike `publishLifecycle`.
   */
  private fun publishState(lastApplied: Long, saved: Boolean, selection: List<String>) {
    stateVersion += 1
    // An open panel's own selection takes precedence over the command target.
    val selected = when {
      // The first present key wins, in the order assembly, region, camera, make. When that panel
      // has no selection, the result is empty even if the command had a target.
      parameters["assembly"] != null -> assembly.selectionId?.let(::listOf) ?: emptyList()
      parameters["region"] != null -> region.selectionIds
      parameters["camera"] != null -> camera.selection?.let(::listOf) ?: emptyList()
      parameters["make"] != null -> make.selectionIds
      else -> selection
    }
    // Every parameter channel except assembly, plus the operations of each open panel and of the
    // project library.
    val offered = parameters.keys.filter { it != "assembly" } + panelOperations() + lifecycle.availableOperations()
    // The parameter keys themselves, such as `camera` or `project.lifecycle`, appear as
    // operations. The list is sorted here, whereas `publishLifecycle` leaves its list unsorted.
    val state = EditorStatePayload(
      stateVersion = stateVersion,
      mode = "view",
      selection = selected,
      availableOperations = offered.sorted(),
      parameters = parameters,
      validation = emptyList(),
      save = SaveState(status = if (saved) "saved" else "dirty",
        revisionId = if (saved) "loopback-$stateVersion" else null,
        updatedAt = now()),
      lastAppliedSequence = lastApplied)
    deliver(BridgeEnvelope.event(
      "editor.state", JSONValue.from(state, EditorStatePayload.serializer()),
      id = nextId(), now = now()))
  }

  /** The operations of each open panel. */
  private fun panelOperations(): List<String> =
      (if (parameters["camera"] != null) camera.operations else emptyList()) +
      (if (parameters["render"] != null) render.operations else emptyList()) +
      (if (parameters["presentation"] != null) presentation.operations else emptyList()) +
      (if (parameters["assembly"] != null) assembly.operations else emptyList()) +
      (if (parameters["region"] != null) region.operations else emptyList()) +
      (if (parameters["artwork"] != null) artwork.operations else emptyList()) +
      (if (parameters["make"] != null) make.operations else emptyList())

  private fun deliver(envelope: BridgeEnvelope) {
    // While muted, output is discarded rather than queued.
    if (muted) return
    // An envelope that fails to serialize is dropped without notice.
    val json = runCatching { BridgeSerializer.serialize(envelope) }.getOrNull() ?: return
    // The delay is read once here, so changing it later does not affect messages already
    // scheduled.
    val delay = deliveryDelayMs
    if (delay > 0) {
      // A delayed message is lost if `scope` is cancelled before the delay elapses.
      scope.launch(Dispatchers.Main.immediate) {
        kotlinx.coroutines.delay(delay)
        onMessage?.invoke(json)
      }
    } else {
      onMessage?.invoke(json)
    }
  }

  /**
   * Ids are sequential per instance. On a fresh host, `start` emits `loopback-1` for the ready
   * event and `loopback-2` for the first snapshot.
   */
  private fun nextId(): String { idCounter += 1; return "loopback-$idCounter" }
  /**
   * Wall-clock milliseconds, used for envelope timestamps, pong `receivedAt` and save `updatedAt`.
   */
  private fun now(): Long = System.currentTimeMillis()
}
