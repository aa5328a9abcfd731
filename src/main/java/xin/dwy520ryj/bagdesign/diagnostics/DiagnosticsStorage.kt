/*
 * Points to a Diagnostics folder under the app's private files directory; building the File object
 * does not create the folder.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import android.content.Context
import java.io.File

object DiagnosticsStorage {

    fun directory(context: Context): File = File(context.filesDir, "Diagnostics")
}
