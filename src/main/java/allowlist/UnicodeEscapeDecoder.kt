package allowlist

import com.altatix.gitleaks.codec.EncodingKind

/**
 * Unicode escape codec for JavaScript/JAVA/Notation strings. Matches and decodes
 * `U+2020 [space or end of string]` and `\u7f51`, `\\u7f51` sequences into their
 * corresponding Unicode characters.
 */
object UnicodeEscapeDecoder : PatternCodec {

    override fun getEncodingKind(): EncodingKind = EncodingKind.UNICODE

    override fun getPattern(): String = """(?:(?:U\+[a-fA-F0-9]{4}(?:\s|${'$'}))+|(?i)(?:\\{1,2}u[a-fA-F0-9]{4})+)"""

    private val uPlusRegex = RegexPattern.compile("""(?:U\+[a-fA-F0-9]{4}(?:\s|${'$'}))+""")
    private val escapeRegex = RegexPattern.compile("""(?i)\\{1,2}u([a-fA-F0-9]{4})""")
    private val fullEscapeRegex = RegexPattern.compile("""(?i)(?:\\{1,2}u[a-fA-F0-9]{4})+""")
    private val whitespaceRegex = Regex("\\s+")

    override fun decode(input: String): String {
        var result = input

        // U+ notation -- each contiguous U+ sequence decoded independently
        val uPlusMatches = uPlusRegex.findAllRanges(input)
            .map { input.substring(it[0], it[1]) }
        // U+ blocks take precedence. If any are found, backslash escapes in the same input are
        // left undecoded.
        if (uPlusMatches.isNotEmpty()) {
            for (match in uPlusMatches) {
                val decoded = decodeUPlus(match)
                if (decoded.isNotEmpty() && decoded != match) {
                    // Blocks are handled in input order, so each `replaceFirst` hits the earliest
                    // remaining copy of that block's text.
                    result = result.replaceFirst(match, decoded)
                }
            }
            return result
        }

        // \u / \\u escapes -- each contiguous sequence decoded independently
        val escapeMatches = fullEscapeRegex.findAllRanges(input)
            .map { input.substring(it[0], it[1]) }
        if (escapeMatches.isNotEmpty()) {
            for (match in escapeMatches) {
                val decoded = decodeEscapes(match)
                if (decoded.isNotEmpty() && decoded != match) {
                    result = result.replaceFirst(match, decoded)
                }
            }
            return result
        }

        return result
    }

    private fun decodeUPlus(block: String): String {
        val sb = StringBuilder()
        // For example, `U+0041 U+0042 ` trims and splits into two tokens and yields `AB`. Tokens
        // without the `U+` prefix or shorter than six characters are skipped.
        for (token in block.trim().split(whitespaceRegex)) {
            if (token.startsWith("U+") && token.length >= 6) {
                val hex = token.substring(2)
                val cp = hex.toIntOrNull(16)
                if (cp != null) appendCodePoint(sb, cp)
            }
        }
        // Returning the block itself when nothing decoded makes `decode` skip it, since `decoded
        // != match` fails.
        return if (sb.isEmpty()) block else sb.toString()
    }

    private fun decodeEscapes(block: String): String {
        val sb = StringBuilder()
        val matches = escapeRegex.findAllGroupRanges(block)
        for (m in matches) {
            val cp = block.substring(m[2], m[3]).toIntOrNull(16)
            if (cp != null) appendCodePoint(sb, cp)
        }
        return if (sb.isEmpty()) block else sb.toString()
    }

    // Surrogate code points are replaced with U+FFFD
    private fun appendCodePoint(sb: StringBuilder, cp: Int) {
        if (cp in 0xD800..0xDFFF) {
            sb.append('\uFFFD')
        } else {
            sb.appendCodePoint(cp)
        }
    }
}
