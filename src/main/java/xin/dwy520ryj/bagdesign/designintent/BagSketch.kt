/*
 * Holds one bag outline for an intent sheet and derives display text and a packed color from it.
 * The outline has a shape kind, a title, part keys, and optional size, color, texture and
 * material. The companion picks a Kind in two stages: first by keyword matching on the template
 * key and the recipe category, then by the proportions of the recipe body.
 */
package xin.dwy520ryj.bagdesign.designintent

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * 意向单的包型轮廓。
 */
data class BagSketch(
    val kind: Kind, val title: String, val parts: List<String>,
    val partTitles: List<String>? = null, val widthMm: Double? = null, val heightMm: Double? = null,
    val colorHex: String? = null, val texture: ByteArray? = null, val repeatMm: Double? = null,
    val material: String? = null,
) {
    /**
     * wire is the serialized name; title is the Chinese display name.
     */
    enum class Kind(val wire: String, val title: String) {
        TOTE("tote", "托特包"), TRAPEZOID("trapezoid", "梯形托特"), BAGUETTE("baguette", "腋下包"),
        HOBO("hobo", "流浪包"), CRESCENT("crescent", "月牙包"), BUCKET("bucket", "水桶包"), SADDLE("saddle", "马鞍包"),
        FLAP_BAG("flapBag", "翻盖包"), CLUTCH("clutch", "手拿包"), WRISTLET("wristlet", "腕带包"),
        BARREL("barrel", "圆筒包"), BOSTON("boston", "波士顿包"), WAIST("waist", "腰包"), BACKPACK("backpack", "双肩背包"),
    }

    /**
     * Both sizes must be present, and each is truncated toward zero, so width 320.7 and height 240
     * give "320×240 mm".
     */
    val shapeStep: String get() = if (widthMm != null && heightMm != null) "${title}轮廓 ${widthMm.toInt()}×${heightMm.toInt()} mm" else "${title}轮廓"

    val partsStep: String?
        get() {
            // partTitles wins even when empty; otherwise part keys missing from partNames are
            // silently dropped.
            val labels = partTitles ?: parts.mapNotNull { partNames[it] }
            return if (labels.isEmpty()) null else labels.joinToString(" · ")
        }

    val color: Int? get() {
        val hex = colorHex ?: return null
        // Only the "#RRGGBB" form is accepted, so shorthand or alpha forms yield null.
        if (!hex.startsWith("#") || hex.length != 7) return null
        val value = hex.drop(1).toLongOrNull(16) ?: return null
        // Alpha is forced to opaque, so "#FF0000" becomes 0xFFFF0000, which is negative as an Int.
        return (value or 0xFF000000L).toInt()
    }

    companion object {
        val partNames = MakeForm.partOptions.associate { it.first to it.second }
        private val keywords = listOf(
            "trapezoid" to Kind.TRAPEZOID, "mini-backpack" to Kind.BACKPACK, "backpack" to Kind.BACKPACK,
            "crescent" to Kind.CRESCENT, "hobo" to Kind.HOBO, "bucket" to Kind.BUCKET, "saddle" to Kind.SADDLE,
            "satchel" to Kind.FLAP_BAG, "messenger" to Kind.FLAP_BAG, "box" to Kind.FLAP_BAG, "phone" to Kind.FLAP_BAG,
            "clutch" to Kind.CLUTCH, "wristlet" to Kind.WRISTLET, "barrel" to Kind.BARREL, "duffel" to Kind.BARREL,
            "boston" to Kind.BOSTON, "shell" to Kind.BOSTON, "waist" to Kind.WAIST, "sling" to Kind.WAIST,
            "baguette" to Kind.BAGUETTE, "shoulder" to Kind.BAGUETTE, "crossbody" to Kind.BAGUETTE,
            "shopper" to Kind.TOTE, "tote" to Kind.TOTE,
        )

        /** 由模版 key / 配方 category / 形状启发式 → 包型 */
        fun kind(templateKey: String?, recipe: JSONValue?): Kind {
            val token = listOf(templateKey ?: "", recipe?.get("category")?.stringValue ?: "").map { it.lowercase() }
            // Both lists are checked in order, so "shoulder tote" gives BAGUETTE because
            // "shoulder" precedes "tote", and the template key is checked before the category.
            for (keyword in token) for ((key, kind) in keywords) if (key in keyword) return kind
            val body = recipe?.get("body")
            // A missing width or height falls back to 300 by 240.
            val w = body?.get("width")?.doubleValue ?: 300.0
            val h = body?.get("height")?.doubleValue ?: 240.0
            val topCurve = body?.get("topCurve")?.doubleValue
            // For example, with width 300 and height 200, 200 is below 210, so the kind is
            // CRESCENT.
            if (topCurve != null && topCurve < -20) return if (h < w * 0.7) Kind.CRESCENT else Kind.HOBO
            // With width 300, the height must exceed 345 for BACKPACK, or fall below 135 for
            // CLUTCH.
            if (h > w * 1.15) return Kind.BACKPACK
            if (h < w * 0.45) return Kind.CLUTCH
            return Kind.TOTE
        }
    }

}

/**
 * Each entry is written in SVG path commands (M, H, V, L, C, Z).
 */
val WireframeBagDesign = listOf(
    "M52 92H136V176H52Z",
    "M136 92L156 80V162L136 176",
    "M52 92L72 80H156",
    "M74 92C74 58 114 58 114 92",
    "M56 92C56 18 132 18 132 92",
    "M70 118H116V160H70Z",
)
