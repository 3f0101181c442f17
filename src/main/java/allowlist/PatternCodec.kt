package allowlist

import com.altatix.gitleaks.codec.EncodingKind

/**
 * Each codec reports one encoding kind and one pattern, and decodes a search string.
 */
interface PatternCodec {
    val kind: EncodingKind
    val pattern: String

    fun decode(search: String): String
}
