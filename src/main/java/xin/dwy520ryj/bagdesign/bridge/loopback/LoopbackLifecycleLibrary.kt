/*
 * Keeps an in-memory library of projects and templates behind the project.lifecycle and
 * project.sync bridge actions: apply and sync change it, and parameters and details project it as
 * replies. Each successful branch of apply, plus storeCover and sync, ends in persist, which
 * writes a Snapshot as JSON to storeFile when one was given. The init block's load reads that file
 * back. Because persist always writes cleanExit false, reloading with an open project records a
 * pending recovery. Ids for projects, revisions and templates all come from the single counter
 * nextNumber, which is saved too, so ids keep rising across reloads. Only one project is open at a
 * time, and switching to another first flushes the open one to saved.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.sync.ProjectSyncEntry
import xin.dwy520ryj.bagdesign.sync.ProjectSyncExportReply
import xin.dwy520ryj.bagdesign.sync.ProjectSyncRequest
import xin.dwy520ryj.bagdesign.sync.ProjectSyncResultReply
import xin.dwy520ryj.bagdesign.sync.ProjectSyncStatusReply

/**
 * Unknown keys are skipped when decoding and null properties are left out when encoding, while
 * default values are still written.
 */
internal val LoopbackJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * Any decoding failure of the "project.lifecycle" parameter yields null instead of throwing.
 */
internal val EditorStatePayload.projectLifecycle: ProjectLifecycleParameters?
    get() {
        val value = parameters["project.lifecycle"] ?: return null
        return runCatching { value.decode(ProjectLifecycleParameters.serializer()) }.getOrNull()
    }

/**
 * Maps a save status code to its UI label; an unknown code is returned unchanged.
 */
internal fun lifecycleStatusLabel(status: String): String = when (status) {
    "dirty" -> "未保存"
    "saved" -> "已保存"
    "saving" -> "保存中"
    "failed" -> "保存失败"
    else -> status
}

/**
 * Null or unknown sources get the generic restored label.
 */
internal fun lifecycleRecoveryLabel(source: String?): String = when (source) {
    "working-recovery" -> "已从上次编辑恢复"
    "saved-revision" -> "已从上次保存恢复"
    "previous-snapshot" -> "已从更早的版本恢复"
    else -> "已恢复"
}

/**
 * Android 端 `project.lifecycle` 的本机闭环实现，可选持久化到 JSON 文件。
 */
class LoopbackLifecycleLibrary(private val storeFile: File?) {

    /**
     * workingRevision counts edits and savedRevision is the working revision at the last save;
     * deleted is a soft delete that keeps the record in the list and in the snapshot. A sync is
     * current only while syncedRevisionId equals revisionId (see isDirty).
     */
    @Serializable
    class Record(
        var projectId: String,
        var name: String,
        var updatedAt: String,
        var saveStatus: String,
        var deleted: Boolean,
        var workingRevision: Long,
        var savedRevision: Long,
        var revisionId: String,
        var parentRevisionId: String? = null,
        var baseRevision: Long,

        var syncAccountId: String? = null,
        var cloudRevision: Long? = null,
        var syncedRevisionId: String? = null,
        var cloudDeleted: Boolean? = null,
        var cover: CoverRecord? = null,
    )

    /**
     * contentHash is the file name inside the cover directory; revisionId is the project revision
     * the cover was taken at, which coverSummary compares against the project's current one.
     */
    @Serializable
    data class CoverRecord(val contentHash: String, val revisionId: String? = null, val width: Int, val height: Int)

    /**
     * Written only by persist, which always sets cleanExit to false.
     */
    @Serializable
    data class Snapshot(
        val projects: List<Record>,
        val openProjectId: String? = null,
        val nextNumber: Int,
        val cleanExit: Boolean,
        // 仅保存自建模板。
        val templates: List<ShapeTemplateSummary>? = null,
    )

    /**
     * Includes soft-deleted records, so every lookup that serves the editor filters on deleted.
     */
    private val projects = mutableListOf<Record>()
    private var openProjectId: String? = null
    /**
     * Set only by load; cleared when a new project is created, when a different project is opened,
     * when the open project is duplicated or deleted, and when the project is detached by a cloud
     * deletion.
     */
    private var pendingRecovery: Pair<String /* projectId */, String /* source */>? = null
    /**
     * Shared by the prj, rev and tpl prefixes in allocate.
     */
    private var nextNumber: Int = 1

    /** 官方模板在前，其余为自建模板；只有自建模板会被持久化。 */
    private var templates = mutableListOf<ShapeTemplateSummary>(goldenTote, bucket)
    /**
     * Searched by new and duplicateTemplate and listed by parameters, but never persisted.
     * mineTemplate looks only in templates, so renameTemplate and deleteTemplate reject these ids
     * as template-missing.
     */
    val contentTemplates = mutableListOf<ShapeTemplateSummary>()
    private var lastTemplateId: String? = null
    /**
     * Held in memory only and keyed by templateId; withBuiltInCover reads it for the two official
     * templates.
     */
    private val builtInCovers = mutableMapOf<String, ProjectCover>()

    /**
     * Runs before any other call, so a readable snapshot replaces the defaults; a missing or
     * malformed file leaves them as they are.
     */
    init { storeFile?.let(::load) }

    /** 测试用：下一次保存会失败，状态变为 failed。 */
    var failNextSave: Boolean = false

    /** 返回未删除项目的详情与 revision 列表；项目不存在时返回 null。 */
    fun details(projectId: String): JSONValue? {
        val project = projects.firstOrNull { it.projectId == projectId && !it.deleted } ?: return null
        // Receives the whole current parameters() projection plus this project's id, name, working
        // revision and revision id.
        val digest = AssistantProjectMock.digest(
            parameters(), null, project.projectId, project.name, project.workingRevision, project.revisionId,
        )
        val revisions = mutableListOf<JSONValue>()
        // A working-revision entry appears only after edits beyond revision 1, and a synthetic
        // creation entry always comes last. For example, workingRevision 3 gives two entries with
        // the first marked current, while a blank project at revision 0 gives just the creation
        // entry, marked current.
        if (project.workingRevision > 1L) {
            revisions.add(
                JSONValue.Obj(mapOf(
                    "revisionId" to JSONValue.Str(project.revisionId),
                    "projectRevision" to JSONValue.Int64(project.workingRevision),
                    "createdAt" to JSONValue.Str(project.updatedAt),
                    "current" to JSONValue.Bool(true),
                    "milestone" to JSONValue.Null,
                    "changes" to JSONValue.Obj(mapOf(
                        "shape" to JSONValue.Bool(true),
                        "materials" to JSONValue.Bool(false),
                        "logo" to JSONValue.Bool(false),
                        "added" to JSONValue.Arr(emptyList()),
                        "removed" to JSONValue.Arr(emptyList()),
                        "renamed" to JSONValue.Bool(false),
                    )),
                )),
            )
        }
        revisions.add(
            JSONValue.Obj(mapOf(
                "revisionId" to JSONValue.Str("rev-created-${project.projectId}"),
                "projectRevision" to JSONValue.Int64(1L),
                "createdAt" to JSONValue.Str(project.updatedAt),
                "current" to JSONValue.Bool(project.workingRevision <= 1L),
                "milestone" to JSONValue.Str("project-created"),
                "created" to JSONValue.Bool(true),
            )),
        )
        // No creation time is stored, so createdAt reuses updatedAt; "more" is always false
        // because the full list is returned.
        return JSONValue.Obj(mapOf(
            "projectId" to JSONValue.Str(project.projectId),
            "name" to JSONValue.Str(project.name),
            "createdAt" to JSONValue.Str(project.updatedAt),
            "updatedAt" to JSONValue.Str(project.updatedAt),
            "open" to JSONValue.Bool(openProjectId == project.projectId),
            "digest" to (digest ?: JSONValue.Null),
            "revisions" to JSONValue.Arr(revisions),
            "more" to JSONValue.Bool(false),
        ))
    }

    /** 为当前打开的项目保存封面，并补给来源于该项目、尚无封面的自建模板。 */
    fun storeCover(png: ByteArray, width: Int, height: Int): Boolean {
        // Needs an open, undeleted project; otherwise nothing is written and the result is false.
        val project = projects.firstOrNull { it.projectId == openProjectId && !it.deleted }
            ?: return false
        // Files are named by content hash, so identical images share one file and an existing file
        // is not rewritten.
        val hash = sha256Hex(png)
        val file = java.io.File(getCoverDirectory(), hash)
        try {
            getCoverDirectory().mkdirs()
            if (!file.exists()) file.writeBytes(png)
        } catch (e: Exception) { return false }
        // Tagging the cover with the current revisionId lets coverSummary flag it once later edits
        // change the revision.
        project.cover = CoverRecord(hash, project.revisionId, width, height)
        val cover = coverSummary(project)
        // Only templates made from this project that still lack a cover receive it; templates that
        // already have one keep it.
        for (index in templates.indices) {
            if (templates[index].sourceProjectId == project.projectId && templates[index].cover == null) {
                templates[index] = templates[index].copy(cover = cover)
            }
        }
        persist()
        return true
    }

    fun useBuiltInThumbnail(templateId: String, png: ByteArray, width: Int, height: Int) {
        // On empty data or a write failure, nothing is recorded and no error is reported.
        val path = writeThumbnail(png, width, height) ?: return
        builtInCovers[templateId] = path
    }

    /** 把缩略图按内容哈希写入封面目录并返回封面描述；数据为空或写入失败时返回 null。 */
    fun writeThumbnail(png: ByteArray, width: Int, height: Int): ProjectCover? {
        // Unlike storeCover, no project is involved, so the returned cover has no revision id and
        // its last flag is false.
        if (png.isEmpty()) return null
        val hash = sha256Hex(png)
        val file = java.io.File(getCoverDirectory(), hash)
        try {
            getCoverDirectory().mkdirs()
            if (!file.exists()) file.writeBytes(png)
        } catch (e: Exception) { return null }
        val absolutePath = file.absolutePath
        return ProjectCover(hash, absolutePath, null, width, height, false)
    }

    /**
     * The listed verbs do not depend on state, except "save", which is offered only while a
     * project is open.
     */
    fun availableOperations(): List<String> {
        val operations = mutableListOf(
            "new", "open", "rename", "duplicate", "delete",
            "renameTemplate", "duplicateTemplate", "deleteTemplate",
            "restoreRevision", "saveTemplate",
        )
        if (openProjectId != null) operations.add("save")
        return operations
    }

    /**
     * Validation errors throw BridgeError before state changes. publish is called only by "save",
     * to expose the intermediate saving or failed status to the caller.
     */
    fun apply(command: EditorCommandPayload, publish: () -> Unit) {
        val args = command.args ?: emptyMap()
        when (command.verb) {
            "new" -> {
                // Without a templateId, a missing template stays "" and fails the check below.
                var template = args["template"]?.stringValue ?: ""
                val templateId = args["templateId"]?.stringValue
                // Any existing templateId, whether official, mine or content, leads to a
                // golden-tote project; this branch does not use the chosen template's sizes.
                if (!templateId.isNullOrEmpty()) {
                    val exists = (templates + contentTemplates).any { it.templateId == templateId }
                    if (!exists) {
                        throw BridgeError("invalid_payload", "template-missing: template '$templateId' does not exist")
                    }
                    template = "golden-tote"
                }
                if (template != "blank" && template != "golden-tote") {
                    throw BridgeError("invalid_payload", "template must be blank or golden-tote")
                }

                // The name is validated before flushOpen, so a bad name leaves the previously open
                // project untouched.
                val name = requiredName(args)
                flushOpen()
                val hasShape = template == "golden-tote"
                // Two allocations in a row: with nextNumber at 5 this yields prj_loopback_5 and
                // then rev_loopback_6.
                val id = allocate("prj")
                // A blank project starts at revision 0 and a golden-tote project at revision 1.
                val revision = if (hasShape) 1L else 0L
                projects.add(
                    Record(
                        projectId = id, name = name, updatedAt = timestamp(),
                        saveStatus = "saved", deleted = false,
                        workingRevision = revision, savedRevision = revision,
                        revisionId = allocate("rev"), parentRevisionId = null,
                        baseRevision = 0L,
                    ),
                )
                openProjectId = id
                pendingRecovery = null
                persist()
            }
            "open" -> {
                val projectId = args["projectId"]?.stringValue
                if (projectId.isNullOrEmpty()) throw BridgeError("invalid_payload", "projectId is required")
                val project = projects.firstOrNull { it.projectId == projectId && !it.deleted }
                    ?: throw BridgeError("handler_failed", "project.missing: $projectId")
                flushOpen()
                openProjectId = project.projectId
                // Reopening the project that has a pending recovery keeps it; opening any other
                // project drops it.
                if (pendingRecovery?.first != project.projectId) pendingRecovery = null
                persist()
            }
            "save" -> {
                val project = requireOpen()
                // The flag is cleared first, so exactly one save fails. The failed status is
                // published and persisted before the throw, so parameters then reports
                // saveErrorCode write-failed.
                if (failNextSave) {
                    failNextSave = false
                    project.saveStatus = "failed"
                    publish()
                    persist()
                    throw BridgeError("handler_failed", "write-failed")
                }
                // "saving" is visible only through the publish callback; it becomes "saved" before
                // anything is persisted.
                project.saveStatus = "saving"
                publish()
                project.saveStatus = "saved"
                // Saving leaves revisionId unchanged; only savedRevision catches up with
                // workingRevision.
                project.savedRevision = project.workingRevision
                project.updatedAt = timestamp()
                persist()
            }
            "duplicate" -> {
                // With a projectId, that project is copied and the open project stays the same;
                // without one, the open project is copied and the copy becomes the open one.
                val sourceId = args["projectId"]?.stringValue?.takeIf { it.isNotEmpty() }
                val source = if (sourceId != null) {
                    projects.firstOrNull { it.projectId == sourceId && !it.deleted }
                        ?: throw BridgeError("handler_failed", "project.missing: $sourceId")
                } else requireOpen()
                val requestedName = args["name"]?.stringValue ?: ""
                val name = if (requestedName.isEmpty()) "${source.name} 副本" else requestedName
                // Also true in the no-projectId case, since the source is then the open project.
                if (source.projectId == openProjectId) flushOpen()
                val duplicate = Record(
                    projectId = allocate("prj"), name = name, updatedAt = timestamp(),
                    saveStatus = "saved", deleted = false, workingRevision = 1, savedRevision = 1,
                    revisionId = allocate("rev"), parentRevisionId = null,
                    // 副本是新的本地工作线，不继承源云工程身份。
                    baseRevision = 0L,
                )
                // Only the cover reference is shared, so both records point at the same hash file;
                // the copy starts at revision 1 with no sync fields.
                duplicate.cover = source.cover
                projects.add(duplicate)
                if (sourceId == null) {
                    openProjectId = duplicate.projectId
                    pendingRecovery = null
                }
                persist()
            }
            "rename" -> {
                // The name is validated before the target is looked up, so an empty name wins over
                // a missing project.
                val name = requiredName(args)
                val target = args["projectId"]?.stringValue?.takeIf { it.isNotEmpty() }
                val project = if (target != null) projects.firstOrNull { it.projectId == target && !it.deleted }
                    ?: throw BridgeError("handler_failed", "project.missing: $target") else requireOpen()
                // Example: an open project at working 2 and saved 2 renamed without a projectId
                // ends at working 3, saved 2, status dirty. With a projectId it ends at saved 3.
                project.name = name; project.workingRevision += 1
                // 重命名当前打开的项目只改工作副本；指定 projectId 时同时视为已保存。
                if (target == null) {
                    project.saveStatus = "dirty"
                } else {
                    project.saveStatus = "saved"
                    project.savedRevision = project.workingRevision
                }
                // Each rename mints a new revisionId and keeps the old one as its parent.
                project.parentRevisionId = project.revisionId; project.revisionId = allocate("rev")
                project.updatedAt = timestamp(); persist()
            }
            "delete" -> {
                // Falls back to the open project; it throws only when neither an argument nor an
                // open project exists.
                val target = args["projectId"]?.stringValue?.takeIf { it.isNotEmpty() } ?: openProjectId
                    ?: throw BridgeError("invalid_payload", "projectId is required")
                val project = projects.firstOrNull { it.projectId == target && !it.deleted }
                    ?: throw BridgeError("handler_failed", "project.missing: $target")
                // The record is kept, so sync status can still report it as a pending cloud
                // deletion.
                project.deleted = true
                if (openProjectId == target) {
                    openProjectId = null
                    pendingRecovery = null
                }
                persist()
            }
            "saveTemplate" -> {
                val projectId = args["projectId"]?.stringValue?.takeIf { it.isNotEmpty() }
                val source = if (projectId != null) {
                    projects.firstOrNull { it.projectId == projectId && !it.deleted }
                        ?: throw BridgeError("handler_failed", "project.missing: $projectId")
                } else {
                    requireOpen()
                }
                val name = requiredName(args)
                // Flushes only when an explicit projectId names the open project; without a
                // projectId the open project is not flushed.
                if (projectId != null && source.projectId == openProjectId) flushOpen()
                // Sizes always come from goldenTote. The cover is the source's current cover, or
                // null if it has none or its file is gone; storeCover fills it in later.
                val created = ShapeTemplateSummary(
                    allocate("tpl"), name, "mine", "1.0.0", timestamp(), goldenTote.sizes,
                    cover = coverSummary(source), sourceProjectId = source.projectId,
                )
                templates.add(created); lastTemplateId = created.templateId; persist()
            }
            "renameTemplate" -> {
                // mineTemplate rejects unknown ids and official ones before the name is checked.
                val index = mineTemplate(args); val name = requiredName(args)
                // Renaming refreshes updatedAt, which moves the template to the top of the
                // newest-first list.
                templates[index] = templates[index].copy(name = name, updatedAt = timestamp())
                lastTemplateId = templates[index].templateId; persist()
            }
            "duplicateTemplate" -> {
                val id = args["templateId"]?.stringValue
                // Official and content templates may be duplicated; the copy is a "mine" template
                // that keeps the source's cover and sourceProjectId. A null id matches nothing and
                // reports template-missing.
                val source = (templates + contentTemplates).firstOrNull { it.templateId == id }
                    ?: throw BridgeError("invalid_payload", "template-missing: templateId is required")
                val requested = args["name"]?.stringValue ?: ""
                val name = if (requested.isEmpty()) "${source.name} 副本" else requested
                val created = ShapeTemplateSummary(
                    allocate("tpl"), name, "mine", "1.0.0", timestamp(), source.sizes,
                    cover = source.cover, sourceProjectId = source.sourceProjectId,
                )
                templates.add(created); lastTemplateId = created.templateId; persist()
            }
            "deleteTemplate" -> {
                // lastTemplateId is cleared whichever template was removed.
                templates.removeAt(mineTemplate(args)); lastTemplateId = null; persist()
            }
            "restoreRevision" -> { // 只校验 revision id 的形式，恢复结果作为新的已保存 revision 追加。
                val projectId = args["projectId"]?.stringValue; val revisionId = args["revisionId"]?.stringValue
                if (projectId.isNullOrEmpty() || revisionId.isNullOrEmpty())
                    throw BridgeError("invalid_payload", "projectId and revisionId are required")
                val project = projects.firstOrNull { it.projectId == projectId && !it.deleted }
                    ?: throw BridgeError("handler_failed", "project.missing: $projectId")
                // Any string starting with rev passes, for example rev-created-prj_loopback_1 from
                // details.
                if (!revisionId.startsWith("rev"))
                    throw BridgeError("invalid_payload", "revision-missing: $revisionId")
                // Switching projects flushes the previous open one. Restoring the open project
                // skips the flush because the steps below mark it saved anyway.
                if (openProjectId != project.projectId) {
                    flushOpen()
                }
                openProjectId = project.projectId
                project.parentRevisionId = project.revisionId
                project.revisionId = allocate("rev")
                // Example: working 4 and saved 2 become working 5, saved 5, saved, with a fresh
                // revisionId whose parent is the old one.
                project.workingRevision += 1
                project.savedRevision = project.workingRevision
                project.saveStatus = "saved"
                project.updatedAt = timestamp(); persist()
            }
            else -> throw BridgeError("invalid_payload", "unknown project.lifecycle verb '${command.verb}'")
        }
    }

    /** 当前项目库状态的参数投影。 */
    fun parameters(): ProjectLifecycleParameters {
        // Non-open projects are always reported as saved, and only undeleted ones appear.
        val active = projects.filterNot { it.deleted }
        val open = active.firstOrNull { it.projectId == openProjectId }
        // Recovery is shown only while its project is the open one.
        val recovery = pendingRecovery.takeIf { it?.first == open?.projectId }
        val recoveryProjection = if (recovery != null) ProjectLifecycleRecovery(true, recovery.second, null)
            else ProjectLifecycleRecovery(false, null, null)
        val projects = active.map {
            val status = if (it.projectId == open?.projectId) it.saveStatus else "saved"
            ProjectLifecycleProject(it.projectId, it.name, it.updatedAt, status, it.revisionId,
                    coverSummary(it))
        }
        // With no open project, the revisions are 0, the ids and name are null and the status is
        // saved.
        return ProjectLifecycleParameters(
            projects = projects, openProjectId = open?.projectId, name = open?.name,
            workingRevision = open?.workingRevision ?: 0, savedRevision = open?.savedRevision ?: 0,
            revisionId = open?.revisionId, parentRevisionId = open?.parentRevisionId,
            baseRevision = open?.baseRevision ?: 0L,
            saveStatus = open?.saveStatus ?: "saved",
            saveErrorCode = if (open?.saveStatus == "failed") "write-failed" else null,
            recovery = recoveryProjection,
            // 官方模板在前，其后是内容模板，再按时间倒序列出自建模板。
            templates = listOf(
                withBuiltInCover(goldenTote),
                withBuiltInCover(bucket),
            ) + contentTemplates + templates
                .filterNot { it.isOfficial }
                .sortedByDescending { it.updatedAt }
                .map(::resolvedCover),
            lastTemplateId = lastTemplateId,
        )
    }

    /**
     * Returns an index into templates only; a null templateId matches nothing and throws
     * template-missing.
     */
    private fun mineTemplate(args: Map<String, JSONValue>): Int {
        val templateId = args["templateId"]?.stringValue
        val index = templates.indexOfFirst { it.templateId == templateId }
        if (index < 0) throw BridgeError("invalid_payload", "template-missing: templateId is required")
        if (templates[index].isOfficial) throw BridgeError("invalid_payload", "template-read-only: official template cannot be changed")
        return index
    }

    /** 处理 `project.sync` 动作；无论成功与否都会持久化当前状态。 */
    fun sync(request: ProjectSyncRequest): JSONValue {
        // Checked before the try, so this error skips the persist in finally.
        val account = request.accountId
        if (account.isNullOrEmpty()) {
            throw BridgeError("invalid_payload", "accountId is required")
        }
        try {
            return when (request.verb) {
                "status" -> JSONValue.from(ProjectSyncStatusReply(projects.mapNotNull { record ->
                    if (!record.deleted) ProjectSyncEntry(
                        record.projectId, record.name, record.updatedAt, record.revisionId,
                        record.syncAccountId, if (record.syncAccountId == account) record.cloudRevision else null,
                        isDirty(record, account), false,
                    ) else if (record.syncAccountId == account && record.cloudDeleted != true) {
                        ProjectSyncEntry(
                            record.projectId, record.name, record.updatedAt, null, account,
                            record.cloudRevision, false, true,
                        )
                    } else null
                }), ProjectSyncStatusReply.serializer())
                "import" -> JSONValue.from(importCloud(request, account), ProjectSyncResultReply.serializer())
                "markSynced" -> {
                    // Links the record to the account. If request.revisionId differs from
                    // record.revisionId, isDirty keeps reporting it as dirty.
                    val record = liveRecord(request.projectId)
                    record.syncAccountId = account; record.cloudRevision = request.cloudRevision
                    record.syncedRevisionId = request.revisionId; record.cloudDeleted = null
                    result(record.projectId, "updated", record.revisionId)
                }
                "keepBoth" -> {
                    // The local project is first copied under a new id (copyName or the same
                    // name), then the cloud document is imported over the original with
                    // overwriteLocal, and the reply adds the copy's id. The copy gets no cover or
                    // sync fields.
                    val source = liveRecord(request.projectId)
                    val duplicate = copyRecord(source, request.copyName ?: source.name)
                    val received = importCloud(
                        ProjectSyncRequest(
                            "import", account, source.projectId, request.cloudRevision,
                            document = request.document, overwriteLocal = true,
                        ),
                        account,
                    )
                    JSONValue.from(
                        received.copy(copyProjectId = duplicate.projectId),
                        ProjectSyncResultReply.serializer(),
                    )
                }
                "markCloudDeleted" -> projects.firstOrNull { it.projectId == request.projectId }
                    ?.takeIf { it.syncAccountId == account }?.let {
                        it.cloudDeleted = true; result(it.projectId, "deleted")
                    } ?: result(request.projectId ?: "", "skipped")
                "applyCloudDeletion" -> {
                    val record = projects.firstOrNull { it.projectId == request.projectId }
                        ?.takeIf { it.syncAccountId == account } ?: run {
                            // Returning from inside run leaves sync early, but the finally block
                            // still persists.
                            return result(request.projectId ?: "", "skipped")
                        }
                    // Read before cloudDeleted is set, because isDirty counts a recorded cloud
                    // deletion as dirty.
                    val dirty = isDirty(record, account)
                    record.cloudDeleted = true
                    if (record.deleted) result(record.projectId, "deleted") else {
                        // 有未同步改动时先另存一个本地副本，打开中的项目随之切到副本。
                        val duplicate = if (dirty) copyRecord(record, request.copyName ?: record.name) else null
                        // Example: a dirty open project becomes "detached" and its copy is opened;
                        // a clean open project becomes "deleted" and nothing stays open.
                        if (openProjectId == record.projectId) openProjectId = duplicate?.projectId
                        record.deleted = true
                        JSONValue.from(
                            ProjectSyncResultReply(
                                record.projectId, if (duplicate != null) "detached" else "deleted",
                                copyProjectId = duplicate?.projectId,
                            ),
                            ProjectSyncResultReply.serializer(),
                        )
                    }
                }
                "export" -> {
                    val record = liveRecord(request.projectId)
                    // The exported document carries only id, name, schema version and working
                    // revision, and the final reply argument is an empty list.
                    val document = JSONValue.Obj(mapOf(
                        "projectId" to JSONValue.Str(record.projectId),
                        "name" to JSONValue.Str(record.name),
                        "schemaVersion" to JSONValue.Str("1.0.0"),
                        "revision" to JSONValue.Int64(record.workingRevision),
                    ))
                    val reply = ProjectSyncExportReply(
                        record.projectId, record.name, record.revisionId,
                        record.cloudRevision.takeIf { record.syncAccountId == account && record.cloudDeleted != true },
                        document, emptyList(),
                    )
                    JSONValue.from(reply, ProjectSyncExportReply.serializer())
                }
                else -> throw BridgeError("invalid_payload", "unknown project.sync verb '${request.verb}'")
            }
        } finally {
            // Runs on success and on thrown BridgeErrors alike, so partial changes are written
            // too.
            persist()
        }
    }

    private fun importCloud(request: ProjectSyncRequest, accountId: String): ProjectSyncResultReply {
        // A missing projectId becomes "" and is used as an id as-is. The name prefers the
        // document's name, then request.name, then the id.
        val projectId = request.projectId ?: ""
        val name = request.document?.get("name")?.stringValue ?: request.name ?: projectId
        val record = projects.firstOrNull { it.projectId == projectId }
        // An unknown id creates a record that keeps the cloud's id rather than allocating a prj
        // id, and it starts synced at revision 1.
        if (record == null) {
            val received = Record(
                projectId, name, timestamp(), "saved", false, 1, 1,
                allocate("rev"), null, 0L,
            )
            received.syncAccountId = accountId; received.cloudRevision = request.cloudRevision
            received.syncedRevisionId = received.revisionId
            projects.add(received)
            return ProjectSyncResultReply(projectId, "created", received.revisionId)
        }
        // A locally soft-deleted project is not revived.
        if (record.deleted) return ProjectSyncResultReply(projectId, "skipped")
        // A dirty record (unlinked or linked elsewhere, cloud-deleted, or edited since the last
        // sync) is left untouched unless overwriteLocal is set.
        if (isDirty(record, accountId) && !request.overwriteLocal) {
            return ProjectSyncResultReply(projectId, "conflict", record.revisionId)
        }
        // Only a name difference counts as a change. It bumps the working and saved revisions
        // together and mints a new revisionId; for example, rev_loopback_7 becomes a fresh id with
        // rev_loopback_7 as its parent.
        val changed = record.name != name
        if (changed) {
            record.name = name
            record.workingRevision += 1; record.savedRevision = record.workingRevision
            record.parentRevisionId = record.revisionId; record.revisionId = allocate("rev")
            record.updatedAt = timestamp()
        }
        // Both outcomes relink the record, and setting syncedRevisionId to revisionId makes it
        // clean for isDirty.
        record.syncAccountId = accountId; record.cloudRevision = request.cloudRevision
        record.syncedRevisionId = record.revisionId; record.cloudDeleted = null
        return ProjectSyncResultReply(projectId, if (changed) "updated" else "unchanged", record.revisionId)
    }

    private fun copyRecord(record: Record, name: String): Record {
        // Appended as a saved project at revision 1 with no cover and no sync fields.
        val duplicate = Record(allocate("prj"), name, timestamp(), "saved", false, 1, 1, allocate("rev"), null, 0L)
        projects.add(duplicate); return duplicate
    }

    /**
     * Example: a record synced at rev_loopback_3 and then renamed to rev_loopback_9 is dirty until
     * it is synced again.
     */
    private fun isDirty(record: Record, accountId: String): Boolean =
        record.syncAccountId != accountId || record.cloudDeleted == true ||
            record.syncedRevisionId != record.revisionId

    /**
     * A null projectId never matches, so it reports sync.project-missing with an empty id.
     */
    private fun liveRecord(projectId: String?): Record =
        projects.firstOrNull { it.projectId == projectId && !it.deleted }
            ?: throw BridgeError("handler_failed", "sync.project-missing: ${projectId ?: ""}")

    private fun result(projectId: String, outcome: String, revisionId: String? = null): JSONValue =
        JSONValue.from(ProjectSyncResultReply(projectId, outcome, revisionId), ProjectSyncResultReply.serializer())

    // ── 持久化
    private fun load(file: File) {
        val snapshot = runCatching {
            LoopbackJson.decodeFromString(Snapshot.serializer(), file.readText())
        }.getOrNull() ?: return
        projects.clear(); projects.addAll(snapshot.projects)
        // Only "mine" templates are stored, so the two official ones are put back in front.
        templates = (listOf(goldenTote, bucket) + (snapshot.templates ?: emptyList())).toMutableList()
        openProjectId = snapshot.openProjectId
        // A stored counter below 1 is raised to 1, so allocation restarts at 1 at the least.
        nextNumber = maxOf(snapshot.nextNumber, 1)
        val open = openProjectId ?: return
        // 上次未正常退出时，为仍打开的项目记录待恢复来源。
        if (!snapshot.cleanExit) {
            val project = projects.firstOrNull { it.projectId == open && !it.deleted }
            if (project != null) {
                // A saved project recovers from its saved revision, otherwise from the working
                // state.
                pendingRecovery = open to
                    if (project.saveStatus == "saved") "saved-revision" else "working-recovery"
            }
        }
    }

    private fun persist() {
        // Without a storeFile, state lives only in memory.
        val file = storeFile ?: return
        val snapshot = Snapshot(
            projects.toList(), openProjectId = openProjectId,
            nextNumber = nextNumber, cleanExit = false,
            templates = templates.filterNot { it.isOfficial },
        )
        // Write failures are swallowed, so the in-memory state can run ahead of the file.
        try {
            file.parentFile?.mkdirs()
            file.writeText(LoopbackJson.encodeToString(Snapshot.serializer(), snapshot))
        } catch (_: Throwable) { }
    }

    private fun sha256Hex(data: ByteArray): String {
        // Yields 64 lowercase hex characters, which are used as the cover file name.
        return MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }
    }

    private fun coverSummary(project: Record): ProjectCover? {
        val cover = project.cover ?: return null
        val coverDir = getCoverDirectory()
        val file = java.io.File(coverDir, cover.contentHash)
        // A cover whose file has vanished is reported as no cover.
        if (!file.exists()) return null
        val absolutePath = file.absolutePath
        // The last argument is true when the cover was taken at another revision; for example, a
        // cover from rev_loopback_2 after a rename to rev_loopback_5.
        return ProjectCover(cover.contentHash, absolutePath, cover.revisionId, cover.width, cover.height,
            cover.revisionId != project.revisionId)
    }

    /**
     * A template without its own cover borrows its source project's current cover when read;
     * nothing is stored.
     */
    private fun resolvedCover(template: ShapeTemplateSummary): ShapeTemplateSummary {
        if (template.cover != null) return template
        val sourceProjectId = template.sourceProjectId ?: return template
        val project = projects.firstOrNull {
            it.projectId == sourceProjectId && !it.deleted
        } ?: return template
        return coverSummary(project)?.let { template.copy(cover = it) } ?: template
    }

    private fun withBuiltInCover(template: ShapeTemplateSummary): ShapeTemplateSummary {
        if (template.cover != null) return template
        val cover = builtInCovers[template.templateId]
        return if (cover != null) template.copy(cover = cover) else template
    }

    private fun getCoverDirectory(): java.io.File {
        // Without a storeFile, covers go under the JVM temp directory.
        val parentDirectory = storeFile?.parentFile ?: java.io.File(System.getProperty("java.io.tmpdir"))
        return java.io.File(parentDirectory, "loopback-covers")
    }

    /**
     * Post-increment: with nextNumber at 3, allocate("tpl") gives tpl_loopback_3 and leaves the
     * counter at 4.
     */
    private fun allocate(prefix: String): String =
        "${prefix}_loopback_${nextNumber++}"

    private fun requiredName(args: Map<String, JSONValue>): String {
        // Whitespace-only names are rejected, and names are returned trimmed.
        val name = args["name"]?.stringValue?.trim().orEmpty()
        if (name.isEmpty()) throw BridgeError("invalid_payload", "name is required")
        return name
    }

    private fun requireOpen(): Record {
        val openProjectId = openProjectId
        return projects.firstOrNull { it.projectId == openProjectId && !it.deleted }
            ?: throw BridgeError("invalid_payload", "no open project")
    }

    private fun flushOpen() {
        // Does nothing when no project is open or it is already saved. Otherwise it marks the
        // project saved at its working revision without touching revisionId or updatedAt, and it
        // does not persist; callers do that.
        val project = projects.firstOrNull { it.projectId == openProjectId && !it.deleted } ?: return
        if (project.saveStatus == "saved") return
        project.saveStatus = "saved"
        project.savedRevision = project.workingRevision
    }

    companion object {
        /**
         * Its sizes also serve every template made by saveTemplate; both official templates have
         * an empty updatedAt.
         */
        val goldenTote = ShapeTemplateSummary(
            "golden-tote", "Golden Tote", "official", "1.0.0", "",
            mapOf("width" to 380.0, "height" to 300.0, "depth" to 120.0, "topWidth" to 380.0, "bottomWidth" to 380.0),
        )

        val bucket = ShapeTemplateSummary(
            "bucket-family", "水桶包（独立结构）", "official", "1.0.0", "",
            mapOf("width" to 220.0, "height" to 300.0, "depth" to 220.0, "topWidth" to 220.0, "bottomWidth" to 220.0),
        )

        /**
         * Creates the BagDesign folder if needed, but not the JSON file.
         */
        fun persistentFile(baseDir: java.io.File): java.io.File =
            java.io.File(baseDir, "BagDesign").apply { mkdirs() }
                .let { java.io.File(it, "loopback-lifecycle.json") }

        /**
         * A new formatter is built per call, giving ISO-8601 UTC with milliseconds.
         */
        fun timestamp(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
    }
}
