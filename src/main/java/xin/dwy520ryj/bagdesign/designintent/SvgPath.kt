/*
 * Converts an SVG path string using absolute M, L, H, V, C and Z commands into an Android Path, or
 * returns null if it cannot parse it. The string is split into tokens first, then read with a
 * shared cursor while the code tracks the current point and the last command.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Path
import android.graphics.PointF

/** 极小 SVG path 解析器：仅支持 M, L, C, H, V, Z（绝对坐标） */
object SvgPath {
    fun toPath(string: String): Path? {
        val p = Path()
        val tokens = mutableListOf<String>()
        var buf = StringBuilder()
        // Letters become their own tokens and also end a number, while spaces and commas only end
        // one, so "M10,20L30 40" gives M, 10, 20, L, 30, 40.
        for (c in string) {
            if (c.isLetter()) {
                if (buf.isNotEmpty()) { tokens.add(buf.toString()); buf = StringBuilder() }
                tokens.add(c.toString())
            } else if (c == ' ' || c == ',') {
                if (buf.isNotEmpty()) { tokens.add(buf.toString()); buf = StringBuilder() }
            } else {
                buf.append(c)
            }
        }
        if (buf.isNotEmpty()) tokens.add(buf.toString())

        var i = 0
        fun next(): Float? {
            if (i >= tokens.size) return null
            // A non-numeric or missing operand returns null without moving the cursor, so toPath
            // returns null.
            val v = tokens[i].toFloatOrNull() ?: return null
            i++
            return v
        }
        // The current point keeps the unchanged coordinate for H and V.
        var cur = PointF(0f, 0f)
        var cmd = ""
        while (i < tokens.size) {
            val tk = tokens[i]
            // A bare number reuses the previous command. A number with no earlier command, or any
            // lowercase letter, reaches the else branch and returns null.
            if (tk.first().isLetter()) { cmd = tk; i++; if (cmd == "Z") { p.close(); continue } }
            // After M, cmd switches to L, so extra coordinate pairs draw lines.
            when (cmd) {
                "M" -> { val x = next() ?: return null; val y = next() ?: return null; cur = PointF(x, y); p.moveTo(cur.x, cur.y); cmd = "L" }
                "L" -> { val x = next() ?: return null; val y = next() ?: return null; cur = PointF(x, y); p.lineTo(cur.x, cur.y) }
                "H" -> { val x = next() ?: return null; cur = PointF(x, cur.y); p.lineTo(cur.x, cur.y) }
                "V" -> { val y = next() ?: return null; cur = PointF(cur.x, y); p.lineTo(cur.x, cur.y) }
                "C" -> {
                    val x1 = next() ?: return null; val y1 = next() ?: return null
                    val x2 = next() ?: return null; val y2 = next() ?: return null
                    val x3 = next() ?: return null; val y3 = next() ?: return null
                    cur = PointF(x3, y3); p.cubicTo(x1, y1, x2, y2, cur.x, cur.y)
                }
                else -> return null
            }
        }
        // An empty string gives an empty Path.
        return p
    }
}
