package allowlist

import com.altatix.gitleaks.codec.EncodingKind
import com.altatix.gitleaks.codec.Span

/**
 * Represents a single decoded span. Encoded data may contain several
 * variants of some text encoded in a variety of ways. This creates a tree
 * of possibilities. The chain of [DecodeStep] objects here represents a single
 * inner-most node from a potential decode tree.
 */
class DecodeStep(
    val parents: List<DecodeStep>,
    val rootSpan: Span,         // Span recursively mapped to the root matchSpan
    val matchSpan: Span,        // Span within the parents matchSpan that this represents
    val replacedSpan: Span,     // Span within the replacedString that this represents
    val replacement: String,    // Decoded text that replaces the matchSpan
    val bits: Int,              // Bit flags indicating kinds of encoding found along the path
    val depth: Int              // Number of parent decodes needed to get to the original input
) {
    companion object Utils {
        /** Returns the label strings for a decode chain. */
        fun describeLabels(list: List<DecodeStep>): List<String> {
            if (list.isEmpty()) {
                return emptyList()
            }
            // Combine the bit flags of all steps.
            var bits = 0
            for (step in list) {
                bits = bits or step.bits
            }
            // The depth label comes from the first step only. All steps of one decode share it.
            val result = EncodingKind.fromMask(bits).map { "decoded:${it.label}" }.toMutableList()
            result.add("decode-depth:${list[0].depth}")
            return result
        }

        /** Extracts the original line containing all decoded spans. */
        fun extractLine(list: List<DecodeStep>, replacedString: String): String {
            // With no steps there are no spans to bound, so the whole string is returned.
            if (list.isEmpty()) {
                return replacedString
            }
            var start = 0
            var end = replacedString.length
            // One span covering every decoded region, so the line holds all of them.
            var overflow = list[0].replacedSpan
            for (step in list.drop(1)) {
                overflow = overflow.merge(step.replacedSpan)
            }
            // If a newline is found, the result starts at it and includes it. Otherwise it starts
            // at 0. The min keeps the index inside the string. On an empty string the loop does
            // not run.
            for (i in minOf(overflow.start, replacedString.length - 1) downTo 0) {
                if (replacedString[i] == '\n') { start = i; break }
            }
            // Stops before the first newline at or after the covered end.
            for (i in overflow.end until end) {
                if (replacedString[i] == '\n') { end = i; break }
            }
            return replacedString.substring(start, end)
        }

        /** Maps a range to the original (non-decoded) string. */
        fun mapRange(list: List<DecodeStep>, range: IntArray): IntArray {
            if (list.isEmpty()) {
                // Returns the same array, not a copy.
                return range
            }
            val mapped = mapSpan(list, Span(range[0], range[1]))
            return intArrayOf(mapped.start, mapped.end)
        }

        /** Returns all DecodeStep objects with spans overlapping the given range. */
        fun findOverlapping(list: List<DecodeStep>, start: Int, end: Int): List<DecodeStep> {
            val span = Span(start, end)
            return list.filter { it.replacedSpan.overlaps(span) }
        }

        /** Maps a span to the root decode step. */
        fun mapSpan(list: List<DecodeStep>, span: Span): Span {
            if (list.isEmpty()) {
                return span
            }
            // An end of 0 marks "nothing mapped yet".
            var mapped = Span(0, 0)
            for (step in list) {
                if (step.replacedSpan.overlaps(span)) {
                    // A span wholly inside one decoded region maps to that step's whole root span,
                    // not a narrower part.
                    if (step.replacedSpan.contains(span)) {
                        return step.rootSpan
                    }
                    val overflow = step.matchSpan.add(step.replacedSpan.overflow(span))
                    mapped = if (mapped.end == 0) overflow else mapped.merge(overflow)
                }
            }
            if (mapped.end == 0) {
                // A span touching no decoded region is returned unchanged.
                return span
            }
            // Walks up through the first step's parents. This assumes all steps in the list share
            // them.
            return mapSpan(list[0].parents, mapped)
        }
    }
}
