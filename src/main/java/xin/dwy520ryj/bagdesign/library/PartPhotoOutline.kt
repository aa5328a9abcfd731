/*
 * Turns a photo of a part into a closed polygon in normalized part-local coordinates. extract
 * builds a foreground mask from a downscaled copy of the photo. It follows the mask's outer
 * boundary with a Moore trace, or falls back to stitching per-row extents. It then thins the ring
 * with a Ramer-Douglas-Peucker pass and drops near-duplicate points. The result is centered on its
 * bounding box, scaled to unit width and height, and checked by PartVariant.validateOutline; each
 * empty or degenerate stage ends in Failure.
 */
package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import xin.dwy520ryj.bagdesign.assembly.PartLibraryFailure
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 零件照片上的主体 -> 单一简单多边形 -> 归一零件局部坐标。
 *
 * 用四周一圈边界像素的平均亮度作背景，亮度偏离超过阈值即为前景，得到掩膜；
 * Moore 边界追踪取外轮廓（不行就逐行区间兜底），Ramer-Douglas-Peucker 约束顶点数。
 * 失败就抛 Failure，UI 可降级到手动调控制点。
 */
object PartPhotoOutline {

    /**
     * Thrown by every step here that cannot produce a usable outline; the message asks the user to
     * adjust control points by hand.
     */
    class Failure : Exception("没能从照片提取轮廓，可以手动调整控制点")

    /** 归一零件局部坐标（Y 向上）。 */
    data class Extracted(val points: List<List<Double>>, val aspect: Double)

    /** 零件照片 -> 轮廓多边形；不行就抛 Failure。 */
    @Throws(PartLibraryFailure::class, Failure::class)
    fun extract(image: Bitmap): Extracted {
        val mask = luminanceMask(image) ?: throw Failure()
        /**
         * The Moore contour is preferred, but the row-span outline replaces it when it is missing
         * or spans no more than four original-image pixels in either direction. Points are image
         * fractions in 0..1 with Y up.
         */
        val contour = contourPoints(mask)?.takeIf { spans(it, image) } ?: trace(mask) ?: throw Failure()
        if (contour.isEmpty()) throw Failure()

        // 包围盒
        val minX = contour.minOf { it.x }
        val maxX = contour.maxOf { it.x }
        val minY = contour.minOf { it.y }
        val maxY = contour.maxOf { it.y }
        val w = maxX - minX
        val h = maxY - minY
        /**
         * The limits are measured against the original bitmap, not the 256-wide mask, so a
         * 1000-pixel-wide photo needs an outline wider than 0.004.
         */
        if (w <= 4.0 / image.width || h <= 4.0 / image.height) throw Failure()

        // RDP 逐步放大 epsilon，直到顶点数不超过上限
        var epsilon = max(w, h) * 0.004
        /**
         * The first pass uses half the starting epsilon, and each retry multiplies by 1.6. For a
         * full-frame outline the tolerances run 0.002, 0.004, 0.0064, 0.01024 and so on, until 48
         * or fewer vertices remain or epsilon reaches 0.5.
         */
        var simplified = simplify(contour, max(w, h) * 0.002)
        while (simplified.size > 48 && epsilon < 0.5) {
            epsilon *= 1.6
            simplified = simplify(contour, epsilon)
        }
        // 去掉重复点和闭合缝处的近重复
        val deduped = dedupe(simplified)
        /**
         * The loop can stop at the epsilon cap while still above 48, and dedupe can shrink the
         * list, so both bounds are checked again.
         */
        if (deduped.size < 3 || deduped.size > 48) throw Failure()

        // 归一到零件局部坐标：包围盒中心为原点，宽高各缩放到 1
        val cx = (minX + maxX) / 2
        val cy = (minY + maxY) / 2
        /**
         * Each coordinate lands in -0.5..0.5; dividing x and y by different spans discards the
         * true proportion, which aspect keeps.
         */
        val points = deduped.map { listOf((it.x - cx) / w, (it.y - cy) / h) }

        // 用 PartVariant 的合法性复检
        PartVariant.validateOutline(points)
        /**
         * aspect converts the fractional box back to pixels: w 0.5 and h 0.25 on a 1000 by 500
         * image give 500 / 125 = 4.
         */
        return Extracted(points, aspect = (w * image.width) / (h * image.height))
    }

    private fun spans(contour: List<P>, image: Bitmap): Boolean =
        contour.maxOf { it.x } - contour.minOf { it.x } > 4.0 / image.width &&
            contour.maxOf { it.y } - contour.minOf { it.y } > 4.0 / image.height

    // ---- 掩膜 ----

    class Mask(val pixels: BooleanArray, val width: Int, val height: Int)

    /** 小图求掩膜：背景取整圈边界像素的平均亮度，偏离超过阈值就是前景。 */
    private fun luminanceMask(image: Bitmap): Mask? {
        /**
         * Width is always 256 and height follows the photo's ratio with a floor of 1, so a 1000 by
         * 500 image becomes 256 by 128.
         */
        val maxSide = 256
        val nw = maxSide
        val nh = maxOf(1, (image.height.toDouble() / image.width * maxSide).roundToInt())
        val small = Bitmap.createScaledBitmap(image, nw, nh, true)
        val pixels = IntArray(nw * nh)
        small.getPixels(pixels, 0, nw, 0, 0, nw, nh)

        fun luma(index: Int): Double {
            val c = pixels[index]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            return (0.299 * r + 0.587 * g + 0.114 * b) / 255
        }

        // 背景取四周一圈的平均亮度
        var bgSum = 0.0
        var bgCount = 0
        for (x in 0 until nw) {
            // Top and bottom rows are summed in full and the next loop adds only the end pixels of
            // the rows between, so each corner counts once. When nh is 1 the single row is counted
            // twice.
            bgSum += luma(x) + luma(x + (nh - 1) * nw); bgCount += 2
        }
        for (y in 1 until nh - 1) {
            bgSum += luma(y * nw) + luma(y * nw + nw - 1); bgCount += 2
        }
        val background = bgSum / bgCount
        val threshold = 0.18

        val mask = BooleanArray(nw * nh)
        var any = false
        for (i in pixels.indices) {
            // Deviation in either direction counts, so both darker and lighter objects on a plain
            // backdrop become foreground.
            if (kotlin.math.abs(luma(i) - background) > threshold) {
                mask[i] = true
                any = true
            }
        }
        return if (any) Mask(mask, nw, nh) else null
    }

    // ---- 轮廓 ----

    private data class P(val x: Double, val y: Double)

    /** 8-连通外边界 Moore 追踪，点用 0..1 图像比例坐标，Y 翻成向上。 */
    private fun contourPoints(mask: Mask): List<P>? {
        // 最顶最左的前景像素当起点
        var startIndex = -1
        /**
         * Scanning from the top-left means the start pixel has no foreground above it or to its
         * left, which the initial backtrack of 0 relies on.
         */
        outer@ for (y in 0 until mask.height) {
            for (x in 0 until mask.width) {
                if (mask.pixels[y * mask.width + x]) {
                    startIndex = y * mask.width + x; break@outer
                }
            }
        }
        if (startIndex < 0) return null
        // 8 邻域顺时针方向（像素坐标系，y 向下）
        val dx = intArrayOf(-1, -1, 0, 1, 1, 1, 0, -1)
        val dy = intArrayOf(0, -1, -1, -1, 0, 1, 1, 1)

        fun filled(x: Int, y: Int): Boolean =
            x in 0 until mask.width && y in 0 until mask.height &&
                mask.pixels[y * mask.width + x]

        val result = ArrayList<Pair<Int, Int>>()
        var x = startIndex % mask.width
        var y = startIndex / mask.width
        var backtrack = 0     // 起点左侧已知为背景，沿顺时针序找第一个前景邻
        val maxSteps = mask.width * mask.height * 8
        var steps = 0
        do {
            result.add(x to y)
            var moved = false
            for (k in 0 until 8) {
                // After a move in direction dir, the next search begins at dir + 6, two places
                // back; a move east (4) makes the next search start north (2).
                val dir = (backtrack + k) % 8
                val nx = x + dx[dir]
                val ny = y + dy[dir]
                if (filled(nx, ny)) {
                    // 下一轮从移动方向往回两位开始找
                    backtrack = (dir + 6) % 8
                    x = nx; y = ny; moved = true; break
                }
            }
            // An isolated pixel has no filled neighbor, so the walk ends with one point and is
            // rejected below.
            if (!moved) break
            steps++
        } while ((x != startIndex % mask.width || y != startIndex / mask.width) && steps < maxSteps)

        /**
         * The start pixel is not appended again on return, so the ring is closed implicitly.
         */
        if (result.size < 4) return null
        // y 翻转；像素坐标映射到比例坐标
        return result.map { (px, py) ->
            P(px.toDouble() / mask.width, 1.0 - py.toDouble() / mask.height)
        }
    }

    /** 兜底：逐行取前景区间拼出外轮廓。 */
    private fun trace(mask: Mask): List<P>? {
        // Despite their names, these arrays hold the leftmost and rightmost foreground column of
        // each row, or -1 for empty rows.
        val top = IntArray(mask.height) { -1 }      // 每行最左前景
        val bottom = IntArray(mask.height) { -1 }   // 每行最右前景
        var anyRow = false
        for (y in 0 until mask.height) {
            var lo = mask.width
            var hi = -1
            for (x in 0 until mask.width) {
                if (mask.pixels[y * mask.width + x]) {
                    if (x < lo) lo = x
                    if (x > hi) hi = x
                }
            }
            if (hi >= lo) {
                top[y] = lo; bottom[y] = hi; anyRow = true
            }
        }
        if (!anyRow) return null
        val points = ArrayList<P>()
        // 左缘自上而下、右缘自下而上 = 一条闭合轮廓
        for (y in 0 until mask.height) {
            // Going down, each row contributes the lower-left corner of its leftmost pixel. Coming
            // back up, it contributes the upper-right corner of its rightmost pixel, so the
            // outline encloses whole pixels.
            if (top[y] >= 0) points.add(P(top[y].toDouble() / mask.width,
                1.0 - (y + 1).toDouble() / mask.height))
        }
        for (y in mask.height - 1 downTo 0) {
            if (bottom[y] >= 0) points.add(P((bottom[y] + 1).toDouble() / mask.width,
                1.0 - y.toDouble() / mask.height))
        }
        // Each foreground row adds two points, so at least three such rows are required.
        return points.takeIf { it.size >= 6 }
    }

    // ---- 清洗 ----

    private fun dedupe(points: List<P>): List<P> {
        val out = ArrayList<P>()
        for (p in points) {
            val last = out.lastOrNull()
            // Consecutive points closer than 1e-4 in Manhattan distance collapse into the earlier
            // one.
            if (last != null && kotlin.math.abs(last.x - p.x) +
                kotlin.math.abs(last.y - p.y) < 1e-4
            ) continue
            out.add(p)
        }
        // Trailing points that coincide with the first are removed, so the closing seam does not
        // become a zero-length edge.
        while (out.size > 1 && (kotlin.math.abs(out.first().x - out.last().x) +
                kotlin.math.abs(out.first().y - out.last().y)) < 1e-4
        ) out.removeAt(out.size - 1)
        return out
    }

    // ---- RDP ----

    private fun simplify(points: List<P>, epsilon: Double): List<P> {
        if (points.size <= 3) return points
        val keep = BooleanArray(points.size) { true }
        // 首尾用最远一对
        var a = 0; var b = 0; var best = -1.0
        // The farthest pair, found in quadratic time, becomes the two anchors. Both are always
        // kept, because the two arcs between them partition the ring.
        for (i in points.indices) for (j in i + 1 until points.size) {
            val d = (points[i].x - points[j].x).pow(2) +
                (points[i].y - points[j].y).pow(2)
            if (d > best) {
                best = d; a = i; b = j
            }
        }
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(a to b)
        stack.addLast(b to a)
        val processed = HashSet<Int>()
        while (stack.isNotEmpty()) {
            val (p1, p2) = stack.removeLast()
            // Each pair is a directed cyclic arc, and the key stops an arc from being processed
            // twice.
            val key = p1 * points.size + p2
            if (!processed.add(key)) continue
            var far = -1
            var farDist = -1.0
            // The scan wraps modulo size, so the arc from b to a covers the points after b and
            // those before a.
            var i = (p1 + 1) % points.size
            while (i != p2) {
                val d = perpendicular(points[i], points[p1], points[p2])
                if (d > farDist) {
                    farDist = d; far = i
                }
                i = (i + 1) % points.size
            }
            // A point farther than epsilon splits the arc and survives; otherwise every point
            // strictly inside the arc is dropped and the endpoints are untouched.
            if (farDist > epsilon && far >= 0) {
                stack.addLast(p1 to far)
                stack.addLast(far to p2)
            } else {
                var k = (p1 + 1) % points.size
                while (k != p2) {
                    keep[k] = false
                    k = (k + 1) % points.size
                }
            }
        }
        return points.filterIndexed { idx, _ -> keep[idx] }
    }

    private fun perpendicular(p: P, a: P, b: P): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = kotlin.math.sqrt(dx * dx + dy * dy)
        // When a and b coincide there is no line, so the Manhattan distance to a is used instead.
        if (len <= 0) return kotlin.math.abs(p.x - a.x) + kotlin.math.abs(p.y - a.y)
        // Cross-product form of point-to-line distance: twice the triangle area divided by the
        // base, measured to the infinite line through a and b, not the segment.
        return kotlin.math.abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len
    }
}
