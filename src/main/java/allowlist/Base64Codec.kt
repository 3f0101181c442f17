/*
 * Decodes base64-looking text into printable ASCII. It tries the standard alphabet first, then the
 * URL-safe one, and returns an empty string when neither gives printable bytes.
 */
package allowlist

import com.altatix.gitleaks.codec.EncodingKind
import java.util.Base64

object Base64Codec : PatternCodec {
    private val base64Pattern: String = "[\\w\\/+-]{16,}={0,2}"

    override fun getEncodingKind(): EncodingKind = EncodingKind.BASE64
    override fun getPattern(): String = base64Pattern

    override fun decode(input: String): String {
        // Text with no digit and none of these symbols is rejected before decoding. This stops
        // long plain words that match the pattern from being decoded.
        if (!input.any { it in "0123456789+/-_" }) return ""

        decodeStandard(input)?.takeIf { CodecUtil.isPrintableBytes(it) }?.let {
            return String(it, Charsets.US_ASCII)
        }

        decodeUrlSafe(input)?.takeIf { CodecUtil.isPrintableBytes(it) }?.let {
            return String(it, Charsets.US_ASCII)
        }

        return ""
    }

    private fun decodeStandard(input: String): ByteArray? {
        if (input.length % 4 != 0) return null
        return try {
            Base64.getDecoder().decode(input)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun decodeUrlSafe(input: String): ByteArray? {
        // Padded input is left to the standard decoder. A length of 4n+1 can never be valid
        // unpadded base64, so it is skipped.
        if ('=' in input || input.length % 4 == 1) return null
        return try {
            Base64.getUrlDecoder().decode(input)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
