package xin.dwy520ryj.bagdesign.make

import java.util.Locale

import xin.dwy520ryj.bagdesign.bridge.JSONValue

data class MakePanelState(
    var audience: String = "beginner",
    var stale: Boolean = false,
    var projectRevision: Int = 0,
    var home: Home = Home(),
    var preflight: Preflight = Preflight(),
    var stages: List<Stage> = emptyList(),
    var current: Step? = null,
    var position: Position = Position(),
    var rework: Rework? = null,
) {

    data class Checkpoint(
        var key: String = "",
        var kind: String = "",
        var name: String = "",
        var criteria: List<String> = emptyList(),
        var failures: List<Failure> = emptyList(),
    )

    /** 步骤 key 的友好标题；找不到时回退到 key 本身。 */
    fun title(forStep: String): String {
        /**
         * Stage steps win over current and rework; the first stage holding the key decides.
         */
        for (stage in stages) {
            val s = stage.steps.firstOrNull { it.key == forStep }
            if (s != null) return s.title
        }
        if (current?.key == forStep) {
            // An empty current title falls through to the rework title or the key.
            current?.title?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        if (rework?.returnTo?.key == forStep) {
            rework?.returnTo?.title?.let { return it }
        }
        return forStep
    }

    companion object {
        /** 把 6.0 整数显示成 6；否则显示一位小数。 */
        fun number(value: Double): String =
            if (value == Math.rint(value)) value.toInt().toString() else "%.1f".format(Locale.US, value)

        /** 材料数量 → "600 毫升" / "2.5 米" / "3 件"；数量为 null 时返回 null。 */
        fun amount(amount: Double?, unit: String): String? {
            if (amount == null) return null
            if (unit == "sqft") { // 平方英尺换算成平方米
                // 0.092903 square metres per square foot, so 100 sqft gives 9.2903 and shows as
                // "9.29 平方米", while 200 sqft gives 18.5806 and shows as "18.6 平方米".
                val m2 = amount * 0.092903
                // Areas under 10 m² keep two decimals so small pieces don't round to zero; larger
                // ones use number().
                return (if (m2 >= 10.0) number(m2) else "%.2f".format(Locale.US, m2)) + " 平方米"
            }
            val n = number(amount)
            return when (unit) {
                "ml" -> "$n 毫升"
                "mm" -> "$n 毫米"
                "cm" -> "$n 厘米"
                "m" -> "$n 米"
                "bottle" -> "$n 瓶"
                "m2" -> "$n 平方米"
                "spool" -> "$n 轴"
                "pcs" -> "$n 件"
                "g" -> "$n 克"
                else -> if (unit.isEmpty()) n else "$n $unit"
            }
        }

        /** 从 JSON 解码；不是对象就返回 null。 */
        fun from(json: JSONValue): MakePanelState? {
            if (json !is JSONValue.Obj) return null
            return MakePanelState(
                audience = json["audience"]?.stringValue ?: "beginner",
                stale = flag(json["stale"]),
                projectRevision = int_(json["projectRevision"]),
                home = json["home"]?.takeIf { it !is JSONValue.Null }?.let { home(it) } ?: Home(),
                preflight =
                    json["preflight"]?.takeIf { it !is JSONValue.Null }?.let { preflight(it) }
                        ?: Preflight(),
                stages = items(json["stages"]).mapNotNull { stage(it) },
                current = json["current"]?.takeIf { it !is JSONValue.Null }?.let { step(it) },
                position = json["position"]?.takeIf { it !is JSONValue.Null }?.let { position(it) }
                    ?: Position(),
                rework = json["rework"]?.takeIf { it !is JSONValue.Null }?.let { rework(it) },
            )
        }

    }
}
