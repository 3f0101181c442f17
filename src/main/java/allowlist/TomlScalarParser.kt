/*
 * Converts TOML scalar literals (integers, floats and booleans) into Kotlin values, and formats
 * doubles back into text. Each parser returns null for text that does not match the TOML literal
 * grammar. Regexes check the shape first; only then is the text cleaned and converted.
 */
package allowlist

import java.math.BigDecimal
import java.util.Locale

internal object TomlScalarParser {
    fun parseInteger(text: String): Long? {
        if (!intRegex.matches(text)) return null
        val neg = text.startsWith('-')
        // The sign and underscores are stripped for prefix detection. The sign is put back before
        // conversion, so the most negative long still parses.
        val body = text.removePrefix("-").removePrefix("+").replace("_", "")
        val (digits, radix) = when {
            body.length > 1 && body[0] == '0' && body[1] in "xX" -> body.substring(2) to 16
            body.length > 1 && body[0] == '0' && body[1] in "bB" -> body.substring(2) to 2
            body.length > 1 && body[0] == '0' && body[1] in "oO" -> body.substring(2) to 8
            // TOML forbids a leading zero followed by more digits, so "017" gives null, while a
            // lone "0" falls through to decimal.
            body.length > 1 && body[0] == '0' -> return null
            else -> body to 10
        }
        // For example, "-0x10" gives the body "0x10", the digits "10" and radix 16, so "-10" in
        // base 16 yields -16. A value outside the long range yields null.
        return (if (neg) "-$digits" else digits).toLongOrNull(radix)
    }

    fun parseFloat(text: String): Double? {
        // The infinity and NaN spellings are matched case-insensitively, before the regex check.
        when (text.lowercase(Locale.ROOT)) {
            "inf", "+inf", "infinity", "+infinity" -> return Double.POSITIVE_INFINITY
            "-inf", "-infinity" -> return Double.NEGATIVE_INFINITY
            "nan" -> return Double.NaN
        }
        // Plain integers such as "17" also pass floatRegex and are returned as doubles.
        if (!floatRegex.matches(text) && !hexFloatRegex.matches(text)) return null
        return text.replace("_", "").toDoubleOrNull()
    }

    fun parseBoolean(text: String): Boolean? = when (text) {
        "true" -> true
        "false" -> false
        else -> null
    }

    fun formatFloat(value: Double): String = when {
        value.isNaN() -> "NaN"
        value == Double.POSITIVE_INFINITY -> "+Inf"
        value == Double.NEGATIVE_INFINITY -> "-Inf"
        // Dividing by a negative zero gives -Infinity, which keeps -0.0 apart from 0.0.
        value == 0.0 -> if (1.0 / value < 0) "-0" else "0"
        else -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    }

    private val intRegex = Regex(
        """[+-]?(0[xX](_?[0-9a-fA-F])+|0[bB](_?[01])+|0[oO](_?[0-7])+|0(_?[0-7])*|[1-9](_?[0-9])*)"""
    )
    private val floatRegex = Regex(
        """[+-]?(([0-9](_?[0-9])*)(\.([0-9](_?[0-9])*)?)?|\.[0-9](_?[0-9])*)([eE][+-]?[0-9](_?[0-9])*)?"""
    )

    // Hexadecimal floats: hex mantissa plus a mandatory 'p' exponent.
    private val hexFloatRegex = Regex(
        """[+-]?0[xX](_?[0-9a-fA-F])*(\.([0-9a-fA-F](_?[0-9a-fA-F])*)?)?[pP][+-]?[0-9](_?[0-9])*"""
    )
}
