package allowlist

/** Computes UTF-8 byte lengths from JDK chars via pure-Kotlin arithmetic (1/2/3/4 bytes per
 * codepoint). Used for Location column conversion and size caps.
 */
internal object Utf8Counter {
    fun utf8Length(s: CharSequence): Int = utf8RangeLength(s, 0, s.length)

    fun utf8RangeLength(s: CharSequence, start: Int, end: Int): Int {
        // A reversed range gives the negated length, so callers can subtract offsets either way.
        if (end < start) return -utf8RangeLength(s, end, start)
        var count = 0
        var i = start
        while (i < end) {
            // Indices past the string count as one byte each, so an overlong end never throws.
            if (i >= s.length) {
                count += 1
                i++
                continue
            }
            val c = s[i]
            when {
                c.code < 0x80 -> count += 1
                c.code < 0x800 -> count += 2
                // A pair counts 4 only when both halves lie inside the range. A lone or split
                // surrogate counts 3. Example: "é" gives 2, an emoji pair gives 4.
                c.isHighSurrogate() && i + 1 < minOf(end, s.length) && s[i + 1].isLowSurrogate() -> {
                    count += 4
                    i++
                }
                else -> count += 3
            }
            i++
        }
        return count
    }
}
