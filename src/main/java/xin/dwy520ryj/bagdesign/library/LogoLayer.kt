package xin.dwy520ryj.bagdesign.library

import kotlinx.serialization.Serializable

/**
 * logo 的一个组件（layer）；[fill] 为该组件的主色，[stroke] 为可选描边色。
 *
 * kind = "shape"：使用 [shape]，[center] 为中心，[size] 为尺寸，
 *   [rotation] 为旋转，[strokeWidth] 为描边宽度。
 * kind = "text"：[text] 为文字内容，[font] 为字体族名，
 *   [bold] 控制粗体。其余字段含义同上。
 */
@Serializable
data class LogoLayer(
    val id: String,
    val kind: String,
    val shape: String? = null,
    val text: String? = null,
    val font: String? = null,
    val bold: Boolean? = null,
    val fill: String,
    val stroke: String? = null,
    val strokeWidth: Double? = null,
    val center: List<Double>,
    val size: List<Double>,
    val rotation: Double,
    val opacity: Double? = null,
)
