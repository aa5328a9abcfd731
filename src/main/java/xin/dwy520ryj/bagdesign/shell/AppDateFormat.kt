package xin.dwy520ryj.bagdesign.shell

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Global ISO-8601 parsing + `yyyy-MM-dd HH:mm:ss` display formatting, public
 * so screens can sort/format dates.
 */
object AppDateFormat {
    /**
     * The ISO parsers pin UTC so that the literal 'Z' patterns, which read no offset, treat the
     * time as UTC. Offset patterns take the zone from the text itself.
     */
    private val isoFractional = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoInternet = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoZulu = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoZuluFractional = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * No time zone is set, so output uses the default zone, and UTC input displays as local time.
     */
    private val display = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * The first pattern that parses wins. Returns null if none match.
     */
    fun date(from: String): Date? =
        listOf(isoZuluFractional, isoFractional, isoZulu, isoInternet)
            .firstNotNullOfOrNull { formatter -> runCatching { formatter.parse(from) }.getOrNull() }

    /**
     * Falls back to the raw input when no pattern parses it.
     */
    fun full(value: String): String = date(value)?.let { display.format(it) } ?: value

    fun full(date: Date): String = display.format(date)
}
