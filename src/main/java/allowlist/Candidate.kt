package allowlist

import com.altatix.gitleaks.codec.Span

/**
 * Represents a codec with a span. Used as an intermediate step when
 * [Decoder] is deciding which codec to use for a given span.
 */
class Candidate(val codec: PatternCodec, val span: Span) {
    /**
     * Looked up in CodecRegistry on every access, not stored.
     */
    val priority: Int get() = CodecRegistry.priorityOf(codec)
}
