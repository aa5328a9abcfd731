/*
 * Supplies the fixed outline geometry for each bag kind and a bounded stretch factor derived from
 * a sketch's measured size. Each instance carries SVG-style path strings (M, H, L, C, Z commands)
 * for the body, an optional side panel and the rim. It also holds the two rim end points, the face
 * rectangle and the outline's own height-to-width ratio. `of` turns a sketch kind into one
 * hard-coded instance. `stretch` compares the sketch's height-to-width ratio with that instance's
 * `aspect`, so both calls are normally made with the same sketch.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.PointF
import android.graphics.RectF

/**
 * 包型的外形：轮廓、侧面、包口、包口两端、面的区域和长宽比。
 *
 * 每种 [BagSketch.Kind] 对应一份固定的路径数据，由 [of] 给出。
 */
data class BagOutline(
    val body: String,
    val side: String? = null,
    val rim: String,
    /** 包口两端。 */
    val left: PointF,
    val right: PointF,
    /** 面在盒子里的区域。 */
    val face: RectF,
    /** 高÷宽，包型本身的比例。 */
    val aspect: Float,
) {
    /**
     * 按草图的宽高求拉伸因子：`clamp(h÷w ÷ aspect, 0.8, 1.25)`；
     * 缺宽或缺高、或尺寸不为正时返回 1。
     */
    fun stretch(sketch: BagSketch): Float {
        // A missing width returns 1 before the height is read, so a sketch with either dimension
        // null keeps the outline at its drawn proportion.
        val w = sketch.widthMm ?: return 1f
        // This uses the same early return as the width, so only sketches with both dimensions
        // present reach the ratio below.
        val h = sketch.heightMm ?: return 1f
        // Without this guard, a zero width would make h/w infinite and clamp to 1.25. A negative
        // size would give a negative ratio and clamp to 0.8, so unusable sizes would still distort
        // the shape.
        if (w <= 0.0 || h <= 0.0) return 1f
        // The ratio is computed in Double, narrowed to Float, then divided by `aspect`; every
        // `aspect` in `of` is positive, so this never divides by zero. Example: a tote (aspect
        // 0.8) sketched 400 wide and 300 high gives 0.75 / 0.8 = 0.9375.
        val factor = (h / w).toFloat() / aspect
        // The clamp limits distortion to the range from 0.8 to 1.25. For example, a square sketch
        // of a crescent gives 1 / 0.58 ≈ 1.72, which becomes 1.25. A backpack (aspect 1.38)
        // sketched 300 wide and 200 high gives about 0.483, which becomes 0.8.
        return factor.coerceIn(0.8f, 1.25f)
    }

    /**
     * `of` lives in the companion, so an outline is obtained from a kind without an existing
     * instance.
     */
    companion object {
        /**
         * Each call builds a new BagOutline with its own PointF and RectF objects, so a caller
         * mutating those does not affect later lookups. The when has no else branch, so it
         * compiles only while every Kind value has a branch. Five kinds (hobo, crescent, clutch,
         * wristlet, waist) pass `side = null`, so code drawing the side must handle its absence.
         */
        fun of(kind: BagSketch.Kind): BagOutline = when (kind) {
            // 托特包
            BagSketch.Kind.TOTE -> BagOutline(
                body = "M50 92H150L146 172H54Z", side = "M150 92L164 84V164L146 172", rim = "M50 92H150",
                left = PointF(66f, 92f), right = PointF(134f, 92f),
                face = RectF(60f, 100f, 140f, 164f), aspect = 0.8f,
            )
            // 梯形包
            BagSketch.Kind.TRAPEZOID -> BagOutline(
                body = "M64 92H136L158 172H42Z", side = "M136 92L148 86L170 164L158 172", rim = "M64 92H136",
                left = PointF(74f, 92f), right = PointF(126f, 92f),
                face = RectF(62f, 104f, 138f, 164f), aspect = 0.75f,
            )
            // 法棍包
            BagSketch.Kind.BAGUETTE -> BagOutline(
                body = "M40 112C40 102 48 98 58 98H142C152 98 160 102 160 112V148C160 158 152 162 142 162H58C48 162 40 158 40 148Z",
                side = "M160 112L170 106V144L160 148", rim = "M58 98H142",
                left = PointF(54f, 100f), right = PointF(146f, 100f),
                face = RectF(56f, 106f, 144f, 156f), aspect = 0.5f,
            )
            // 流浪包
            BagSketch.Kind.HOBO -> BagOutline(
                body = "M48 84C70 106 130 106 152 84C164 120 158 160 140 172C116 184 84 184 60 172C42 160 36 120 48 84Z",
                side = null, rim = "M48 84C70 106 130 106 152 84",
                left = PointF(50f, 86f), right = PointF(150f, 86f),
                face = RectF(66f, 112f, 134f, 166f), aspect = 0.85f,
            )
            // 新月包
            BagSketch.Kind.CRESCENT -> BagOutline(
                body = "M34 100C68 132 132 132 166 100C162 150 132 172 100 172C68 172 38 150 34 100Z",
                side = null, rim = "M34 100C68 132 132 132 166 100",
                left = PointF(38f, 102f), right = PointF(162f, 102f),
                face = RectF(70f, 130f, 130f, 162f), aspect = 0.58f,
            )
            // 水桶包
            BagSketch.Kind.BUCKET -> BagOutline(
                body = "M58 86H142L150 166C150 174 142 178 134 178H66C58 178 50 174 50 166Z",
                side = "M58 86C58 76 142 76 142 86", rim = "M58 86C74 94 126 94 142 86",
                left = PointF(62f, 88f), right = PointF(138f, 88f),
                face = RectF(64f, 110f, 136f, 168f), aspect = 1.05f,
            )
            // 马鞍包
            BagSketch.Kind.SADDLE -> BagOutline(
                body = "M54 88H146C150 132 134 176 100 176C66 176 50 132 54 88Z",
                side = "M146 88L156 82C160 128 146 166 124 172", rim = "M54 88H146",
                left = PointF(58f, 90f), right = PointF(142f, 90f),
                face = RectF(64f, 96f, 136f, 158f), aspect = 0.95f,
            )
            // 翻盖包
            BagSketch.Kind.FLAP_BAG -> BagOutline(
                body = "M46 92H154V166C154 172 150 176 144 176H56C50 176 46 172 46 166Z",
                side = "M154 92L166 84V160L154 168", rim = "M46 92H154",
                left = PointF(52f, 92f), right = PointF(148f, 92f),
                face = RectF(54f, 98f, 146f, 170f), aspect = 0.8f,
            )
            // 手拿包
            BagSketch.Kind.CLUTCH -> BagOutline(
                body = "M30 110H170V162C170 166 166 168 162 168H38C34 168 30 166 30 162Z",
                side = null, rim = "M30 110H170",
                left = PointF(36f, 110f), right = PointF(164f, 110f),
                face = RectF(40f, 114f, 160f, 164f), aspect = 0.4f,
            )
            // 腕包
            BagSketch.Kind.WRISTLET -> BagOutline(
                body = "M54 104H146V162C146 166 142 170 138 170H62C58 170 54 166 54 162Z",
                side = null, rim = "M54 104H146",
                left = PointF(60f, 104f), right = PointF(140f, 104f),
                face = RectF(62f, 110f, 138f, 164f), aspect = 0.6f,
            )
            // 圆筒包
            BagSketch.Kind.BARREL -> BagOutline(
                body = "M40 106C40 92 50 88 60 88H140C150 88 160 92 160 106V150C160 164 150 168 140 168H60C50 168 40 164 40 150Z",
                side = "M160 106C174 108 174 148 160 150", rim = "M60 88H140",
                left = PointF(72f, 88f), right = PointF(128f, 88f),
                face = RectF(60f, 104f, 140f, 158f), aspect = 0.62f,
            )
            // 波士顿包
            BagSketch.Kind.BOSTON -> BagOutline(
                body = "M42 170L50 108C54 94 70 86 86 86H114C130 86 146 94 150 108L158 170Z",
                side = "M158 170L168 162L160 106C158 98 154 94 150 92",
                rim = "M56 98C66 90 76 88 86 88H114C124 88 134 90 144 98",
                left = PointF(74f, 88f), right = PointF(126f, 88f),
                face = RectF(60f, 112f, 140f, 164f), aspect = 0.72f,
            )
            // 腰包
            BagSketch.Kind.WAIST -> BagOutline(
                body = "M42 122C42 104 70 98 100 98C130 98 158 104 158 122C158 146 130 156 100 156C70 156 42 146 42 122Z",
                side = null, rim = "M50 110C66 102 134 102 150 110",
                left = PointF(42f, 124f), right = PointF(158f, 124f),
                face = RectF(70f, 116f, 130f, 148f), aspect = 0.5f,
            )
            // 双肩包
            BagSketch.Kind.BACKPACK -> BagOutline(
                body = "M62 64C62 50 76 44 100 44C124 44 138 50 138 64V172C138 178 134 182 128 182H72C66 182 62 178 62 172Z",
                side = "M138 64L148 70V176L138 182", rim = "M66 62C74 52 126 52 134 62",
                left = PointF(90f, 45f), right = PointF(110f, 45f),
                face = RectF(72f, 112f, 128f, 170f), aspect = 1.38f,
            )
        }
    }
}
