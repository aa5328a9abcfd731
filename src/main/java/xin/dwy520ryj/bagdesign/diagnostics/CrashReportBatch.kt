package xin.dwy520ryj.bagdesign.diagnostics

import kotlinx.serialization.Serializable

/** The wire body is {"reports":[...]}. */
@Serializable
data class CrashReportBatch(val reports: List<CrashReport>)
