/*
 * Builds crash reports that combine fixed app and device facts with data about each incident.
 * current reads the OS release, API level, manufacturer and model from Build, and takes the
 * environment name and Unity flag from AppEnvironment. report copies those fields into a
 * CrashReport next to the incident's own kind, time, payload and breadcrumbs.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import android.os.Build
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import java.util.Locale
import java.util.UUID

data class DeviceContext(
    val environment: String,
    val appVersion: String,
    val build: String,
    val gitCommit: String,
    val osVersion: String,
    val deviceModel: String,
    val unityEmbedded: Boolean,
) {

    /**
     * Without an id argument a new random UUID is used, written in lowercase. signature keeps its
     * first 256 characters and summary its first 1,000, and shorter strings stay whole.
     */
    fun report(
        kind: String,
        occurredAtMs: Long,
        signature: String,
        summary: String,
        payload: JSONValue?,
        breadcrumbs: List<Breadcrumb>,
        id: UUID = UUID.randomUUID(),
    ): CrashReport =
        CrashReport(
            reportId = id.toString().lowercase(Locale.ROOT),
            kind = kind,
            occurredAtMs = occurredAtMs,
            signature = signature.take(256),
            summary = summary.take(1_000),
            platform = "android",
            environment = environment,
            appVersion = appVersion,
            build = build,
            gitCommit = gitCommit,
            osVersion = osVersion,
            deviceModel = deviceModel,
            unityEmbedded = unityEmbedded,
            payload = payload,
            breadcrumbs = breadcrumbs,
        )

    companion object {

        // Callers get a new snapshot on each call. trim removes the joining space when the
        // manufacturer or model is blank.
        fun current(environment: AppEnvironment): DeviceContext =
            DeviceContext(
                environment = environment.name,
                appVersion = "0.1.2",
                build = "7",
                gitCommit = "2f2b9d9".ifEmpty { "local" },
                osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                unityEmbedded = environment.unityEmbedded,
            )
    }
}
