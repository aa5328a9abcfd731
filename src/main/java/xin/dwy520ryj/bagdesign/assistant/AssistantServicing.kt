/*
 * Defines the suspend operations a client uses to talk to an AI assistant and to get design
 * reviews and make-form help for a project. A session is opened per project, and `send` then takes
 * a session id, text and optional images. `turn`, `submit` and `cancel` all address a turn by its
 * own id. `submit` returns on-device tool results, each keyed by `toolCallId`. The review and form
 * methods stand apart from the session flow.
 */
package xin.dwy520ryj.bagdesign.assistant

import java.io.UnsupportedEncodingException
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.designintent.MakeForm
import xin.dwy520ryj.bagdesign.designintent.MakeFormCheck
import xin.dwy520ryj.bagdesign.designintent.MakeFormFill
import xin.dwy520ryj.bagdesign.designintent.MakeFormSuggestions
import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/**
 * AI 会话 + 审查能力契约。
 */
interface AssistantServicing {
    /** 按项目打开助手会话。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    suspend fun openSession(projectId: String): AssistantSessionView
    /** 发送一轮用户输入（可带图片），返回助手回合。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * `images` is raw bytes per picture, so an empty list sends text only. `digest` and
     * `selection` are optional JSON sent with the input, and `submit` takes the same pair.
     */
    suspend fun send(
        sessionId: String,
        text: String,
        images: List<ByteArray>,
        digest: JSONValue?,
        selection: JSONValue?,
    ): AssistantTurn
    /** 取回既有回合。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * Needs only a turn id, not the session id, to fetch an existing turn.
     */
    suspend fun turn(turnId: String): AssistantTurn
    /** 提交工具调用的端侧结果。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * Each result names, by `toolCallId`, the tool call it answers, and may carry images, which
     * default to an empty list.
     */
    suspend fun submit(
        turnId: String,
        results: List<AssistantToolResult>,
        digest: JSONValue?,
        selection: JSONValue?,
    ): AssistantTurn
    /** 取消回合。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * Returns an `AssistantTurn`, so the caller receives the turn back after cancelling.
     */
    suspend fun cancel(turnId: String): AssistantTurn
    /** 提交审查。 */
    @Throws(AssistantFailure::class)
    suspend fun review(submission: ReviewSubmission, handle: TaskHandle? = null): ProjectReview
    /** 读最新审查（无则 null）。 */
    @Throws(
        UnsupportedEncodingException::class,
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * A null return means the project has no review yet. This list omits `NotFound` and adds
     * `UnsupportedEncodingException`, while `review` above declares only the base
     * `AssistantFailure`.
     */
    suspend fun latestReview(projectId: String): ProjectReview?
    /** 为制作表单的指定字段生成建议。 */
    @Throws(AssistantFailure::class)
    suspend fun suggest(field: String, form: MakeForm): MakeFormSuggestions
    /** 按文字要求推导制作表单内容。 */
    @Throws(AssistantFailure::class)
    suspend fun fillForm(text: String, form: MakeForm): MakeFormFill
    /** 检查制作表单。 */
    @Throws(
        AssistantFailure.Busy::class,
        AssistantFailure.Invalid::class,
        AssistantFailure.Network::class,
        AssistantFailure.NotFound::class,
        AssistantFailure.Quota::class,
        AssistantFailure.RateLimited::class,
        AssistantFailure.Server::class,
        AssistantFailure.Unauthorized::class,
    )
    /**
     * `checkForm` lists the eight specific failures, whereas `suggest` and `fillForm` declare only
     * the base `AssistantFailure`.
     */
    suspend fun checkForm(form: MakeForm): MakeFormCheck
}
