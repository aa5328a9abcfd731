/*
 * Computes a SHA-256 digest and renders it as lowercase hex, two characters per byte.
 */
package xin.dwy520ryj.bagdesign.content

import java.security.MessageDigest

object ContentDigest {
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString(separator = "") { byte: Byte -> "%02x".format(byte) }
}
