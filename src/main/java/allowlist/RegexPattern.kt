package allowlist

import com.google.re2j.Pattern
import com.google.re2j.PatternSyntaxException

/**
 * A compiled RE2 regular expression together with its source text.
 */
class RegexPattern private constructor(
    val source: String,
    private val pattern: Pattern,
) {
    /** Number of capture groups (excluding the implicit group 0). */
    val groupCount: Int get() = pattern.groupCount()

    /** Whether the expression matches anywhere in [s] (unanchored find). */
    fun containsMatch(s: CharSequence): Boolean = pattern.matcher(s).find()

    /**
     * Non-overlapping matches over [s], returned as `(start, end)` pairs.
     */
    fun findAllRanges(s: String): List<IntArray> {
        val out = mutableListOf<IntArray>()
        val m = pattern.matcher(s)
        var search = 0
        var lastEnd = -1
        do {
            // After an empty match at the very end, search becomes s.length + 1 and the loop
            // stops.
            if (search > s.length || !m.find(search)) {
                break
            }
            val start = m.start()
            val end = m.end()
            // An empty match right where the previous match ended is skipped. For example, a* on
            // "ab" yields (0,1) and (2,2), but not (1,1).
            if (start == end && start == lastEnd) {
                search = nextIndex(s, end)
                continue
            }
            out += intArrayOf(start, end)
            lastEnd = end
            // After an empty match, advance one code point so the same empty match is not found
            // again. A surrogate pair is skipped as a unit.
            search = if (start == end) nextIndex(s, end) else end
        } while (true)
        return out
    }

    /**
     * Non-overlapping matches with full group ranges.
     * Returned as `[g0start, g0end, g1start, g1end, ...]`.
     * Unmatched optional groups yield a `-1` start and `end`.
     */
    @SuppressWarnings("NestedBlockDepth")
    fun findAllGroupRanges(s: String): List<IntArray> {
        val out = mutableListOf<IntArray>()
        val m = pattern.matcher(s)
        var search = 0
        var lastEnd = -1
        while (search <= s.length && m.find(search)) {
            val start = m.start()
            val end = m.end()
            if (start == end && start == lastEnd) {
                search = nextIndex(s, end)
                continue
            }
            // Two slots per group plus group 0; for example, two groups give six ints.
            val ranges = IntArray(2 * (m.groupCount() + 1))
            for (gi in 0..m.groupCount()) {
                ranges[gi * 2] = m.start(gi)
                ranges[gi * 2 + 1] = m.end(gi)
            }
            out += ranges
            lastEnd = end
            search = if (start == end) nextIndex(s, end) else end
        }
        return out
    }

    /**
     * Capture groups of the first match, in order. Element 0 is the whole match, element 1
     * the first capture group, etc. Unmatched optional groups are `""`. Returns `null` if there is
     * no match.
     */
    fun firstMatchGroups(s: CharSequence): List<String>? {
        val m = pattern.matcher(s)
        if (!m.find()) {
            return null
        }
        return (0..m.groupCount()).map { m.group(it) ?: "" }
    }

    private fun nextIndex(
        s: String,
        pos: Int,
    ): Int = if (pos < s.length && Character.isHighSurrogate(s[pos]) && pos + 1 < s.length) pos + 2 else pos + 1

    override fun toString(): String = source

    /**
     * Equality and hash use only the source text, so patterns compiled from the same string are
     * interchangeable as keys.
     */
    override fun equals(other: Any?): Boolean = other is RegexPattern && other.source == source

    override fun hashCode(): Int = source.hashCode()

    companion object {
        /**
         * Compile a regex into a [RegexPattern].
         */
        fun compile(regex: String): RegexPattern =
            try {
                RegexPattern(regex, Pattern.compile(regex))
            } catch (e: PatternSyntaxException) {
                throw RuleException("invalid regular expression '$regex': ${e.description}", e)
            }

        /** Union a list of patterns into a single non-capturing alternation. */
        fun union(patterns: List<RegexPattern>): RegexPattern = compile(patterns.joinToString(prefix = "(?:", postfix = ")", separator = "|") { it.source })
    }
}
