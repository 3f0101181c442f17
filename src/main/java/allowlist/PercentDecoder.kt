/*
 * Decodes percent escapes in a matched span. Each `%` followed by two hex digits becomes one
 * character, and every other character, including text between escapes, is copied unchanged.
 */
package allowlist

import com.altatix.gitleaks.codec.EncodingKind

/**
 * Percent-decoding codec used for URL-encoded values (e.g., %65 -> 'e').
 *
 * Returns an empty string when a decoded byte is not printable.
 */
object PercentDecoder : PatternCodec {

    override fun getEncodingKind(): EncodingKind = EncodingKind.PERCENT

    /**
     * Greedy: matches from the first two-digit escape to the last one, so any plain text between
     * them is part of the span.
     */
    override fun getPattern(): String = """%[0-9A-Fa-f]{2}(?:.*%[0-9A-Fa-f]{2})?"""

    override fun decode(input: String): String {
        val sb = StringBuilder(input.length)
        var i = 0
        while (i < input.length) {
            if (input[i] == '%' && i + 2 < input.length) {
                val hi = CodecUtil.hexValue(input[i + 1])
                val lo = CodecUtil.hexValue(input[i + 2])
                if (hi >= 0 && lo >= 0) {
                    val code = (hi shl 4) or lo
                    // One escape outside 9..126 rejects the whole span. For example, `%41%00`
                    // returns an empty string.
                    if (!CodecUtil.isPrintable(code)) return ""
                    sb.append(code.toChar())
                    i += 3
                    continue
                }
            }
            sb.append(input[i])
            i++
        }
        return sb.toString()
    }
}
