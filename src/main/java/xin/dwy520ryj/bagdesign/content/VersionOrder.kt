/*
 * Decides whether one dot-separated version string comes before another, comparing segment by
 * segment.
 */
package xin.dwy520ryj.bagdesign.content

/** 官方内容版本号的先后：按点分段逐段比较，数字段按数值，缺的段当 0（"1.2" 等于 "1.2.0"）。 */
object VersionOrder {
    fun less(a: String, b: String): Boolean {
        val left = a.split('.')
        val right = b.split('.')
        for (i in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrElse(i) { "0" }
            val y = right.getOrElse(i) { "0" }
            // Segments are compared as numbers only when both parse as Long; otherwise they are
            // compared as strings. For example, "1.10" and "1.9": 10 > 9, so less returns false.
            val order = compareValues(x.toLongOrNull(), y.toLongOrNull()).takeIf { x.toLongOrNull() != null && y.toLongOrNull() != null }
                ?: x.compareTo(y)
            if (order != 0) return order < 0
        }
        // Returns false when every segment is equal, so a version is never less than itself.
        return false
    }
}
