/*
 * Turns a cropped photo of a printed fabric into a square tile of its motifs that repeats without
 * visible seams. tile crops the bitmap through Pixels.of and passes it to analyse. analyse
 * estimates the ground colour, evens out uneven lighting, finds ink blobs with close and
 * components, measures how far apart they sit and reduces their colours to a small palette.
 * compose then takes the resulting Analysis, cuts each chosen blob out with cutOut and stamps the
 * cut-outs at blue-noise positions so that opposite edges match. A fixed seed in SeededRandom
 * makes the same input always produce the same tile.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 把用户拍的一张印花照片，抽成一块可**无缝拼接**的平铺单元。
 */
object PhotoPrint {

    /**
     * Result of tile. image is a square bitmap that repeats every repeatMm millimetres on the
     * fabric. ground is the white-balanced ground colour with channels in 0..255. motifs counts
     * the blobs cut out as stamps, which is at most 6.
     */
    class Tile(
        val image: Bitmap,
        val repeatMm: Double,
        val ground: Triple<Double, Double, Double>,
        val motifs: Int,
    )

    /**
     * [cropWidthMm] 是裁剪区域在布面上的实际宽度（毫米），[crop] 为相对原图的 x、y、宽、高。
     * 返回 null 表示这张照片判为不可用。
     *
     * 平铺周期按每块约 9 个图案推算；超过 100mm 时截到 100mm 并相应减少图案数（至少 3 个），
     * 小于 4mm 判为不可用。
     */
    fun tile(source: Bitmap, crop: List<Double>, cropWidthMm: Double, outputEdge: Int = 512): Tile? {
        /**
         * NaN and infinite widths fail the isFinite check. crop must hold exactly four values,
         * because Pixels.of reads crop[0] to crop[3] without checking.
         */
        if (crop.size != 4 || !Math.abs(cropWidthMm).isFinite() || cropWidthMm <= 0) return null
        val p = Pixels.of(source, crop) ?: return null
        if (p.width < 48 || p.height < 48) return null
        /**
         * Millimetres per source pixel, measured across the crop's width. For example, 100 mm over
         * 200 pixels gives 0.5.
         */
        val mmPerPixelInitial = cropWidthMm / p.width
        val a = analyse(p) ?: return null
        if (a.boxes.isEmpty() || a.inks.size < 2 || a.density <= 0) return null

        val targetArea = 9.0
        /**
         * density is motifs per square pixel, so 9 / density is the area that holds nine motifs
         * and its square root is the side of that square. Example: a pitch of 20 px gives density
         * 1.1 / 400 = 0.00275 and a side of √3272.7 ≈ 57.2 px, which at 0.5 mm per pixel is about
         * 28.6 mm.
         */
        var repeatMm = sqrt(targetArea / a.density) * mmPerPixelInitial
        var span = 9
        if (repeatMm > 100) {
            // The motif count shrinks with the area lost to the cap. A 200 mm estimate gives 9 ×
            // 0.25 = 2.25, which rounds to 2 and is then raised to the floor of 3.
            span = maxOf(3, (targetArea * (100 / repeatMm).pow(2.0)).roundToInt())
            repeatMm = 100.0
        }
        if (repeatMm < 4) return null

        val repeatPixels = repeatMm / mmPerPixelInitial
        /**
         * The tile is drawn at about three times the source resolution, held between 128 px and
         * outputEdge. Example: a 57.2 px repeat gives a 172 px edge and a scale of 172 / 57.2 ≈
         * 3.0. When outputEdge caps the edge, the scale drops below 3.
         */
        val tileEdge = minOf(outputEdge, maxOf(128, (3 * repeatPixels).roundToInt()))
        val image = compose(a, tileEdge, tileEdge / repeatPixels, span) ?: return null
        /**
         * The returned repeat is rounded to 0.1 mm. motifs reports the number of stamped boxes,
         * not span.
         */
        return Tile(image, (repeatMm * 10).roundToInt() / 10.0, a.ground, a.boxes.size)
    }

    /**
     * Weighted brightness whose weights sum to 1, so a gray (v, v, v) yields v.
     */
    fun luma(c: Triple<Double, Double, Double>) = 0.299 * c.first + 0.587 * c.second + 0.114 * c.third

    /** 分析照片：估出底色与每通道增益、校正光照不匀、分割出图案块并提取墨色；识别不出重复图案时返回 null。 */
    fun analyse(pixels: Pixels): Analysis? {
        // The steps run in a fixed order, each feeding the next: ground estimate, lighting
        // correction, soft ink mask, closing and labelling, spacing, colour unmixing, palette, and
        // finally ranking of boxes.
        val width = pixels.width
        val height = pixels.height
        val total = width * height
        val luminance = DoubleArray(total) { i -> luma(pixels.rgb(i)) }
        val chrome = DoubleArray(total) { i ->
            val c = pixels.rgb(i)
            // Chroma here is the spread between the largest and smallest channel. A gray pixel
            // scores 0.
            max(c.first, max(c.second, c.third)) - min(c.first, min(c.second, c.third))
        }
        // Ground candidates are the pixels at or below the median chroma, which is at least half
        // the image. Of those, the brightest quarter is kept. If no more than one twentieth of all
        // pixels survive, the photo is rejected.
        val chromaThreshold = percentile(chrome.toList(), 0.5)
        val lowChroma = (0 until total).filter { chrome[it] <= chromaThreshold }
        val lumaThreshold = percentile(lowChroma.map { idx -> luminance[idx] }, 0.75)
        val moderatelyLit = lowChroma.filter { luminance[it] >= lumaThreshold }
        if (moderatelyLit.size <= total / 20) return null
        // Each channel takes its own median, so the base colour need not match any single pixel.
        val measuredBase = Triple(
            median(moderatelyLit.map { pixels.rgb(it).first }),
            median(moderatelyLit.map { pixels.rgb(it).second }),
            median(moderatelyLit.map { pixels.rgb(it).third })
        )
        val targetLuma = luma(measuredBase)
        val baseChroma = max(measuredBase.first, max(measuredBase.second, measuredBase.third)) -
            min(measuredBase.first, min(measuredBase.second, measuredBase.third))
        if (targetLuma <= 20) return null
        val maxChannel = maxOf(measuredBase.first, measuredBase.second, measuredBase.third)
        // Each gain moves a channel halfway toward the brightest base channel. Example: a base of
        // (200, 180, 160) gives gains of 1, 1.056 and 1.125. The 1.0 floor on the divisor stops a
        // zero channel from dividing by zero.
        val channelGain = doubleArrayOf(
            1 + 0.5 * (maxChannel / maxOf(measuredBase.first, 1.0) - 1),
            1 + 0.5 * (maxChannel / maxOf(measuredBase.second, 1.0) - 1),
            1 + 0.5 * (maxChannel / maxOf(measuredBase.third, 1.0) - 1)
        )

        // known marks the low-chroma pixels. Blurring both arrays and dividing gives the average
        // luma of low-chroma pixels near each pixel, which maps local ground brightness while
        // ignoring ink. boxBlur returns unnormalised sums, so nearbyKnown counts known pixels in
        // the window, and a value above 0.02 means at least one is present. Otherwise targetLuma
        // is used.
        val known = DoubleArray(total)
        val knownLuma = DoubleArray(total)
        for (i in lowChroma) {
            known[i] = 1.0
            knownLuma[i] = luminance[i]
        }
        // The radius is a twelfth of the shorter side, but at least 4. For example, a crop 220 px
        // high gets radius 18.
        val radius = maxOf(4, minOf(width, height) / 12)
        val nearbyLuma = boxBlur(knownLuma, width, height, radius)
        val nearbyKnown = boxBlur(known, width, height, radius)
        val ground = DoubleArray(total) { i ->
            if (nearbyKnown[i] > 0.02) nearbyLuma[i] / nearbyKnown[i] else targetLuma
        }
        val inkMask = DoubleArray(total)
        val corrected = MutableList(total) { Triple(0.0, 0.0, 0.0) }
        for (i in 0 until total) {
            // Scaling by targetLuma / local ground evens out shadows. A pixel whose surrounding
            // ground reads 100, with targetLuma 150, is brightened by 1.5 and capped at 255.
            val factor = targetLuma / max(1.0, ground[i])
            val base = pixels.rgb(i)
            corrected[i] = Triple(
                min(255.0, base.first * factor),
                min(255.0, base.second * factor),
                min(255.0, base.third * factor)
            )
            // residual subtracts the base colour scaled to this pixel's brightness, so a shadowed
            // ground pixel leaves almost no chromaInk. darkInk measures how far the pixel falls
            // below 72% of the ground's luma.
            val shade = luma(corrected[i]) / targetLuma
            val residual = Triple(
                corrected[i].first - measuredBase.first * shade,
                corrected[i].second - measuredBase.second * shade,
                corrected[i].third - measuredBase.third * shade
            )
            val chromaInk = sqrt(residual.first * residual.first + residual.second * residual.second + residual.third * residual.third)
            val darkInk = kotlin.math.max(0.0, 0.72 * targetLuma - luma(corrected[i]))
            val colorEv = smoothstep(
                baseChroma + 4, baseChroma + 16,
                max(corrected[i].first, max(corrected[i].second, corrected[i].third)) -
                    min(corrected[i].first, min(corrected[i].second, corrected[i].third))
            )
            // A pixel reaches full ink strength only when its combined deviation passes 30 (the
            // ramp starts at 9). It must also be either more colourful than the ground by 4 to 16,
            // or darker by up to 20. The result is a soft mask in 0..1.
            inkMask[i] = smoothstep(9.0, 30.0, chromaInk + darkInk * 0.5) * maxOf(colorEv, smoothstep(0.0, 20.0, darkInk))
        }
        // softAlpha keeps the mask before closing. It later limits palette sampling to the solid
        // core of each blob, while closed supplies the labels and the alpha.
        val softAlpha = inkMask.copyOf()
        val closed = close(inkMask, width, height)
        val solidBool = BooleanArray(total) { closed[it] > 0.5 }
        val comps = components(solidBool, width, height)
        if (comps.boxes.isEmpty()) return null
        // Components with fewer than 12 counted pixels are ignored when choosing sizeScale.
        // sizeScale is the 70th-percentile area and stands for the typical motif size.
        val usable = comps.boxes.map { it.area }.filter { it >= 12 }
        if (usable.size < 2) return null
        val sizeScale = percentile(usable.map { it.toDouble() }, 0.7)
        val centers = ArrayList<Pair<Double, Double>>()
        val retained = ArrayList<Box>()
        for (box in comps.boxes) {
            // Only blobs between 0.35 and 2.6 times the typical area are considered, and all of
            // them count toward spacing. Only those at least 2 px clear of the border with an
            // aspect ratio below 2.6 can become stamps. Blobs cut by the edge or stretched in one
            // direction therefore inform the spacing but are never stamped.
            if (box.area < sizeScale * 0.35 || box.area > sizeScale * 2.6) continue
            val extentW = box.maxX - box.minX + 1
            val extentH = box.maxY - box.minY + 1
            val insideAll = box.minX > 1 && box.minY > 1 && box.maxX < width - 2 && box.maxY < height - 2
            centers.add((box.minX + box.maxX) / 2.0 to (box.minY + box.maxY) / 2.0)
            if (insideAll && maxOf(extentW, extentH).toDouble() / minOf(extentW, extentH) < 2.6) retained.add(box)
        }
        if (centers.size < 3 || retained.isEmpty()) return null
        // For each centre, this finds the distance to its closest other centre, which takes time
        // quadratic in the number of centres. The median of these distances is the pitch, and 1.1
        // / pitch² is the density handed back to tile.
        val nearest = centers.indices.map { i ->
            centers.indices.filter { it != i }.minOf { j ->
                val a = centers[i]
                val b = centers[j]
                hypot(a.first - b.first, a.second - b.second)
            }
        }
        val pitch = median(nearest)
        if (pitch <= 0) return null
        // An observed pixel is modelled as alpha × ink + (1 − alpha) × base, so ink = (observed −
        // base × (1 − alpha)) / alpha. The 0.04 floor bounds the division. Example: alpha 0.5,
        // observed 150 and base 200 give (150 − 100) / 0.5 = 100.
        val linearColor = corrected.indices.map { i ->
            val alpha = maxOf(closed[i], 0.04)
            val cr = corrected[i]
            val back = 1 - alpha
            Triple(
                (cr.first - measuredBase.first * back) / alpha,
                (cr.second - measuredBase.second * back) / alpha,
                (cr.third - measuredBase.third * back) / alpha
            ).let { Triple(clamp(it.first), clamp(it.second), clamp(it.third)) }
        }
        val paletteInput = ArrayList<Triple<Double, Double, Double>>()
        // Palette samples come only from the strongly inked pixels of retained boxes.
        for (box in retained) for (i in solid(width, comps, softAlpha, box)) paletteInput.add(linearColor[i])
        val basePalette = palette(paletteInput, 3)
        // mixes[i][c] is the share of box i's solid pixels whose nearest palette colour is c.
        // expected holds, for each colour, the median share across boxes.
        val mixes = retained.map { box ->
            val own = solid(width, comps, softAlpha, box)
            val bins = DoubleArray(basePalette.size)
            for (i in own) bins[nearestIndex(linearColor[i], basePalette)] += 1.0
            List(basePalette.size) { c -> bins[c] / maxOf(1, own.size) }
        }
        val expected = basePalette.indices.map { c -> median(mixes.map { it[c] }) }
        val typicalArea = sizeScale
        // Boxes are ranked by how closely their colour mix and area match the typical blob, and at
        // most six are kept. dominant is each kept box's most frequent palette index, or 0 when
        // the palette is empty.
        val retainedOrder = retained.indices.sortedBy { score(mixes, expected, retained, typicalArea, it) }
            .take(6)
        val output = balance(channelGain, measuredBase)
        // ground and inks are white-balanced with channelGain, and inks are also saturated by
        // vivid. photographedGround stays the unbalanced measured base, matching the unbalanced
        // colors array.
        return Analysis(
            output, retainedOrder.map { retained[it] }, retainedOrder.map { m -> mixes[m].indices.maxByOrNull { mixes[m][it] } ?: 0 },
            comps.map, closed, linearColor, basePalette.map { vivid(balance(channelGain, it)) }, measuredBase, width, 1.1 / (pitch * pitch)
        )
    }

    /**
     * Returns the pixels of this component inside its inclusive box whose soft alpha exceeds 0.6.
     */
    private fun solid(width: Int, comps: Components, alpha: DoubleArray, box: Box): List<Int> {
        val candidates = ArrayList<Int>()
        for (y in box.minY..box.maxY) for (x in box.minX..box.maxX) candidates.add(y * width + x)
        return candidates.filter { comps.map[it] == box.id && alpha[it] > 0.6 }
    }

    /**
     * Lower is better. The score is the L1 distance between box i's mix and the median mix, plus
     * half the relative area error. Example: mix (0.8, 0.2) against expected (0.6, 0.4) gives 0.4,
     * and an area of 150 against 100 adds 0.25, for a score of 0.65.
     */
    private fun score(mixes: List<List<Double>>, expected: List<Double>, retained: List<Box>, typicalArea: Double, i: Int): Double {
        var mixDifference = 0.0
        for ((a, b) in mixes[i].zip(expected)) mixDifference += abs(a - b)
        val areaDifference = abs(retained[i].area - typicalArea)
        return mixDifference + areaDifference / typicalArea * 0.5
    }

    private fun balance(gain: DoubleArray, value: Triple<Double, Double, Double>) = Triple(
        clamp(value.first * gain[0]),
        clamp(value.second * gain[1]),
        clamp(value.third * gain[2])
    )

    /**
     * Pushes each channel 25% further from the colour's luma. Example: (200, 100, 100) has luma
     * 129.9 and becomes about (217.5, 92.5, 92.5).
     */
    private fun vivid(value: Triple<Double, Double, Double>): Triple<Double, Double, Double> {
        val c = luma(value)
        return Triple(
            clamp(c + 1.25 * (value.first - c)),
            clamp(c + 1.25 * (value.second - c)),
            clamp(c + 1.25 * (value.third - c))
        )
    }

    /**
     * map holds each pixel's component id, or -1 where the dilated mask is empty. boxes is indexed
     * by that id.
     */
    class Components(val map: IntArray, val boxes: List<Box>)

    /**
     * Bounds are inclusive and cover dilated pixels, so they can reach up to 2 px beyond the ink.
     * area counts only pixels of the original mask.
     */
    class Box(var id: Int, var minX: Int, var minY: Int, var maxX: Int, var maxY: Int, var area: Int)

    fun components(mask: BooleanArray, w: Int, h: Int): Components {
        // 先把掩码按 5×5 膨胀，让相邻的墨点连成同一个连通块；面积只计原掩码中的像素。
        val label = mask.copyOf()
        for (y in 0 until h) for (x in 0 until w) {
            if (!mask[y * w + x]) continue
            for (dy in -2..2) for (dx in -2..2) {
                val nx = x + dx
                val ny = y + dy
                if (nx >= 0 && ny >= 0 && nx < w && ny < h) label[ny * w + nx] = true
            }
        }
        val map = IntArray(w * h) { -1 }
        val boxes = ArrayList<Box>()
        val stack = ArrayDeque<Int>()
        /**
         * An iterative flood fill with an explicit stack over 8-connected dilated pixels. map is
         * set before each push, so each pixel is pushed at most once. Each box starts with min at
         * w and h and max at 0, so its first pixel sets the real bounds.
         */
        for (seed in 0 until w * h) {
            if (!label[seed] || map[seed] >= 0) continue
            val id = boxes.size
            val b = Box(id, w, h, 0, 0, 0)
            map[seed] = id
            stack.addLast(seed)
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val x = i % w
                val y = i / w
                // Only original mask pixels add to area, so the dilation halo does not inflate a
                // blob's size.
                if (mask[i]) b.area++
                if (x < b.minX) b.minX = x
                if (x > b.maxX) b.maxX = x
                if (y < b.minY) b.minY = y
                if (y > b.maxY) b.maxY = y
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val n = ny * w + nx
                    if (label[n] && map[n] < 0) {
                        map[n] = id
                        stack.addLast(n)
                    }
                }
            }
            boxes.add(b)
        }
        return Components(map, boxes)
    }

    class Motif(val image: Bitmap, val area: Int, val width: Int, val height: Int)

    /**
     * Renders one component as an ARGB stamp, at scale output pixels per source pixel, with a
     * 2-pixel margin clipped to the image. Every visible pixel is snapped to a palette ink, which
     * gives flat fills with soft edges.
     */
    fun cutOut(box: Box, dominant: Int, analysis: Analysis, scale: Double): Motif? {
        val width = analysis.width
        val height = analysis.labels.size / analysis.width
        val x0 = (box.minX - 2).coerceAtLeast(0)
        val y0 = (box.minY - 2).coerceAtLeast(0)
        val x1 = (box.maxX + 2).coerceAtMost(width - 1)
        val y1 = (box.maxY + 2).coerceAtMost(height - 1)
        val componentWidth = x1 - x0 + 1
        val componentHeight = y1 - y0 + 1
        val destWidth = (componentWidth * scale).roundToInt().coerceAtLeast(2)
        val destHeight = (componentHeight * scale).roundToInt().coerceAtLeast(2)
        val localAlpha = DoubleArray(componentWidth * componentHeight)
        for (y in 0 until componentHeight) for (x in 0 until componentWidth) {
            val index = (y0 + y) * width + x0 + x
            // Pixels of other components inside the window get alpha 0, so they do not leak into
            // this stamp.
            localAlpha[y * componentWidth + x] = if (analysis.labels[index] == box.id) analysis.alpha[index] else 0.0
        }
        val localAlphaBool = DoubleArray(localAlpha.size) { if (localAlpha[it] >= 0.5) 1.0 else 0.0 }
        /**
         * The closing radius is a tenth of the window's shorter side, but at least 1. For example,
         * a 30 × 50 window closes with radius 3.
         */
        val filledMask = close(localAlphaBool, componentWidth, componentHeight, max(1, minOf(componentWidth, componentHeight) / 10))
        // 从四边向内填充，标出图案外部；被图案包住的空洞视为实心
        val outside = BooleanArray(filledMask.size)
        val pending = ArrayDeque<Int>()
        /**
         * Every border pixel seeds the 4-connected fill. Pixels reached without crossing the
         * closed mask are marked as outside.
         */
        for (x in 0 until componentWidth) {
            pending.addLast(x)
            pending.addLast((componentHeight - 1) * componentWidth + x)
        }
        for (y in 0 until componentHeight) {
            pending.addLast(y * componentWidth)
            pending.addLast(y * componentWidth + componentWidth - 1)
        }
        while (pending.isNotEmpty()) {
            val i = pending.removeLast()
            if (outside[i] || filledMask[i] >= 0.5) continue
            outside[i] = true
            val x = i % componentWidth
            val y = i / componentWidth
            if (x > 0) pending.addLast(i - 1)
            if (x < componentWidth - 1) pending.addLast(i + 1)
            if (y > 0) pending.addLast(i - componentWidth)
            if (y < componentHeight - 1) pending.addLast(i + componentWidth)
        }
        /**
         * Outside pixels keep their soft alpha. Everything else, including enclosed holes and gaps
         * filled by the closing, becomes fully opaque.
         */
        val layeredAlpha = DoubleArray(localAlpha.size) { i -> if (outside[i]) localAlpha[i] else 1.0 }
        /**
         * A radius-1 boxBlur sums a 3 × 3 window, so dividing by 9 gives its mean and softens the
         * edge by about one pixel.
         */
        val alpha = boxBlur(layeredAlpha, componentWidth, componentHeight, 1).map { it / 9 }.toDoubleArray()

        fun alphaAt(x: Int, y: Int): Double {
            val cx = x.coerceIn(x0, x1)
            val cy = y.coerceIn(y0, y1)
            return alpha[(cy - y0) * componentWidth + cx - x0]
        }

        val pixels = IntArray(destWidth * destHeight)
        for (y in 0 until destHeight) for (x in 0 until destWidth) {
            // Maps the centre of the destination pixel back to source coordinates. At scale 3, x =
            // 0 lands at x0 − 1/3, where the neighbours are clamped into the window.
            val sx = x0 + (x + 0.5) / scale - 0.5
            val sy = y0 + (y + 0.5) / scale - 0.5
            val minX = floor(sx).toInt()
            val minY = floor(sy).toInt()
            val tx = sx - minX
            val ty = sy - minY
            var premultipliedAlpha = 0.0
            var premultipliedRed = 0.0
            var premultipliedGreen = 0.0
            var premultipliedBlue = 0.0
            // Bilinear weights are multiplied by alpha, so transparent neighbours add nothing to
            // the colour and the sums stay premultiplied. Dividing by premultipliedAlpha below
            // recovers the straight colour.
            for ((cx, cy, w) in listOf(
                Triple(minX, minY, (1 - tx) * (1 - ty)),
                Triple(minX + 1, minY, tx * (1 - ty)),
                Triple(minX, minY + 1, (1 - tx) * ty),
                Triple(minX + 1, minY + 1, tx * ty)
            )) {
                val nx = cx.coerceIn(x0, x1)
                val ny = cy.coerceIn(y0, y1)
                val weight = alphaAt(nx, ny) * w
                val c = analysis.colors[ny * width + nx]
                premultipliedAlpha += weight
                premultipliedRed += weight * c.first
                premultipliedGreen += weight * c.second
                premultipliedBlue += weight * c.third
            }
            // The 0.40 to 0.60 smoothstep sharpens the blurred alpha into a narrow anti-aliased
            // edge. Nearly empty pixels are left at 0, which is fully transparent.
            val coverage = smoothstep(0.40, 0.60, premultipliedAlpha)
            if (coverage <= 0.01 || premultipliedAlpha <= 0) continue
            val straight = Triple(
                premultipliedRed / premultipliedAlpha,
                premultipliedGreen / premultipliedAlpha,
                premultipliedBlue / premultipliedAlpha
            )
            // The written colour is always one of the palette inks, never the interpolated colour
            // itself.
            val nearest = nearestIndex(straight, analysis.inks)
            // 比最近的墨色更接近拍摄底色的像素，改用该图案的主墨色
            val inkEv = distance(straight, analysis.photographedGround)
            val inkDah = distance(straight, analysis.inks[nearest])
            val color = if (inkEv < inkDah) analysis.inks[dominant] else analysis.inks[nearest]
            val r = color.first.toInt().coerceIn(0, 255)
            val g = color.second.toInt().coerceIn(0, 255)
            val b = color.third.toInt().coerceIn(0, 255)
            val a = (255 * coverage).toInt().coerceIn(0, 255)
            // The pixel is packed as ARGB with straight, non-premultiplied channels, the form that
            // setPixels takes.
            pixels[y * destWidth + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Motif(
            Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888).also {
                it.setPixels(pixels, 0, destWidth, 0, 0, destWidth, destHeight)
            },
            box.area, destWidth, destHeight
        )
    }

    /**
     * Returns the index of the closest colour under distance, or 0 for an empty list.
     */
    fun nearestIndex(c: Triple<Double, Double, Double>, inks: List<Triple<Double, Double, Double>>): Int =
        inks.indices.minByOrNull { distance(inks[it], c) } ?: 0

    /**
     * Subtracts each colour's luma before comparing, so the chroma term ignores brightness. The
     * result is a squared distance. Example: grays of 100 and 140 give a chroma term of 0 plus
     * 0.25 × 40² = 400.
     */
    fun distance(a: Triple<Double, Double, Double>, b: Triple<Double, Double, Double>): Double {
        val al = luma(a)
        val bl = luma(b)
        val chromaDifference = Triple(
            a.first - al - (b.first - bl),
            a.second - al - (b.second - bl),
            a.third - al - (b.third - bl)
        )
        val chroma = chromaDifference.first * chromaDifference.first +
            chromaDifference.second * chromaDifference.second +
            chromaDifference.third * chromaDifference.third
        val lumaDistance = al - bl
        // 亮度差的平方以 0.25 的权重计入
        return chroma + 0.25 * lumaDistance * lumaDistance
    }

    /**
     * Fills the tile with ground and cuts one stamp per analysed box, then places count stamps at
     * blue-noise offsets, cycling through the stamps. blueNoise draws from random before any
     * rotation is drawn, so reordering these calls changes the output.
     */
    fun compose(analysis: Analysis, edge: Int, scale: Double, count: Int): Bitmap? {
        val output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val background = analysis.ground
        val groundPaint = Paint()
        groundPaint.color = (0xFF000000.toInt()) or
            (background.first.toInt().coerceIn(0, 255) shl 16) or
            (background.second.toInt().coerceIn(0, 255) shl 8) or
            background.third.toInt().coerceIn(0, 255)
        canvas.drawRect(0f, 0f, edge.toFloat(), edge.toFloat(), groundPaint)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val random = SeededRandom(99539782L)
        val offsets = blueNoise(count, random)
        val stamps = analysis.boxes.indices.mapNotNull { i ->
            cutOut(analysis.boxes[i], analysis.dominant[i], analysis, scale)
        }
        if (stamps.isEmpty()) return null
        for ((i, offset) in offsets.withIndex()) {
            val stamp = stamps[i % stamps.size]
            // The rotation is uniform within ±0.45 rad, about ±25.8°.
            val rotation = ((random.next() - 0.5) * 0.9).toFloat()
            val wrappedWidth = stamp.width.toFloat()
            val wrappedHeight = stamp.height.toFloat()

            // 在相邻 8 个周期上各画一次，保证平铺时边缘无缝
            for (dx in -1..1) for (dy in -1..1) {
                val cx = offset.first * edge + dx * edge
                val cy = offset.second * edge + dy * edge
                // Skips any copy whose centre lies more than one full stamp width or height
                // outside the tile.
                if (cx + wrappedWidth <= 0 || cx - wrappedWidth >= edge ||
                    cy + wrappedHeight <= 0 || cy - wrappedHeight >= edge) continue
                val matrix = Matrix()
                // Centres the stamp on the origin, rotates it about that point, then moves it to
                // (cx, cy).
                matrix.postTranslate(-wrappedWidth / 2, -wrappedHeight / 2)
                matrix.postRotate(Math.toDegrees(rotation.toDouble()).toFloat())
                matrix.postTranslate(cx.toFloat(), cy.toFloat())
                canvas.drawBitmap(stamp.image, matrix, paint)
            }
        }
        return output
    }

    /** 在单位环面上做最佳候选采样：每个新点从 40 个随机候选中挑离已有点最远的一个。 */
    fun blueNoise(count: Int, random: SeededRandom): List<Pair<Double, Double>> {
        // Distances are squared and wrap around on each axis, so 0.1 and 0.95 are 0.15 apart. The
        // first point takes a single random candidate.
        val points = ArrayList<Pair<Double, Double>>()
        repeat(count) {
            var best = 0.0 to 0.0
            var bestDistance = -1.0
            val candidates = if (points.isEmpty()) 1 else 40
            for (candidate in 0 until candidates) {
                val point = random.next() to random.next()
                val distance = if (points.isEmpty()) 1.0 else points.minOf { other ->
                    val wx = minOf(abs(other.first - point.first), 1 - abs(other.first - point.first))
                    val wy = minOf(abs(other.second - point.second), 1 - abs(other.second - point.second))
                    wx * wx + wy * wy
                }
                if (distance > bestDistance) {
                    bestDistance = distance
                    best = point
                }
            }
            points.add(best)
        }
        return points
    }

    class SeededRandom(seed: Long) {
        private var state = seed

        /**
         * Long multiplication wraps on overflow. The top 53 bits of the state become a double in
         * [0, 1).
         */
        fun next(): Double {
            state = state * 6364136223846793005L + 1442695040888963407L
            return (state ushr 11).toDouble() / (1L shl 53).toDouble()
        }
    }

    class Pixels(val width: Int, val height: Int, val data: IntArray) {
        /**
         * Reads red, green and blue from a packed ARGB int and ignores alpha.
         */
        fun rgb(i: Int): Triple<Double, Double, Double> {
            val c = data[i]
            return Triple(((c shr 16) and 0xff).toDouble(), ((c shr 8) and 0xff).toDouble(), (c and 0xff).toDouble())
        }

        companion object {
            /**
             * Crop values are fractions of the image size. The rectangle is rounded outward with
             * floor and ceil, then clamped to the image. Example: x 0.1 with width 0.5 on a 1000
             * px image gives columns 100 to 599. An empty rectangle yields null.
             */
            fun of(image: Bitmap, crop: List<Double>): Pixels? {
                val width = image.width.toDouble()
                val height = image.height.toDouble()
                val minX = floor(crop[0] * width).toInt().coerceIn(0, image.width)
                val minY = floor(crop[1] * height).toInt().coerceIn(0, image.height)
                val maxX = ceil((crop[0] + crop[2]) * width).toInt().coerceIn(minX, image.width)
                val maxY = ceil((crop[1] + crop[3]) * height).toInt().coerceIn(minY, image.height)
                if (maxX <= minX || maxY <= minY) return null
                val outputWidth = maxX - minX
                val outputHeight = maxY - minY
                return Pixels(outputWidth, outputHeight, IntArray(outputWidth * outputHeight).also {
                    image.getPixels(it, 0, outputWidth, minX, minY, outputWidth, outputHeight)
                })
            }
        }
    }

    /**
     * Per-pixel arrays (labels, alpha, colors) are row-major with width columns. colors holds the
     * unmixed ink colour of each pixel. boxes and dominant are parallel lists. inks is the
     * balanced, saturated palette. density is motifs per square pixel.
     */
    class Analysis(
        val ground: Triple<Double, Double, Double>,
        val boxes: List<Box>,
        val dominant: List<Int>,
        val labels: IntArray,
        val alpha: DoubleArray,
        val colors: List<Triple<Double, Double, Double>>,
        val inks: List<Triple<Double, Double, Double>>,
        val photographedGround: Triple<Double, Double, Double>,
        val width: Int,
        val density: Double,
    )

    /**
     * Builds the palette in three stages: farthest-point seeding from the element at the middle
     * index, ten k-means rounds, then merging of similar hues. An empty input gives an empty
     * palette.
     */
    fun palette(colors: List<Triple<Double, Double, Double>>, count: Int): List<Triple<Double, Double, Double>> {
        if (colors.isEmpty()) return emptyList()
        val centers = ArrayList<Triple<Double, Double, Double>>()
        centers.add(colors[colors.size / 2])
        while (centers.size < minOf(count, colors.size)) {
            val next = colors.maxByOrNull { color -> centers.minOf { distance(it, color) } } ?: break
            // Stops adding centres once the farthest colour is within 150 of an existing one. 150
            // equals a luma-only difference of about 24.5.
            if (centers.minOf { distance(it, next) } <= 150) break
            centers.add(next)
        }
        /**
         * Each round assigns every colour to its nearest centre and moves each centre to its
         * bucket mean. A centre whose bucket is empty stays where it is.
         */
        repeat(10) {
            val buckets = Array(centers.size) { DoubleArray(4) }
            for (color in colors) {
                val index = centers.indices.minByOrNull { distance(centers[it], color) }!!
                buckets[index][0] += color.first
                buckets[index][1] += color.second
                buckets[index][2] += color.third
                buckets[index][3] += 1.0
            }
            for (i in centers.indices) if (buckets[i][3] > 0) {
                centers[i] = Triple(buckets[i][0] / buckets[i][3], buckets[i][1] / buckets[i][3], buckets[i][2] / buckets[i][3])
            }
        }
        val output = ArrayList<Triple<Double, Double, Double>>()
        for (center in centers) {
            // Centres within 30° of hue are merged, keeping the brighter one, so the result can
            // have fewer than count colours, and tile rejects fewer than 2. A neutral gray gets
            // atan2(0, 0) = 0, the same hue as pure red.
            val existing = output.indexOfFirst { abs(hueDifference(it, center)) < 30 }
            if (existing >= 0) {
                if (luma(output[existing]) < luma(center)) output[existing] = center
            } else {
                output.add(center)
            }
        }
        return output
    }

    /**
     * Hue angle in degrees within −180..180. Red is 0, green is 120 and blue is −120.
     */
    private fun hue(c: Triple<Double, Double, Double>): Double = atan2(
        sqrt(3.0) * (c.second - c.third),
        2 * c.first - c.second - c.third
    ) * 180 / PI

    /**
     * Wraps the difference into −180..180. For example, 170 − (−170) = 340 becomes −20.
     */
    fun hueDifference(a: Triple<Double, Double, Double>, b: Triple<Double, Double, Double>): Double {
        var difference = hue(a) - hue(b)
        if (difference > 180) difference -= 360
        if (difference < -180) difference += 360
        return difference
    }

    // 返回 (2r+1)×(2r+1) 窗口内的和（未归一化），越界处按边缘值延伸
    fun boxBlur(values: DoubleArray, w: Int, h: Int, r: Int): DoubleArray {
        // Sliding-window sums run first along rows, then down columns. Each step adds the incoming
        // sample and drops the outgoing one, so the cost is O(w × h) whatever r is.
        val horizontal = DoubleArray(w * h)
        for (y in 0 until h) {
            var sum = 0.0
            for (x in -r..r) sum += values[y * w + x.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                horizontal[y * w + x] = sum
                sum += values[y * w + (x + r + 1).coerceAtMost(w - 1)] - values[y * w + (x - r).coerceAtLeast(0)]
            }
        }
        val output = DoubleArray(w * h)
        for (x in 0 until w) {
            var sum = 0.0
            for (y in -r..r) sum += horizontal[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                output[y * w + x] = sum
                sum += horizontal[(y + r + 1).coerceAtMost(h - 1) * w + x] - horizontal[(y - r).coerceAtLeast(0) * w + x]
            }
        }
        return output
    }

    // 形态学闭运算：先用半径为 radius 的圆形结构元素膨胀，再腐蚀
    fun close(values: DoubleArray, w: Int, h: Int, radius: Int = 2): DoubleArray {
        // Out-of-image neighbours are skipped rather than counted as zero, so the border does not
        // erode. Each pass costs O(w × h × radius²).
        fun pass(input: DoubleArray, takeMax: Boolean): DoubleArray {
            val output = input.copyOf()
            for (y in 0 until h) for (x in 0 until w) {
                var value = input[y * w + x]
                for (dy in -radius..radius) for (dx in -radius..radius) {
                    if (dx * dx + dy * dy > radius * radius) continue
                    val nx = x + dx
                    val ny = y + dy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val neighbor = input[ny * w + nx]
                    value = if (takeMax) maxOf(value, neighbor) else minOf(value, neighbor)
                }
                output[y * w + x] = value
            }
            return output
        }
        return pass(pass(values, true), false)
    }

    /**
     * Nearest rank by truncation. For example, five values at p = 0.7 give index 2, the third
     * smallest. An empty list gives 0.
     */
    fun percentile(values: List<Double>, p: Double): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        return sorted[minOf(sorted.size - 1, ((sorted.size - 1) * p).toInt())]
    }

    /**
     * For an even count this picks the lower of the two middle elements, not their mean.
     */
    fun median(values: List<Double>) = percentile(values, 0.5)
    fun clamp(v: Double) = min(255.0, max(0.0, v))

    /**
     * Returns 0 at or below a and 1 at or above b, with a cubic ease between them, so midway
     * yields 0.5.
     */
    fun smoothstep(a: Double, b: Double, x: Double): Double {
        val t = ((x - a) / (b - a)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

}
