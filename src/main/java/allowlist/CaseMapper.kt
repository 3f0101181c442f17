package allowlist

/**
 * Code-point-wise case mapping.
 */
object CaseMapper {
    /** Map each code point to lower case. */
    fun toLowerCase(s: String): String = mapCodePoints(s, Character::toLowerCase)

    /** Map each code point to upper case. */
    fun toUpperCase(s: String): String = mapCodePoints(s, Character::toUpperCase)

    /** Applies [f] to each code point of [s]. */
    private fun mapCodePoints(
        s: String,
        f: (Int) -> Int,
    ): String =
        buildString(s.length) {
            // Maps whole code points, so a supplementary character is never split into separately
            // mapped surrogate halves.
            s.codePoints().forEach { cp -> appendCodePoint(f(cp)) }
        }
}
