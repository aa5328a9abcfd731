/*
 * Protocol version bounds; isSupported accepts only versions from minSupportedVersion through
 * version inclusive, so currently just 1.
 */
package xin.dwy520ryj.bagdesign.bridge

/**
 * 协议版本管理。
 *
 * 支持的版本范围：[minSupportedVersion, version]。
 */
object BridgeProtocol {
    const val version = 1
    const val minSupportedVersion = 1

    /** 检查给定版本号是否在当前支持范围内。 */
    fun isSupported(version: Int): Boolean =
        version >= minSupportedVersion && version <= this.version
}
