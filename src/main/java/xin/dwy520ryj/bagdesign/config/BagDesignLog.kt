package xin.dwy520ryj.bagdesign.config

import android.util.Log
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import xin.dwy520ryj.bagdesign.diagnostics.BreadcrumbLog

/** Category-scoped logger that writes one compact JSON object per line to logcat. */
class BagDesignLog private constructor(val category: String) {
    fun debug(message: String, fields: Map<String, String> = emptyMap()) =
        emit(Level.DEBUG, message, fields)

    fun info(message: String, fields: Map<String, String> = emptyMap()) =
        emit(Level.INFO, message, fields)

    fun warn(message: String, fields: Map<String, String> = emptyMap()) =
        emit(Level.WARN, message, fields)

    fun error(message: String, fields: Map<String, String> = emptyMap()) =
        emit(Level.ERROR, message, fields)

    private fun emit(level: Level, message: String, fields: Map<String, String>) {
        val record = line(level.id, category, message, fields)
        Log.println(level.priority, TAG, record)
        // WARN and ERROR lines also enter the breadcrumb log, with the
        // fields appended as sorted key=value pairs; DEBUG and INFO are excluded.
        if (level != Level.DEBUG && level != Level.INFO) {
            // Sorting makes equal fields give equal text: {b=2, a=1} becomes "a=1 b=2".
            val digest = fields.toSortedMap().entries
                .joinToString(" ") { (key, value) -> "$key=$value" }
            // The sink is read once per line; while it is null, WARN and ERROR lines still reach
            // logcat first.
            breadcrumbs?.record(
                level = level.id,
                category = category,
                message = if (digest.isEmpty()) message else "$message $digest",
            )
        }
    }

    private enum class Level(val id: String, val priority: Int) {
        DEBUG("debug", Log.DEBUG),
        INFO("info", Log.INFO),
        WARN("warn", Log.WARN),
        ERROR("error", Log.ERROR),
    }

    companion object {
        private const val TAG = "BagDesign"

        /**
         * The constructor is private, so these three categories are the only instances.
         */
        val app = BagDesignLog("app")
        val bridge = BagDesignLog("bridge")
        val unity = BagDesignLog("unity")

        /**
         * Optional breadcrumb sink for WARN and ERROR lines. Stays null
         * until set; while null, lines only go to logcat.
         */
        @Volatile
        var breadcrumbs: BreadcrumbLog? = null

        /** Builds one deterministically-ordered compact JSON object. */
        fun line(
            level: String,
            category: String,
            message: String,
            fields: Map<String, String>,
            now: Long = System.currentTimeMillis(),
        ): String {
            // The output is sorted by key, so f.* fields land between category and level, e.g.
            // {"category":"app","f.id":"7","level":"warn","message":"x","ts":5}.
            val record = buildJsonObject {
                put("ts", JsonPrimitive(now))
                put("level", JsonPrimitive(level))
                put("category", JsonPrimitive(category))
                put("message", JsonPrimitive(message))
                // Field keys get an "f." prefix so a field cannot overwrite ts, level, category or
                // message; a field named "message" becomes "f.message".
                for ((key, value) in fields) put("f.$key", JsonPrimitive(value))
            }
            // The JSON primitives supply value escaping. The explicit sort keeps
            // the field order stable.
            return record.entries.sortedBy { it.key }
                .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                    "\"$key\":$value"
                }
        }
    }
}
