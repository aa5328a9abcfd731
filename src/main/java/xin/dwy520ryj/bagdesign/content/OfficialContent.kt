package xin.dwy520ryj.bagdesign.content

suspend fun OfficialContentEngine.status(): OfficialContentStatusReply =
    send(OfficialContentRequest(verb = "status"), OfficialContentStatusReply.serializer())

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
 * Decodes the reply as OfficialContentResultReply but returns nothing, so callers get no result
 * fields.
 */
suspend fun OfficialContentEngine.remove(contentId: String) {
    send(
        OfficialContentRequest(verb = "remove", contentId = contentId),
        OfficialContentResultReply.serializer()
    )
}
