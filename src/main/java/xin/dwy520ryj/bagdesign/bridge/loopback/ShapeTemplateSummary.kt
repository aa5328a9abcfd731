/*
 * Serializable summary record of a shape template; the two getter-only properties below have no
 * backing field, so they are not serialized.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.Serializable

@Serializable
data class ShapeTemplateSummary(
    val templateId: String,
    val name: String,
    val kind: String,
    val version: String? = null,
    val updatedAt: String,
    val sizes: Map<String, Double>,
    val contentId: String? = null,
    val contentVersion: String? = null,
    val cover: ProjectCover? = null,
    val sourceProjectId: String? = null,
) {
    val id: String
        get() = templateId

    /**
     * True only when kind is exactly "official", compared case-sensitively.
     */
    val isOfficial: Boolean
        get() = kind == "official"
}
