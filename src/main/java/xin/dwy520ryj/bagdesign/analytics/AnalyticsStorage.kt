/*
 * Resolves the analytics directory under the app's private files directory.
 */
package xin.dwy520ryj.bagdesign.analytics

import android.content.Context
import java.io.File

/**
 * 统计目录存储：`files/Analytics`。
 *  - `Analytics/outbox/`           待发送队列
 */
object AnalyticsStorage {
    fun directory(context: Context): File = File(context.filesDir, "Analytics")
}
