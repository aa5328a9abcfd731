/*
 * Abstracts uploading a batch of crash reports and returns one outcome per batch.
 */
package xin.dwy520ryj.bagdesign.diagnostics

/** 崩溃上传端口：批量上传 [CrashReport] 的抽象。 */
interface CrashReportSending {
    suspend fun send(reports: List<CrashReport>): CrashUploadOutcome
}
