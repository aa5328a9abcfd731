/*
 * Builds and owns one app-wide engine session. The constructor creates the host, a NativeBridge
 * over it and every domain model, using environment-based clients for anything not injected, and
 * then links the models through callbacks such as account changes and push opens. start() must run
 * before any bridge-driven work: it subscribes once to editor.state, performs the bridge.hello
 * handshake and sends app.configure, and only then marks the session Ready and starts sync.
 * Compose-observable fields (status, route, editorState, shareCenter) hold UI state, and
 * editorState's project lifecycle decides whether the editor is showing and whether a cover must
 * be exported. Project commands go through sendLifecycle, and the create, open and share flows
 * check its lifecycleError before changing route.
 */
package xin.dwy520ryj.bagdesign.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountClient
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.account.PrefsAccountSessionStore
import xin.dwy520ryj.bagdesign.aiimage.AIImageClient
import xin.dwy520ryj.bagdesign.aiimage.AIImageModel
import xin.dwy520ryj.bagdesign.aiimage.AIImageServicing
import xin.dwy520ryj.bagdesign.analytics.AnalyticsCreateSource
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assistant.AssistantAPIClient
import xin.dwy520ryj.bagdesign.assistant.AssistantModel
import xin.dwy520ryj.bagdesign.assistant.AssistantServicing
import xin.dwy520ryj.bagdesign.assistant.BridgeReviewCapture
import xin.dwy520ryj.bagdesign.assistant.ReviewModel
import xin.dwy520ryj.bagdesign.bridge.AppConfigPayload
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.HelloPayload
import xin.dwy520ryj.bagdesign.bridge.HelloReplyPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge
import xin.dwy520ryj.bagdesign.bridge.PingPayload
import xin.dwy520ryj.bagdesign.bridge.PongPayload
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.community.CommunityClient
import xin.dwy520ryj.bagdesign.community.CommunityModel
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.BagDesignLog
import xin.dwy520ryj.bagdesign.config.InstallCredentialStore
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore
import xin.dwy520ryj.bagdesign.content.BridgeOfficialContentEngine
import xin.dwy520ryj.bagdesign.content.OfficialContentClient
import xin.dwy520ryj.bagdesign.content.OfficialContentModel
import xin.dwy520ryj.bagdesign.content.OfficialContentServicing
import xin.dwy520ryj.bagdesign.library.LibraryServicing
import xin.dwy520ryj.bagdesign.library.LibrarySyncModel
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.membership.BillingMembershipStore
import xin.dwy520ryj.bagdesign.membership.MembershipClient
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.membership.MembershipServicing
import xin.dwy520ryj.bagdesign.membership.MembershipStorefront
import xin.dwy520ryj.bagdesign.presentation.PresentationCommands
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingPrompt
import xin.dwy520ryj.bagdesign.push.LocalPushTokenProvider
import xin.dwy520ryj.bagdesign.push.PushClient
import xin.dwy520ryj.bagdesign.push.PushLink
import xin.dwy520ryj.bagdesign.push.PushRegistrar
import xin.dwy520ryj.bagdesign.push.PushServicing
import xin.dwy520ryj.bagdesign.share.ShareClient
import xin.dwy520ryj.bagdesign.share.ShareModel
import xin.dwy520ryj.bagdesign.share.ShareServicing
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.TemplateShortcuts
import xin.dwy520ryj.bagdesign.sync.BridgeProjectSyncEngine
import xin.dwy520ryj.bagdesign.sync.CloudSyncClient
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel
import xin.dwy520ryj.bagdesign.sync.CloudSyncServicing
import xin.dwy520ryj.bagdesign.sync.SyncFileStore
import xin.dwy520ryj.bagdesign.tasks.JobsAPIClient
import xin.dwy520ryj.bagdesign.tasks.TaskCenter

/**
 * 应用级引擎会话。
 *
 * 拥有引擎（宿主 + NativeBridge + bridge.hello 握手）、会话状态与各领域模型；
 * 依赖由 [AppEnvironment] 统一装配，未注入的客户端按环境创建默认实现。
 */
class EngineSession(
    val environment: AppEnvironment,
    val context: Context,
    host: UnityHost? = null,
    identityStore: InstallCredentialStore? = null,
    syncClient: CloudSyncServicing? = null,
    shareClient: ShareServicing? = null,
    membershipClient: MembershipServicing? = null,
    storefront: MembershipStorefront? = null,
    aiImageClient: AIImageServicing? = null,
    pushClient: PushServicing? = null,
    contentClient: OfficialContentServicing? = null,
    contentFiles: SyncFileStore = SyncFileStore(context),
    libraryClient: LibraryServicing? = null,
    parts: PartLibrary = PartLibrary.shared,
    logos: LogoLibrary = LogoLibrary.shared(context),
    assistantClient: AssistantServicing? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** 启动阶段。 */
    sealed class Status {
        object Idle : Status()
        object Starting : Status()
        /**
         * Set from the engineVersion in the bridge.hello reply, or to "preview" by previewReady.
         */
        data class Ready(val engineVersion: String) : Status()
        /**
         * Holds the DisplayName.error text of whatever exception aborted start(); retryStart only
         * acts from this state.
         */
        data class Failed(val message: String) : Status()
    }

    /** 引擎启动阶段。 */
    var status: Status by mutableStateOf(Status.Idle)
        /**
         * Only start, retryStart and previewReady move this; start() proceeds only while it is
         * Idle, so a second concurrent call sees Starting and returns at once.
         */
        private set

    /** 最近一次 `bridge.ping` 的回路结果（调试面板展示）。 */
    var lastRoundTrip: String by mutableStateOf("")
        /**
         * An empty string means no ping has completed yet.
         */
        private set

    /** 最近一次 project.lifecycle 命令失败的显示文案。 */
    var lifecycleError: String? by mutableStateOf(null)
        /**
         * Cleared at the start of every sendLifecycle call, so callers read it right after
         * awaiting the call to learn whether that command failed.
         */
        private set

    /** 引擎推来的编辑器状态快照（editor.state 事件）；project.lifecycle 段决定编辑器/项目列表视图。 */
    var editorState: EditorStatePayload? by mutableStateOf(null)
        /**
         * Stays null until the engine's first editor.state event, and is set back to null when a
         * later event has no payload or fails to decode.
         */
        private set

    /**
     * Compose-observable backing state, so readers of route and showsEditor recompose on change;
     * writes go through the route setter below.
     */
    private var _route: AppRoute by mutableStateOf(AppRoute.NEW_DESIGN)

    /** App 级路由；每次变更后重评封面。 */
    var route: AppRoute
        get() = _route
        set(value) {
            // Assigned before the refresh because refreshCoverIfNeeded reads showsEditor, which
            // depends on the new route.
            _route = value
            // Leaving the editor (route no longer AUTO) is the usual moment this lets a cover
            // export go through.
            refreshCoverIfNeeded()
        }

    /** 分享中心请求 = 目标项目。 */
    var shareCenter: ShareCenterRequest? by mutableStateOf(null)

    /** 通往引擎的宿主；未注入时由 [UnityHostFactory] 创建。 */
    val host: UnityHost

    /** 与宿主绑定的桥接核心。 */
    val bridge: NativeBridge

    /**
     * Records which template ids were used; the create flows call used() only after the engine
     * accepted the new project.
     */
    val templateShortcuts: TemplateShortcuts

    /** 稳定安装标识 provider。 */
    val identity: InstallIdentityProvider

    /** 云端账户：注册 / 登录 / 登出 / 查询。 */
    val account: AccountModel

    /** 项目云同步：编辑器持久化走 Bridge editor 命令。 */
    val sync: CloudSyncModel

    /** 分享中心。 */
    val share: ShareModel

    /** 会员订阅。 */
    val membership: MembershipModel

    /** 云端 AI 效果图。 */
    val aiImage: AIImageModel

    /** 推送注册与推送打开。 */
    val push: PushRegistrar

    /** 官方内容包。 */
    val content: OfficialContentModel

    /** 社区包型目录。 */
    val community: CommunityModel

    /** 零件/Logo 云端资产库。 */
    val library: LibrarySyncModel

    /** AI 助手服务。 */
    val assistantService: AssistantServicing

    /** AI 评图。 */
    val review: ReviewModel

    /** AI 助手面板。 */
    val assistant: AssistantModel

    /**
     * Set on the first start() and never reset, so the membership and push starts and the
     * editor.state subscription happen once even across retryStart.
     */
    private var listening = false

    /** 新建自定义包型时请求的剖面；新建失败时清空。 */
    var requestedShapeProfile: String? by mutableStateOf(null)

    var typingShapeValue: Boolean by mutableStateOf(false)

    /**
     * Construction order follows dependencies: bridgeCore before the sync and content engines,
     * identity before account, account before every model that takes it. Callbacks are wired only
     * after every field is assigned, so attach() and the closures see a fully populated session.
     */
    init {
        this.templateShortcuts = TemplateShortcuts(context)
        this.host = host ?: UnityHostFactory.make(context, scope)
        val bridgeCore = NativeBridge(this.host, scope)
        this.bridge = bridgeCore
        val ident = InstallIdentityProvider(
            environment = environment,
            store = identityStore ?: PrefsCredentialStore(environment, context),
        )
        this.identity = ident
        val accountModel = AccountModel(
            environment = environment,
            identity = ident,
            client = AccountClient(environment),
            store = PrefsAccountSessionStore(environment, context),
            context = context,
        )
        this.account = accountModel
        // 同一个云同步客户端供同步、出图、社区与资产库共用。
        val resolvedSyncClient = syncClient ?: CloudSyncClient(environment)
        val syncModel = CloudSyncModel(
            account = accountModel,
            engine = BridgeProjectSyncEngine(bridgeCore),
            client = resolvedSyncClient,
            files = SyncFileStore(context),
            context = context,
        )
        this.sync = syncModel
        val shareModel = ShareModel(
            account = accountModel,
            sync = syncModel,
            client = shareClient ?: ShareClient(environment),
            environment = environment,
        )
        this.share = shareModel
        val membershipModel = MembershipModel(
            account = accountModel,
            client = membershipClient ?: MembershipClient(environment),
            store = storefront ?: BillingMembershipStore(context) { AiDataSharingPrompt.activity.get() },
            context = context,
            legal = environment,
        )
        this.membership = membershipModel
        val aiImageModel = AIImageModel(
            account = accountModel,
            sync = syncModel,
            assets = resolvedSyncClient,
            client = aiImageClient ?: AIImageClient(environment),
            context = context,
        )
        this.aiImage = aiImageModel
        val pushModel = PushRegistrar(
            account = accountModel,
            client = pushClient ?: PushClient(environment),
            context = context,
            environment = environment.name,
        )
        // 没有推送服务：设备令牌由本机替身给出（LocalPushTokenProvider）。
        pushModel.tokenProvider = LocalPushTokenProvider(context)
        this.push = pushModel
        val contentModel = OfficialContentModel(
            engine = BridgeOfficialContentEngine(bridgeCore),
            client = contentClient ?: OfficialContentClient(environment, ident, context),
            files = contentFiles,
        )
        this.content = contentModel
        this.community = CommunityModel(
            client = CommunityClient(environment.apiBaseURL),
            account = accountModel,
            identity = ident,
            sync = syncModel,
            cloud = resolvedSyncClient,
            parts = parts,
            logos = logos,
        )
        this.library = LibrarySyncModel(
            account = accountModel,
            cloud = resolvedSyncClient,
            client = libraryClient,
            environment = environment,
            context = context,
        )
        val assistantClientResolved = assistantClient ?: AssistantAPIClient(environment, ident)
        this.assistantService = assistantClientResolved
        this.review = ReviewModel(
            client = assistantClientResolved,
            defaults = context.getSharedPreferences("assistant", Context.MODE_PRIVATE),
        )
        this.assistant = AssistantModel(assistantClientResolved, context)
        // 提交出图后请求推送权限。
        aiImageModel.onSubmitted = { pushModel.requestPermission() }
        // 推送被打开 → 按链接打开对应内容。
        pushModel.onOpen = { link -> scope.launch { open(link) } }
        // 任务中心：配置任务客户端；进入后台时请求推送权限。
        TaskCenter.shared.configure(JobsAPIClient(environment, ident))
        TaskCenter.shared.onBackgrounded = { pushModel.requestPermission() }
        // 官方内容：会员判定接 membership；使用模板即新建项目。
        contentModel.memberUnlocked = { membershipModel.has("content.member") }
        contentModel.onUseTemplate = { id, name -> scope.launch { createFromOfficialTemplate(id, name) } }
        review.attach(BridgeReviewCapture(this))
        assistant.attach(this)
        accountModel.onAccountChange = { userId ->
            syncModel.accountChanged()
            membershipModel.accountChanged()
            pushModel.accountChanged()
            community.accountChanged()
            library.accountChanged()
            // 登录后请求推送权限。
            if (userId != null) {
                pushModel.requestPermission()
            }
        }
        // 登出前先通知推送。
        accountModel.onWillSignOut = { from -> pushModel.willSignOut(from) }
    }

    /**
     * 启动：握手 bridge.hello 并下发 app.configure。
     * 仅在 Idle 时执行；失败态可经 [retryStart] 重试。
     */
    suspend fun start() {
        // Only the Idle state may start; Starting, Ready and Failed all return here, and a Failed
        // session must go through retryStart.
        if (status != Status.Idle) return
        status = Status.Starting
        if (!listening) {
            listening = true
            // Membership and push start before the handshake and are not repeated when a failed
            // start is retried.
            membership.start()
            push.start()
            // 订阅引擎推来的编辑器状态；解码失败或无载荷时置空。
            bridge.onEvent("editor.state") { envelope ->
                val payloadEl = envelope.payload
                // A missing payload and a decode failure both give null, so the editor is treated
                // as showing no open project.
                editorState = payloadEl?.let {
                    runCatching { it.decode(EditorStatePayload.serializer()) }.getOrNull()
                }
                // Sync receives the lifecycle section, or null, on every event, including ones
                // that only clear the state.
                sync.localStateChanged(editorState?.projectLifecycle)
                // Each editor.state event re-checks the cover, since saveStatus, cover staleness
                // or revision may have changed.
                refreshCoverIfNeeded()
            }
        }
        try {
            // Any exception from start, hello or configure lands in the catch below and leaves the
            // session Failed; Ready is set only after both requests succeed.
            bridge.start()
            val hello = bridge.requestDecoded(
                "bridge.hello",
                JSONValue.from(
                    HelloPayload(
                        platform = "android",
                        appVersion = environment.buildIdentity,
                    ),
                    HelloPayload.serializer(),
                ),
                HelloReplyPayload.serializer(),
                null,
            )

            // 握手后下发环境配置（app.configure）。
            bridge.requestDecoded(
                "app.configure",
                JSONValue.from(
                    AppConfigPayload(
                        environment = environment.name,
                        apiBaseUrl = environment.apiBaseURL,
                        logLevel = environment.logLevel,
                        buildIdentity = environment.buildIdentity,
                        capabilityProfile = "beginner",
                    ),
                    AppConfigPayload.serializer(),
                ),
                AppConfigPayload.serializer(),
                null,
            )
            status = Status.Ready(engineVersion = hello.engineVersion)
            // Sync starts only once the engine is Ready, after configure has delivered the API
            // base URL and environment.
            sync.start()
            // 后台应用内置的内容更新。
            scope.launch { content.applyBundledUpdates() }
            BagDesignLog.bridge.info("engine ready", mapOf("engineVersion" to hello.engineVersion))
        } catch (error: Exception) {
            // The raw error string is logged, while the UI state gets the DisplayName.error
            // version.
            val message = DisplayName.error(error.toString())
            status = Status.Failed(message)
            BagDesignLog.bridge.error("engine start failed", mapOf("error" to error.toString()))
        }
    }

    /** 预览模式下直接标记为就绪。 */
    fun previewReady() {
        // Skips the bridge entirely, so no editor.state subscription or configure is set up.
        status = Status.Ready(engineVersion = "preview")
    }

    /** 失败后重试启动。 */
    suspend fun retryStart() {
        if (status !is Status.Failed) return
        // Reset to Idle because start() refuses every other state; listening stays true, so
        // subscriptions are not added twice.
        status = Status.Idle
        start()
    }

    /** bridge.ping 回路：nonce 回显校验 + 耗时。 */
    suspend fun ping() {
        // A UUID string begins with eight hex digits, so the nonce is eight lowercase hex
        // characters, e.g. "3f9a0c1e".
        val nonce = UUID.randomUUID().toString().take(8).lowercase()
        val start = System.currentTimeMillis()
        try {
            val response = bridge.requestDecoded(
                "bridge.ping",
                JSONValue.from(PingPayload(nonce = nonce), PingPayload.serializer()),
                PongPayload.serializer(),
                null,
            )
            // Wall-clock time around the awaited request: sent at 1000 ms and answered at 1042 ms
            // gives "42 ms · frame N".
            val elapsedMs = (System.currentTimeMillis() - start).toInt()
            // A reply whose nonce differs from the one sent is reported as a mismatch instead of a
            // timing.
            lastRoundTrip = if (response.nonce == nonce) {
                "$elapsedMs ms · frame ${response.frame}"
            } else {
                "校验不一致"
            }
        } catch (error: Exception) {
            lastRoundTrip = DisplayName.error(error.toString())
        }
    }

    /** 向引擎发送 project.lifecycle 命令（空值参数不发送）；失败文案记入 [lifecycleError]。 */
    suspend fun sendLifecycle(verb: String, args: Map<String, String> = emptyMap()) {
        lifecycleError = null
        // Empty values are dropped, so mapOf("projectId" to "") sends an empty parameter map.
        val params = buildMap<String, JSONValue> {
            for ((key, value) in args) {
                if (value.isNotEmpty()) put(key, JSONValue.Str(value))
            }
        }
        try {
            bridge.requestEditorCommand(verb, "project.lifecycle", null, params)
        } catch (error: BridgeError) {
            // BridgeError shows its message, while any other exception shows its full toString.
            lifecycleError = DisplayName.error(error.message)
        } catch (error: Exception) {
            lifecycleError = DisplayName.error(error.toString())
        }
        // 打开成功才记录（失败由 lifecycleError 展示）。
        if (lifecycleError == null && verb == "open") AnalyticsRecorder.shared?.projectOpened()
    }

    /** 打开项目（已打开则不重发），进入编辑器后再展示分享中心。 */
    fun openForSharing(projectId: String) {
        // Clears any earlier request first, so the share center is closed while the project opens.
        shareCenter = null
        scope.launch {
            val current = editorState?.projectLifecycle?.openProjectId
            // Compares with the project the engine last reported as open; when it already matches,
            // no open command is sent.
            if (current != projectId) {
                sendLifecycle("open", mapOf("projectId" to projectId))
                // On failure the route and share center stay unchanged and lifecycleError carries
                // the text.
                if (lifecycleError != null) return@launch
            }
            route = AppRoute.AUTO
            // The share center request is set 700 ms after the route switches to the editor.
            delay(700L)
            shareCenter = ShareCenterRequest(projectId)
        }
    }

    /** 官方模板新建——走 [useTemplate]。 */
    suspend fun createFromOfficialTemplate(templateId: String, name: String) = useTemplate(templateId, name)

    /**
     * 按包型模板新建自定义包型（名称为空时用默认名），并请求 professional 剖面；
     * 成功后进入编辑器。
     */
    suspend fun createCustomShape(templateId: String, name: String) {
        // Whitespace-only names trim to "", which the ifEmpty below replaces with the default
        // name.
        val trimmed = name.trim()
        // Set before the command is sent, so the requested profile is already in place while the
        // new project is created.
        requestedShapeProfile = "professional"
        sendLifecycle("new", mapOf("templateId" to templateId, "name" to trimmed.ifEmpty { "自定义包型" }))
        if (lifecycleError != null) {
            // 新建未成功：清回待应用的剖面。
            requestedShapeProfile = null
            return
        }
        // The shortcut and analytics are recorded only after a successful "new"; a failed creation
        // records neither.
        templateShortcuts.used(templateId)
        AnalyticsRecorder.shared?.projectCreated(AnalyticsCreateSource.CUSTOM_SHAPE)
        route = AppRoute.AUTO
    }

    /** 以 golden-tote 为基构新建自定义包型。 */
    suspend fun createCustomShape(name: String) = createCustomShape("golden-tote", name)

    /**
     * Sends the name untrimmed and sets no shape profile, unlike createCustomShape; official
     * content templates also arrive here through onUseTemplate.
     */
    suspend fun useTemplate(templateId: String, name: String) {
        sendLifecycle("new", mapOf("templateId" to templateId, "name" to name))
        if (lifecycleError != null) return
        templateShortcuts.used(templateId)
        AnalyticsRecorder.shared?.projectCreated(
            if (templateId.startsWith("content:")) AnalyticsCreateSource.OFFICIAL_CONTENT
            else AnalyticsCreateSource.SHAPE_TEMPLATE,
        )
        route = AppRoute.AUTO
    }

    // ── 画布遮挡：底部 Sheet 盖住画布的比例，去抖后推给引擎。──
    private var pendingOcclusion: Double? = null
    /**
     * The delayed send in flight; it is cancelled whenever a different ratio arrives before the
     * 350 ms pass.
     */
    private var occlusionTask: Job? = null
    /**
     * Last ratio actually handed to the engine, used to skip a new send when nothing is pending
     * and the value is unchanged.
     */
    private var sentOcclusion: Double? = null

    /**
     * 上报画布被底部 Sheet 盖住的比例（限定在 0…0.8，保留两位小数）。
     * 约 350ms 去抖后经 camera 命令推引擎；与已发送值相同且无待发值时不再发送。
     */
    fun setCanvasOcclusion(bottom: Double, force: Boolean = false) {
        // Clamps to 0…0.8 and rounds to hundredths: 0.3456 becomes 0.35, -0.2 becomes 0.0 and 0.93
        // becomes 0.8.
        val ratio = (minOf(maxOf(bottom, 0.0), 0.8) * 100).roundToInt() / 100.0
        // Returning before the cancel keeps the existing timer running, so repeated equal reports
        // do not restart the 350 ms wait.
        if (!force && ratio == pendingOcclusion) return  // 同值已待发，不重建任务
        occlusionTask?.cancel()
        // With nothing pending, a ratio equal to the sent one needs no command; when a different
        // value is still pending, the cancel above drops it and the ratio is scheduled again.
        if (!force && pendingOcclusion == null && ratio == sentOcclusion) return
        pendingOcclusion = ratio
        occlusionTask = scope.launch {
            delay(350L)
            // Cleared once the delay ends, so later calls treat the value as sent rather than
            // pending.
            pendingOcclusion = null
            sentOcclusion = ratio
            bridge.sendEditorCommand(
                verb = "camera",
                channel = "camera",
                target = null,
                args = mapOf(
                    "action" to JSONValue.Str("occlusion"),
                    "bottom" to JSONValue.Double64(ratio),
                ),
            )
        }
    }

    /** 约 350ms 后让引擎重新取景全部内容。 */
    fun frameCanvasSoon() {
        // Each call schedules its own delayed frameAll; earlier calls are not cancelled, so
        // several calls send several commands.
        scope.launch {
            delay(350L)
            bridge.sendEditorCommand(
                verb = "camera",
                channel = "camera",
                target = null,
                args = mapOf("action" to JSONValue.Str("frameAll")),
            )
        }
    }

    /** 演示滑杆预览：即发即弃。 */
    fun previewDemo(value: Double) {
        // Uses sendEditorCommand without awaiting a result, unlike commitDemo.
        bridge.sendEditorCommand(
            verb = "preview",
            channel = "demo.slider",
            target = "demo",
            args = mapOf("value" to JSONValue.Double64(value)),
        )
    }

    /** 演示滑杆提交；失败只记日志。 */
    suspend fun commitDemo(value: Double) {
        try {
            bridge.commitEditorCommand(
                "demo.slider",
                "demo",
                mapOf("value" to JSONValue.Double64(value)),
            )
        } catch (error: Exception) {
            BagDesignLog.bridge.error("commit failed", mapOf("error" to error.toString()))
        }
    }

    /**
     * 处理推送链接：任务 → 任务中心；同步 → 账户页并立即同步；
     * 项目 → 打开（已打开则不切换）并在 AI 效果图任务时展示出图面板。
     */
    suspend fun open(link: PushLink) {
        when (link.kind) {
            "task" -> {
                // A task link with no jobId does not return here and falls through to the project
                // handling below.
                val taskJob = link.jobId
                if (link.kind == "task" && taskJob != null) {
                    TaskCenter.shared.open(taskJob)
                    return
                }
            }
            "sync" -> {
                account.showAccount = true
                // The account page is shown either way; sync runs immediately only when someone is
                // signed in.
                if (account.isSignedIn) this.sync.syncNow()
                return
            }
        }
        // Links without a projectId end here once the task and sync cases have been handled.
        val projectId = link.projectId ?: return
        val current = editorState?.projectLifecycle?.openProjectId
        if (current != projectId) {
            sendLifecycle("open", mapOf("projectId" to projectId))
            if (lifecycleError != null) return
        }
        route = AppRoute.AUTO
        // A missing jobType is handled like "ai.image"; other job types only open the project in
        // the editor.
        if (link.jobType == null || link.jobType == "ai.image") {
            this.aiImage.focusedJob = link.jobId
            this.aiImage.present(projectId)
        }
    }

    /**
     * 编辑器未展示时，若已保存的打开项目没有封面或封面已过期，请引擎导出一份封面；
     * 按项目与修订去重，每个修订只请求一次。
     */
    private val coverRequests = mutableSetOf<String>()
    /**
     * Called from the route setter and from each editor.state event. It exits unless the engine is
     * Ready, the editor is hidden and the open project's saveStatus is "saved".
     */
    fun refreshCoverIfNeeded() {
        if (status !is Status.Ready || showsEditor) return
        val lifecycle = editorState?.projectLifecycle ?: return
        val projectId = lifecycle.openProjectId ?: return
        val project = lifecycle.projects.firstOrNull { it.projectId == projectId } ?: return
        if (project.saveStatus != "saved") return
        val cover = project.cover
        if (cover != null && !cover.stale) return
        // The key uses revisionId, or workingRevision when that is null, e.g. "p1|r7"; add returns
        // false for a repeated key, so each project revision is requested at most once.
        val key = "$projectId|${lifecycle.revisionId ?: lifecycle.workingRevision}"
        if (!coverRequests.add(key)) return
        scope.launch {
            try {
                bridge.requestEditorCommand(
                    "commit",
                    PresentationCommands.channel,
                    null,
                    PresentationCommands.exportCover,
                )
            } catch (error: Exception) {
                // A failed export is only logged and its key stays in coverRequests, so that same
                // revision is not requested again.
                BagDesignLog.bridge.info("cover not rendered", mapOf("projectId" to projectId, "error" to error.toString()))
            }
        }
    }

    /** 壳是否正展示编辑器（路由为 AUTO 且有打开的项目）。 */
    val showsEditor: Boolean
        get() = route == AppRoute.AUTO && editorState?.projectLifecycle?.openProjectId != null
}
