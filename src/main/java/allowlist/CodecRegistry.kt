/*
 * Lists the codecs in priority order and joins their patterns into one alternation, with one
 * capture group per codec.
 */
package allowlist

object CodecRegistry {
    val codecs: List<PatternCodec> = listOf(
        PercentDecoder,
        UnicodeEscapeDecoder,
        HexDecoder,
        Base64Codec,
    )

    val combinedPattern: RegexPattern = RegexPattern.compile(codecs.joinToString("|") { it.toPatternGroup() })

    /**
     * With four codecs, PercentDecoder ranks 4 and Base64Codec ranks 1.
     */
    fun priorityOf(codec: PatternCodec): Int = codecs.size - codecs.indexOf(codec)

    private fun PatternCodec.toPatternGroup(): String = "(${pattern})"
}
