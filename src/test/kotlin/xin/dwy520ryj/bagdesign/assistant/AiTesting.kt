package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.privacy.AiDataSharing
import xin.dwy520ryj.bagdesign.waitFor

/** Opens a new blank project in the loopback engine, as the new-design start card does; returns its id. */
fun EngineSession.openBlank(name: String = "测试包"): String {
    val before = editorState?.projectLifecycle?.openProjectId
    await { sendLifecycle("new", mapOf("template" to "blank", "name" to name)) }
    waitFor { editorState?.projectLifecycle?.openProjectId.let { it != null && it != before } }
    return editorState!!.projectLifecycle!!.openProjectId!!
}

/** Agrees to AI data sharing for [token] (this install's by default), as "同意并继续" in the consent dialog does. */
fun EngineSession.grantAi(token: String? = null) {
    await {
        val api = ApiClient(environment.apiBaseURL)
        val t = token ?: identity.credential().installToken
        AiDataSharing.decide(api, t, AiDataSharing.status(api, t)!!, true)
    }
}

/** The open project's digest as the assistant reads it (bridge `assistant.project`). */
fun EngineSession.digest() = await { AssistantToolRunner(this).digest() }

/** Signs in through the account model with the code the stand-in mailed, then agrees to AI sharing for the account. */
fun EngineSession.signIn(email: String, backend: BackendRule) {
    signIn(this, backend, email)
    grantAi(await { account.accessToken() })
}
