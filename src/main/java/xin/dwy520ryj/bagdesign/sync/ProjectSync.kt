/*
 * Turns sync operations for one account into calls on ProjectSyncEngine.send. Each function fills
 * a ProjectSyncRequest with only the fields its verb needs, leaving the rest at their defaults,
 * and names the serializer to decode the reply with. Most return the decoded reply, but markSynced
 * and markCloudDeleted decode a ProjectSyncResultReply and then drop it.
 */
package xin.dwy520ryj.bagdesign.sync

/**
 * Each call builds one request whose verb string selects the operation, and decodes the reply
 * with the serializer passed alongside.
 */
suspend fun ProjectSyncEngine.status(accountId: String): List<ProjectSyncEntry> {
    val request = ProjectSyncRequest(accountId = accountId, verb = "status")
    // Only the projects list is returned, and the rest of the status reply is not passed on.
    return send(request, ProjectSyncStatusReply.serializer()).projects
}

suspend fun ProjectSyncEngine.export(accountId: String, projectId: String): ProjectSyncExportReply {
    val request = ProjectSyncRequest(accountId = accountId, verb = "export", projectId = projectId)
    return send(request, ProjectSyncExportReply.serializer())
}

suspend fun ProjectSyncEngine.markSynced(accountId: String, projectId: String, cloudRevision: Long, revisionId: String?) {
    // revisionId may be null and goes into the request unchanged.
    val request = ProjectSyncRequest(
        accountId = accountId, verb = "markSynced", projectId = projectId,
        cloudRevision = cloudRevision, revisionId = revisionId
    )
    send(request, ProjectSyncResultReply.serializer())
}

suspend fun ProjectSyncEngine.importCloud(
    accountId: String, document: CloudProjectDocument, overwriteLocal: Boolean
): ProjectSyncResultReply {
    // The project id and cloud revision come from the cloud document, and only its inner document
    // payload is sent.
    val request = ProjectSyncRequest(
        accountId = accountId, verb = "import", projectId = document.projectId,
        cloudRevision = document.revision, document = document.document,
        overwriteLocal = overwriteLocal
    )
    return send(request, ProjectSyncResultReply.serializer())
}

suspend fun ProjectSyncEngine.keepBoth(
    accountId: String, document: CloudProjectDocument, copyName: String
): ProjectSyncResultReply {
    // Sends the same fields as importCloud, except that copyName takes the place of
    // overwriteLocal.
    val request = ProjectSyncRequest(
        accountId = accountId, verb = "keepBoth", projectId = document.projectId,
        cloudRevision = document.revision, copyName = copyName, document = document.document
    )
    return send(request, ProjectSyncResultReply.serializer())
}

suspend fun ProjectSyncEngine.applyCloudDeletion(accountId: String, projectId: String): ProjectSyncResultReply {
    val request = ProjectSyncRequest(accountId = accountId, verb = "applyCloudDeletion", projectId = projectId)
    return send(request, ProjectSyncResultReply.serializer())
}

suspend fun ProjectSyncEngine.markCloudDeleted(accountId: String, projectId: String) {
    val request = ProjectSyncRequest(accountId = accountId, verb = "markCloudDeleted", projectId = projectId)
    send(request, ProjectSyncResultReply.serializer())
}
