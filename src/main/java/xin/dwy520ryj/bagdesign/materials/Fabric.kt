package xin.dwy520ryj.bagdesign.materials

import kotlinx.serialization.Serializable

/**
 * 布料库里的一块布料。
 * id 是图案字节的 SHA-256。
 */
@Serializable
data class Fabric(
    val id: String,
    val name: String,
    val averageHex: String,
    /** 一个拼图图案的边长（毫米） */
    val repeatMm: Double,
    val createdAt: String,
)
