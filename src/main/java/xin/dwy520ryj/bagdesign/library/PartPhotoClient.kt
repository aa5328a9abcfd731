/*
 * Sends a part photo through the background task pipeline and decodes the answer. interpretPart
 * builds a JSON parameter object holding the Base64 JPEG, the part and an optional note. It runs
 * that object through TaskCenter as a PART_PHOTO task, using a JobsAPIClient built from the stored
 * environment and identity. It then turns task errors and undecodable results into
 * DesignIntentFailure.
 */
package xin.dwy520ryj.bagdesign.library

import android.util.Base64

import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskError
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.JobsAPIClient
import xin.dwy520ryj.bagdesign.tasks.TaskCenter

/** 零件照片识别。 */
class PartPhotoClient(environment: AppEnvironment, identity: InstallIdentityProvider) {

    private val environment = environment
    private val identity = identity

    /** 零件照片识别：经 TaskCenter 以 PART_PHOTO 任务上传 JPEG，解出 PartPhotoResponse。 */
    suspend fun interpretPart(jpeg: ByteArray, part: String, note: String?,
        idempotencyKey: String): PartPhotoResponse {
        // NO_WRAP keeps the Base64 text on one line with no embedded newlines.
        val params = mutableMapOf<String, JSONValue>(
            "image" to JSONValue.Str(Base64.encodeToString(jpeg, Base64.NO_WRAP)),
            "mimeType" to JSONValue.Str("image/jpeg"),
            "part" to JSONValue.Str(part)
        )
        // A null or empty note is left out, and a longer note is cut to 200 characters.
        if (!note.isNullOrEmpty()) params["note"] = JSONValue.Str(note.take(200))
        // 任务标题取官方零件目录里的标题，找不到时用零件名
        val displayName = PartLibrary.shared.official.firstOrNull { it.part == part }?.title
            ?: part
        return try {
            // The caller's idempotencyKey is passed through unchanged.
            val result = TaskCenter.shared.run(BackgroundTaskKind.PART_PHOTO, JSONValue.Obj(params),
                idempotencyKey, displayName, listOf(jpeg), via = JobsAPIClient(environment, identity))
            try {
                // The task result is encoded back to a JSON string and then decoded as
                // PartPhotoResponse; any decoding failure becomes a Schema failure.
                BridgeCoding.json.decodeFromString(PartPhotoResponse.serializer(), result.encodeToString())
            } catch (cause: Throwable) {
                throw DesignIntentFailure.Schema("未识别")
            }
        } catch (error: BackgroundTaskError) {
            // Task errors are rethrown as the DesignIntentFailure they map to.
            throw error.designIntentFailure
        }
    }
}
