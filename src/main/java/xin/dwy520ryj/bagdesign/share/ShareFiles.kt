/*
 * Shares one or more files through the system chooser using FileProvider content URIs. shareFile
 * wraps a single file in a list.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** 分享文件：经 FileProvider 生成 content:// Uri，走系统分享面板。 */
fun shareFile(context: Context, file: File, mime: String, chooserTitle: String) =
    shareFiles(context, listOf(file), mime, chooserTitle)

/** 分享一组文件。 */
fun shareFiles(context: Context, files: List<File>, mime: String, chooserTitle: String) {
    if (files.isEmpty()) return
    // getUriForFile fails unless this authority matches a declared FileProvider.
    val authority = "${context.packageName}.fileprovider"
    val uris = files.map { FileProvider.getUriForFile(context, authority, it) }
    // One URI uses ACTION_SEND; several use ACTION_SEND_MULTIPLE with a list.
    val intent = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uris.first())
        }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mime
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
    }.apply {
        // Without this flag, receiving apps cannot read the content URIs.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(
        Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
