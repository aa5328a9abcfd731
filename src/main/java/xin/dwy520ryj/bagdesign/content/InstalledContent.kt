package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

// 已安装内容记录（digest、版本、资源路径）。
@Serializable
data class InstalledContent(
    val contentId: String,
    val type: String,
    val version: String,
    val title: String,
    val category: String,
    val digest: String,
    val installedAt: String,
    /** 资源名 → 路径 */
    val assets: Map<String, String>,
    /** 是否为最新版本 */
    var latest: Boolean,
)
