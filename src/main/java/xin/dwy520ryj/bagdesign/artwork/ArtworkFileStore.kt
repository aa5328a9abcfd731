package xin.dwy520ryj.bagdesign.artwork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * Persists original uploads + generated PNG artwork under a storage root. Jobs carry a *relative* `uri`
 * resolved against that root.
 *
 * Raster assets are transcoded to PNG via [BitmapFactory]; vector assets are re-rasterized from the SVG text via
 * [SvgRasterizer] before being stored.
 */
class ArtworkFileStore(private val root: File) {
    constructor(context: Context) : this(context.filesDir)

    /**
     * Stage an upload: persist the original bytes + a PNG artwork file per job. Returns the uris of jobs that could
     * not be rendered (empty on success). [context] is used to rasterize SVG; raster uploads don't need it.
     */
    suspend fun stage(upload: ArtworkUpload, staged: ArtworkPanelState.Staged, context: Context? = null): List<String> {
        // 1. The original bytes.
        val origFile = File(root, upload.originalUri(staged.artworkKey))
        origFile.parentFile?.mkdirs()
        // The original is written only once per key; an existing file is kept, so re-staging the
        // same key does not rewrite it.
        if (!origFile.exists()) origFile.writeBytes(upload.data)

        // 2. A PNG artwork file per job, at each job's pixel size.
        val failures = mutableListOf<String>()
        // One failing job does not stop the rest; its uri is collected and returned.
        for (job in staged.jobs) {
            val dest = File(root, job.uri)
            dest.parentFile?.mkdirs()
            val png = renderPNG(upload, job, context)
            // On failure nothing is written, so any earlier file at dest stays as it was.
            if (png == null) {
                failures += job.uri
            } else {
                dest.writeBytes(png)
            }
        }
        return failures
    }

    /**
     * Pack one job into PNG bytes at its pixel size. Raster → [BitmapFactory] decode + scale.
     * SVG → re-rasterize the SVG text via [SvgRasterizer].
     */
    private suspend fun renderPNG(upload: ArtworkUpload, job: ArtworkPanelState.StagedJob, context: Context?): ByteArray? {
        // Needs exactly two positive sizes; anything else counts as a failure.
        if (job.pixelSize.size != 2) return null
        if (job.pixelSize[0] <= 0.0 || job.pixelSize[1] <= 0.0) return null
        // Rounded to whole pixels, e.g. 799.6 × 600.2 becomes 800 × 600.
        val w = job.pixelSize[0].roundToInt()
        val h = job.pixelSize[1].roundToInt()

        // Vector jobs need both the SVG text and a context; without either the job fails.
        if (job.fromVector) {
            val svg = upload.svgText ?: return null
            val ctx = context ?: return null
            return SvgRasterizer.png(ctx, svg, w, h)
        }

        val decoded = BitmapFactory.decodeByteArray(upload.data, 0, upload.data.size) ?: return null
        val scaled = Bitmap.createScaledBitmap(decoded, w, h, /* filter = */ true)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        return if (scaled.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray() else null
    }
}
