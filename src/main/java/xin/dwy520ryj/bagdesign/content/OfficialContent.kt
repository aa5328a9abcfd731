/*
 * Extension functions that send the status, install and remove verbs to an OfficialContentEngine,
 * each pairing a request with its reply serializer.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

/** `content.library` status 的回复：已安装的内容与引擎支持的内容格式。 */
@Serializable
data class OfficialContentStatusReply(
    val format: Int = 1,
    val installed: List<InstalledContent> = emptyList(),
)

/** `content.library` install / remove 的回复：installed、unchanged 或 removed。 */
@Serializable
data class OfficialContentResultReply(
    val contentId: String,
    val version: String? = null,
    val outcome: String,
)

/**
 * Sets only the verb, so every other request field stays null.
 */
suspend fun OfficialContentEngine.status(): OfficialContentStatusReply =
    send(OfficialContentRequest(verb = "status"), OfficialContentStatusReply.serializer())

/**
 * Sends the manifest, digest and staging path, and leaves contentId and version null.
 */
suspend fun OfficialContentEngine.install(
    manifest: String,
    digest: String,
    stagingPath: String
): OfficialContentResultReply =
    send(
        OfficialContentRequest(
            verb = "install",
            manifest = manifest,
            digest = digest,
            stagingPath = stagingPath
        ),
        OfficialContentResultReply.serializer()
    )

/**
 * Decodes a result reply but returns Unit, so callers never see its outcome string.
 */
suspend fun OfficialContentEngine.remove(contentId: String) {
    send(
        OfficialContentRequest(verb = "remove", contentId = contentId),
        OfficialContentResultReply.serializer()
    )
}
