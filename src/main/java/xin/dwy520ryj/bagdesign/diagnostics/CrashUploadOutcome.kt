/*
 * Outcomes of one upload attempt; they decide whether flush removes reports or stops.
 */
package xin.dwy520ryj.bagdesign.diagnostics

enum class CrashUploadOutcome { DELIVERED, REJECTED, RETRY_LATER }
