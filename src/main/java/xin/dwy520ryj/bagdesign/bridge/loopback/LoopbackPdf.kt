package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A plain vector PDF for the loopback pattern export: A4 pages of lines,
 * rectangles and text in points, origin at the top left as on a Canvas. Text
 * uses the predefined Chinese font STSong-Light, so no font is embedded.
 */
internal class LoopbackPdf {
    private val pages = mutableListOf<StringBuilder>()
    private val page: StringBuilder get() = pages.last()

    val pageCount: Int get() = pages.size

    /** Starts a new page; every drawing call goes to the newest page. */
    fun startPage() {
        // Flips the y axis once, so the calls below take top-left coordinates.
        pages.add(StringBuilder("1 0 0 -1 0 $height cm 0.75 w\n"))
    }

    fun save() { page.append("q\n") }
    fun restore() { page.append("Q\n") }
    fun translate(dx: Float, dy: Float) { page.append("1 0 0 1 ${n(dx)} ${n(dy)} cm\n") }
    fun clip(x: Float, y: Float, w: Float, h: Float) { page.append("${n(x)} ${n(y)} ${n(w)} ${n(h)} re W n\n") }

    fun rect(x: Float, y: Float, w: Float, h: Float, dashed: Boolean = false) {
        page.append(if (dashed) "q [4 3] 0 d 0.5 G " else "").append("${n(x)} ${n(y)} ${n(w)} ${n(h)} re S")
            .append(if (dashed) " Q\n" else "\n")
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
        page.append("${n(x1)} ${n(y1)} m ${n(x2)} ${n(y2)} l S\n")
    }

    /** Text with its baseline at y. */
    fun text(x: Float, y: Float, size: Float, value: String) {
        // UniGB-UCS2-H takes big-endian UTF-16 code units.
        val hex = value.map { "%04X".format(it.code) }.joinToString("")
        page.append("BT /F1 ${n(size)} Tf 1 0 0 -1 ${n(x)} ${n(y)} Tm <$hex> Tj ET\n")
    }

    fun writeTo(file: File) {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) {
            offsets.add(out.size())
            out.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        out.write("%PDF-1.4\n".toByteArray(Charsets.ISO_8859_1))
        // Objects 1-5 are the catalog, the page tree and the font; each page then takes two.
        val kids = pages.indices.joinToString(" ") { "${6 + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>")
        obj("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light " +
            "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 5 0 R /DW 1000 /W [1 95 500] >>")
        obj("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] " +
            "/ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>")
        for ((index, content) in pages.withIndex()) {
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${7 + 2 * index} 0 R >>")
            val bytes = content.toString().toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${bytes.size} >>\nstream\n${String(bytes, Charsets.ISO_8859_1)}endstream")
        }
        val xref = out.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append("%010d 00000 n \n".format(it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(table.toString().toByteArray(Charsets.ISO_8859_1))
        file.parentFile?.mkdirs()
        file.writeBytes(out.toByteArray())
    }

    private fun n(value: Float): String = "%.2f".format(java.util.Locale.US, value)

    companion object {
        const val width = 595
        const val height = 842
    }
}
