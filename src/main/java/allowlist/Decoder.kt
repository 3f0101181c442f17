package allowlist

import com.altatix.gitleaks.codec.Span

class Decoder {
    /**
     * Keyed by the encoded text and never cleared, so it grows with every distinct span seen. A
     * rejected span is cached as "" and not retried.
     */
    private val cache = HashMap<String, String>()

    /**
     * Decode any encoded spans in [s]. Returns the decoded string and an up-to-date
     * list of [DecodeStep] instances representing the ranges of [s] that were
     * changed.
     */
    fun decode(s: String, list: List<DecodeStep>): Pair<String, List<DecodeStep>> {
        val matches = findMatches(s, list)

        // With nothing decoded, the input comes back unchanged with an empty step list.
        if (matches.isEmpty()) {
            return Pair(s, matches)
        }

        // Build the decoded string, replacing encoded spans with their decoded values
        val sb = StringBuilder(s.length)
        var lastEnd = 0

        // Matches must be ascending and non-overlapping. A start before lastEnd would make append
        // throw.
        for (match in matches) {
            sb.append(s, lastEnd, match.matchSpan.start)
            sb.append(match.replacement)
            lastEnd = match.matchSpan.end
        }
        sb.append(s, lastEnd, s.length)

        return Pair(sb.toString(), matches)
    }

    private fun findMatches(s: String, list: List<DecodeStep>): List<DecodeStep> {
        if (s.isEmpty()) {
            return emptyList()
        }

        // Net length change so far, which places each replacedSpan in the output string. Example:
        // "%41" at 0..3 becomes "A" (offset -2), so a later match at 5..8 gets replacedSpan 3..4.
        var offset = 0
        return collectCandidates(s).mapNotNull { candidate ->
            val encoded = s.substring(candidate.span.start, candidate.span.end)
            val decoded = cache.getOrPut(encoded) { candidate.codec.decode(encoded) }

            // An empty decode means the codec rejected the span. It gets no step, leaves offset
            // alone, and stays encoded in the output.
            if (decoded.isEmpty()) {
                return@mapNotNull null
            }

            // Inherit bits from parent encoding and add this codec's kind
            var bits = candidate.codec.encodingKind.bit
            var depth = 1
            if (list.isNotEmpty()) {
                // Every step built from one call shares a depth, so the first parent stands for
                // all of them.
                depth = 1 + list[0].depth
                for (parent in list) {
                    // s is the parents' output, so only parents whose decoded text this candidate
                    // covers pass on their kinds.
                    if (candidate.span.overlaps(parent.replacedSpan)) {
                        bits = bits or parent.bits
                    }
                }
            }

            val step = DecodeStep(
                parents = list,
                rootSpan = DecodeStep.mapSpan(list, candidate.span),
                matchSpan = candidate.span,
                replacedSpan = Span(candidate.span.start + offset, candidate.span.start + offset + decoded.length),
                replacement = decoded,
                bits = bits,
                depth = depth
            )

            // Update offset to account for length change
            offset += decoded.length - encoded.length
            step
        }
    }

    private fun collectCandidates(s: String): List<Candidate> {
        val result = ArrayList<Candidate>()

        // Collect a candidate for every codec group that matched.
        for (groups in CodecRegistry.combinedPattern.findAllGroupRanges(s)) {
            for ((ci, codec) in CodecRegistry.codecs.withIndex()) {
                // Indices 0/1 hold the whole match, and codec ci owns group ci+1 at 2*(ci+1). For
                // example, codec 0 uses indices 2 and 3. A start of -1 means that group took no
                // part.
                val start = groups[2 * (ci + 1)]
                if (start > -1) {
                    result.add(Candidate(codec, Span(start, groups[2 * (ci + 1) + 1])))
                }
            }
        }

        // Skip filtering if there is only a single candidate
        if (result.size == 1) {
            return result
        }

        // Drop candidates that overlap a neighbour of higher priority.
        return ArrayList(result.filterIndexed { index, candidate ->
            val prev = result.getOrNull(index - 1)
            val next = result.getOrNull(index + 1)
            // Only adjacent candidates are compared. An overlap with an equal or lower-priority
            // neighbour keeps both.
            val overlapping = (prev != null
                    && candidate.span.overlaps(prev.span)
                    && prev.priority > candidate.priority)
                    || (next != null
                    && candidate.span.overlaps(next.span)
                    && next.priority > candidate.priority)
            !overlapping
        })
    }
}
