/*
 * Builds the lists of colour cards shown for a material and maps hex codes to preset names and
 * display labels. `cards` merges named presets, the fixed `bag` palette and recent hex codes into
 * one de-duplicated list. `nameFor` and `labeledName` both look names up in `bag`. `colorFromHex`
 * turns a hex string into a Compose colour.
 */
package xin.dwy520ryj.bagdesign.materials

import androidx.compose.ui.graphics.Color
import xin.dwy520ryj.bagdesign.shell.DisplayName

object ColorSwatchCatalog {

    val bag: List<ColorSwatch> = listOf(
        ColorSwatch("黑色", "#1A1A1A"),
        ColorSwatch("酒红色", "#5B1E2A"),
        ColorSwatch("焦糖", "#9A6233"),
        ColorSwatch("干邑", "#8C4A22"),
        ColorSwatch("驼色", "#C4A574"),
        ColorSwatch("浅米色", "#E8DCC8"),
        ColorSwatch("奶油", "#E8D5B7"),
        ColorSwatch("米白色", "#EDE3CF"),
        ColorSwatch("象牙白", "#F3EDE0"),
        ColorSwatch("裸粉", "#C9A9A6"),
        ColorSwatch("砖红", "#8B3A2A"),
        ColorSwatch("铁锈", "#A0522D"),
        ColorSwatch("橄榄", "#4F5A2E"),
        ColorSwatch("墨绿", "#1E3A2F"),
        ColorSwatch("藏青", "#1F2A44"),
        ColorSwatch("芥末", "#C9A23F"),
        ColorSwatch("卡其", "#B8A07A"),
        ColorSwatch("灰褐", "#6B5E54"),
        ColorSwatch("巧克力", "#3B2416"),
        ColorSwatch("深棕", "#4A2C1A"),
        ColorSwatch("炭灰色", "#3C3C3E"),
        ColorSwatch("雪白", "#F7F4EE"),
        ColorSwatch("正红", "#B3202A"),
        ColorSwatch("暖灰", "#8A8178"),
    )

    /** 叠加：先收起有名字的预设色（预设顶到前），再箱包色、历史色；全部按 hex 或名称去重。 */
    fun cards(
        presets: List<MaterialPanelState.ColorPreset>,
        hexAllowed: Boolean,
        recent: List<String> = emptyList(),
    ): List<ColorSwatch> {
        // Holds uppercased hex codes, so differences in case do not create duplicates.
        val seenHex = LinkedHashSet<String>()
        val seenName = LinkedHashSet<String>()
        val out = ArrayList<ColorSwatch>()

        fun add(c: ColorSwatch) {
            val h = c.hex.uppercase()
            // A card is dropped if either its hex or its name was already seen, and the first one
            // wins. So a preset named 黑色 with a different hex hides the `bag` 黑色 entry.
            if (h in seenHex || c.name in seenName) return
            seenHex.add(h)
            seenName.add(c.name)
            out.add(c)
        }

        // 1. 有名字的预设色，顶到最前
        presets.forEach { add(ColorSwatch(it.name, it.hex)) }

        // 2. 【箱包颜色】预设（只在 hexAllowed 时显示）
        if (hexAllowed) {
            bag.forEach { add(it) }

            // 3. 历史色
            recent.forEach { hex ->
                val name = nameFor(hex) ?: hex
                add(ColorSwatch(name, hex))
            }
        }
        return out
    }

    // 返回 bag 中同 hex（不区分大小写）的名称，找不到时返回 null。
    fun nameFor(hex: String): String? {
        val h = hex.uppercase()
        return bag.firstOrNull { it.hex.uppercase() == h }?.name
    }

    /**
     * 显示名 = 同 hex 的预设名拼上去掉 hex 后的修饰词(经 DisplayName.zh)。
     * 去掉 hex 后无修饰词或 engineName 不含 hex 时，退回 DisplayName.zh(engineName)，
     * 若其中不含预设名则在前面补上预设名。
     * hex 非预设 → 等价 DisplayName.zh(engineName)。
     */
    fun labeledName(engineName: String, hex: String): String {
        val preset = nameFor(hex)
        // For example, engineName "#9A6233 Matte" with hex "#9a6233" gives the descriptor "Matte".
        val descriptor = engineName.replace(hex, "", ignoreCase = true).trim()
        return when {
            // `descriptor != engineName` shows that the hex really appeared in engineName. The
            // example above yields 焦糖 followed by `DisplayName.zh("Matte")`.
            preset != null && descriptor.isNotEmpty() && descriptor != engineName -> "$preset${DisplayName.zh(descriptor)}"
            else -> {
                val translated = DisplayName.zh(engineName)
                // The preset name is added only when the translation lacks it, so it never appears
                // twice.
                if (preset == null || translated.contains(preset)) translated else "$preset$translated"
            }
        }
    }

    /**
     * Matching on either hex or name mirrors the de-duplication rule in `cards`.
     */
    fun matches(preset: MaterialPanelState.ColorPreset, swatch: ColorSwatch): Boolean =
        preset.hex.equals(swatch.hex, ignoreCase = true) || preset.name == swatch.name
}

fun colorFromHex(hex: String): Color {
    val s = hex.removePrefix("#")
    // Unparsable text falls back to mid-grey 0x888888. Only the low 24 bits are read as RGB, and
    // alpha keeps the `Color` default.
    val v = s.toLongOrNull(16) ?: 0x888888L
    return Color(
        red = ((v shr 16) and 0xFF) / 255f,
        green = ((v shr 8) and 0xFF) / 255f,
        blue = (v and 0xFF) / 255f,
    )
}
