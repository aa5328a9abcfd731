/*
 * Carries project lifecycle state as one serializable value: the project list, the open project's
 * revision counters and save status, recovery data, and optional template summaries.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but projects, the three revision numbers,
 * saveStatus and recovery must be present.
 */
@Serializable
data class ProjectLifecycleParameters(
  val projects: List<ProjectLifecycleProject>,
  val openProjectId: String? = null,
  val name: String? = null,
  val workingRevision: Long,
  val savedRevision: Long,
  val revisionId: String? = null,
  val parentRevisionId: String? = null,
  val baseRevision: Long,
  val saveStatus: String,
  val saveErrorCode: String? = null,
  val recovery: ProjectLifecycleRecovery,
  val templates: List<ShapeTemplateSummary>? = null,
  val lastTemplateId: String? = null
)
