/*
 * Parses ISO-8601 timestamp strings by trying four UTC formatters in turn, after first fitting any
 * seconds fraction to milliseconds. It also formats dates as `yyyy-MM-dd HH:mm:ss` in the default
 * time zone, since the display formatter sets no zone. The string overload of full needs no
 * separate parse step by the caller.
 */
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
    private val isoFractional = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoInternet = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoZulu = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val isoZuluFractional = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val display = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Captures the time up to seconds and the digits after the dot, so only a fraction that
     * follows a T-time is rewritten: ".5" becomes ".500" and ".123456" becomes ".123".
     */
    private val secondsFraction = Regex("""(T\d{2}:\d{2}:\d{2})\.(\d+)""")

    /**
     * Pads or trims the seconds fraction to the three digits that the SSS patterns read as milliseconds.
     */
    private fun normalizedFraction(value: String): String =
        secondsFraction.replace(value) { m -> m.groupValues[1] + "." + m.groupValues[2].padEnd(3, '0').take(3) }

    fun date(from: String): Date? {
        val normalized = normalizedFraction(from)
        // Keeps the first formatter whose parse doesn't throw; null when all four fail.
        return listOf(isoZuluFractional, isoFractional, isoZulu, isoInternet)
            .firstNotNullOfOrNull { formatter -> runCatching { formatter.parse(normalized) }.getOrNull() }
    }

    /**
     * Unparseable input is shown unchanged instead of blank.
     */
    fun full(value: String): String = date(value)?.let { display.format(it) } ?: value

    fun full(date: Date): String = display.format(date)
}
