package xin.dwy520ryj.bagdesign.designintent

/**
 * Converts a logo hex string ("RRGGBB"/"#RRGGBB") to an opaque ARGB color.
 * Returns null on null/malformed input. Alpha is forced to 0xFF.
 */
object LogoHex {
    fun argb(hex: String?): Int? {
        if (hex == null) return null
        val clean = if (hex.startsWith("#")) hex.substring(1) else hex
        if (clean.length != 6 && clean.length != 8) return null
        if (!clean.all { it in "0123456789abcdefABCDEF" }) return null
        val v = clean.toLongOrNull(16) ?: return null
        // Any alpha digits in the input are overwritten; the mask keeps only the low 32 bits.
        return ((v or 0xFF000000L) and 0xFFFFFFFFL).toInt()
    }
}
