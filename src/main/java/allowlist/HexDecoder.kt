package allowlist

import com.altatix.gitleaks.codec.EncodingKind

/**
 * Codec for runs of at least 32 hex digits, decoded two digits per character.
 *
 * Input of odd length, input without any decimal digit and output containing
 * non-printable bytes are rejected with an empty result.
 */
object HexDecoder : PatternCodec {

    override fun getEncodingKind(): EncodingKind = EncodingKind.HEX

    /**
     * At least 32 digits, so any result is at least 16 characters.
     */
    override fun getPattern(): String = """[0-9A-Fa-f]{32,}"""

    override fun decode(input: String): String {
        if (input.length % 2 != 0) return ""
        // A run made only of the letters a-f is not taken as hex
        if (input.none { it in '0'..'9' }) return ""
        val sb = StringBuilder(input.length / 2)
        for (i in input.indices step 2) {
            val hi = CodecUtil.hexValue(input[i])
            val lo = CodecUtil.hexValue(input[i + 1])
            // Can only fail when decode is called directly on non-pattern input.
            if (hi < 0 || lo < 0) return ""
            val code = (hi shl 4) or lo
            // One out-of-range byte rejects the whole input.
            if (!CodecUtil.isPrintable(code)) return ""
            sb.append(code.toChar())
        }
        return sb.toString()
    }
}
