/*
 * Turns a part name and a bag outline into stroke geometry plus an entrance style for drawing that
 * part. make picks a fixed recipe per name and places its paths relative to the outline's
 * attachment points and face rectangle, with a few absolute coordinates mixed in. Curves come from
 * the arc helper, direct Path calls, or SVG strings built from computed numbers. Unknown names
 * give null, so callers decide whether to skip them.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

/** 部件笔迹:每笔 = 骨架 [paths] + 画法 [arrival]。 */
class PartStroke private constructor(
    val paths: List<Path>,
    val arrival: Arrival,
    val width: Float = 3f,
    val filled: Boolean = false,
    val dashed: Boolean = false,
    val pivot: PointF,          // 缩放/摇摆的锚点(通常是附着根部)
    val dots: List<PointF> = emptyList()
) {
    /** 部件登场方式。 */
    enum class Arrival { DRAW, GROW, SWING, FOLD, SLIDE, STAMP, ZIP, CINCH, EXTEND }

    companion object {
        /** 把部件名翻译成一笔;未知部件返回 null。 */
        fun make(part: String, on: BagOutline): PartStroke? {
            // l and r are the two attachment points and f the face rectangle; each recipe below
            // uses at least one of them.
            val l = on.left; val r = on.right; val f = on.face
            val mid = (l.x + r.x) / 2f
            // For single-handle the lift is the least of 62, 42% of the attachment span and l.y
            // minus 8; with l=(40,60) and r=(160,60) that is min(62, 50.4, 52) = 50.4.
            return when (part) {
                "waist-strap" -> {
                    // Averaging both heights keeps the strap level even when the attachment points
                    // differ in y; the halves run out to x 6 and x 194, and the dot sits 18 past
                    // the right point.
                    val y = (l.y + r.y) / 2f
                    PartStroke(
                        listOf(svg("M${l.x} ${y}H6"), svg("M${r.x} ${y}H194")),
                        Arrival.EXTEND, width = 7f, pivot = PointF(100f, y),
                        dots = listOf(PointF(r.x + 18f, y))
                    )
                }
                "shoulder-strap" -> PartStroke(
                    listOf(arc(l, r, lift = l.y - 2f)),
                    Arrival.GROW, width = 2.2f, pivot = PointF(mid, 14f),
                    dots = listOf(l, r)
                )
                "single-handle" -> PartStroke(
                    listOf(arc(l, r, lift = minOf(62f, minOf((r.x - l.x) * 0.42f, l.y - 8f)))),
                    Arrival.SWING, width = 5f, pivot = PointF(mid, l.y)
                )
                "top-handles" -> PartStroke(
                    listOf(
                        arc(PointF(mid - (r.x - l.x) * 0.24f + 8f, l.y - 3f),
                            PointF(mid + (r.x - l.x) * 0.24f + 8f, l.y - 3f), lift = 52f),
                        arc(PointF(mid - (r.x - l.x) * 0.24f, l.y),
                            PointF(mid + (r.x - l.x) * 0.24f, l.y), lift = 56f)
                    ),
                    Arrival.DRAW, width = 3.4f, pivot = PointF(mid, l.y - 40f)
                )
                "wrist-strap" -> PartStroke(
                    listOf(Path().apply {
                        moveTo(r.x, r.y)
                        // The strap hangs from the right attachment point as one loop bulging
                        // about 40 units right and ending 54 lower, 8 right of its start.
                        cubicTo(r.x + 34f, r.y + 4f, r.x + 40f, r.y + 52f, r.x + 8f, r.y + 54f)
                    }),
                    Arrival.SWING, width = 3.2f, pivot = r
                )
                "logo" -> {
                    // The badge is 18 by 12 with radius-3 corners, centred 30% of the way down the
                    // face.
                    val c = PointF(f.centerX(), f.top + f.height() * 0.30f)
                    PartStroke(
                        listOf(Path().apply {
                            addRoundRect(RectF(c.x - 9f, c.y - 6f, c.x + 9f, c.y + 6f),
                                3f, 3f, Path.Direction.CW)
                        }),
                        Arrival.STAMP, width = 2f, filled = true, pivot = c
                    )
                }
                "flap" -> PartStroke(
                    listOf(svg(
                        "M${f.left - 4f} ${f.top - 6f}V${f.top + f.height() * 0.58f - 16f}" +
                            "C${f.left - 4f} ${f.top + f.height() * 0.58f + 4f} " +
                            "${f.right + 4f} ${f.top + f.height() * 0.58f + 4f} " +
                            "${f.right + 4f} ${f.top + f.height() * 0.58f - 16f}" +
                            "V${f.top - 6f}Z"
                    )),
                    Arrival.FOLD, width = 2.4f, filled = true,
                    pivot = PointF(f.centerX(), f.top - 6f),
                    dots = listOf(PointF(f.centerX(), f.top + f.height() * 0.58f - 2f))
                )
                "front-pocket" -> {
                    // The pocket spans 14% to 86% of the face width and sits between 46% and 6% of
                    // the height above the bottom; a face 80 tall with bottom 140 gives y 103.2 to
                    // 135.2.
                    val rr = RectF(
                        f.left + f.width() * 0.14f, f.bottom - f.height() * 0.46f,
                        f.left + f.width() * 0.14f + f.width() * 0.72f,
                        f.bottom - f.height() * 0.46f + f.height() * 0.40f
                    )
                    PartStroke(
                        listOf(
                            Path().apply {
                                addRoundRect(rr, 6f, 6f, Path.Direction.CW)
                            },
                            Path().apply {
                                // The second path is the pocket's top seam, inset 6 from the top
                                // and sides to match the corner radius.
                                moveTo(rr.left + 6f, rr.top + 6f)
                                lineTo(rr.right - 6f, rr.top + 6f)
                            }
                        ),
                        Arrival.SLIDE, width = 2.2f, filled = true,
                        pivot = PointF(rr.centerX(), rr.centerY())
                    )
                }
                "drawstring" -> PartStroke(
                    listOf(
                        svg(on.rim),
                        Path().apply {
                            // Two moveTo calls make one path with two separate cords either side
                            // of mid; the right cord ends 4 lower, and each dot sits 2 below its
                            // cord's end.
                            moveTo(mid - 4f, l.y + 4f)
                            cubicTo(mid - 10f, l.y + 16f, mid - 20f, l.y + 28f, mid - 16f, l.y + 44f)
                            moveTo(mid + 4f, l.y + 4f)
                            cubicTo(mid + 10f, l.y + 18f, mid + 18f, l.y + 30f, mid + 14f, l.y + 48f)
                        }
                    ),
                    Arrival.CINCH, width = 2.4f, dashed = true, pivot = PointF(mid, l.y),
                    dots = listOf(PointF(mid - 16f, l.y + 46f), PointF(mid + 14f, l.y + 50f))
                )
                "backpack-straps" -> PartStroke(
                    listOf(
                        svg("M74 ${f.top - 50f}C40 ${f.top - 50f + 30f} 44 150 68 180"),
                        svg("M126 ${f.top - 50f}C160 ${f.top - 50f + 30f} 156 150 132 180"),
                        arc(PointF(l.x, l.y + 2f), PointF(r.x, r.y + 2f), lift = 22f)
                    ),
                    Arrival.DRAW, width = 4.5f, pivot = PointF(100f, f.top - 50f)
                )
                "top-zipper" -> PartStroke(
                    listOf(svg(on.rim)),
                    Arrival.ZIP, width = 4f, dashed = true, pivot = l
                )
                else -> null
            }
        }

        /**
         * Both control points sit lift units toward smaller y from their endpoints, so level
         * endpoints peak 0.75 * lift away; lift 56 gives a 42-unit rise.
         */
        private fun arc(a: PointF, b: PointF, lift: Float): Path = Path().apply {
            moveTo(a.x, a.y)
            cubicTo(a.x, a.y - lift, b.x, b.y - lift, b.x, b.y)
        }

        /**
         * A string SvgPath cannot convert yields an empty Path, so the part still exists but draws
         * nothing.
         */
        private fun svg(s: String): Path = SvgPath.toPath(s) ?: Path()
    }
}
