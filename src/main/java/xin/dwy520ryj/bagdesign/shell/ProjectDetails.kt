package xin.dwy520ryj.bagdesign.shell

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * A project's details: its identity and name, timestamps, whether it is open,
 * the design digest and the list of its revisions.
 */
@Serializable
data class ProjectDetails(
    /** The project this content belongs to. */
    val projectId: String,
    /** The project's name. */
    val name: String,
    /** The creation time as a string, or null when absent. */
    val createdAt: String? = null,
    /** The last update time as a string, or null when absent. */
    val updatedAt: String? = null,
    /** Whether the project is open. */
    val open: Boolean,
    /** The design digest, or null when absent. */
    @Serializable(with = JSONValueSerializer::class)
    val digest: JSONValue? = null,
    /** The project's revisions. */
    val revisions: List<Revision> = emptyList(),
    /** Whether more revisions exist beyond this list. */
    val more: Boolean = false,
) {
    /** One revision of the project. */
    @Serializable
    data class Revision(
        /** The revision's identity. */
        val revisionId: String? = null,
        /** Project revision value, when available. */
        val projectRevision: Long? = null,
        /** The revision time as a string, or null when absent. */
        val createdAt: String? = null,
        /** Whether this is the project's current revision. */
        val current: Boolean = false,
        /** The revision's milestone, if any. */
        val milestone: String? = null,
        /** Whether the revision was created, when known. */
        val created: Boolean? = null,
        /** What this revision changed. */
        val changes: Changes? = null,
    )

    /** The set of changes a revision made. */
    @Serializable
    data class Changes(
        /** The shape was changed. */
        val shape: Boolean = false,
        /** Materials were changed. */
        val materials: Boolean = false,
        /** The logo was changed. */
        val logo: Boolean = false,
        /** Keys of added items. */
        val added: List<String> = emptyList(),
        /** Keys of removed items. */
        val removed: List<String> = emptyList(),
        /** The project was renamed. */
        val renamed: Boolean = false,
    )
}
