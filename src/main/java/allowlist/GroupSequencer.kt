package allowlist

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

object GroupSequencer {
    /**
     * Lazily yield the seed [key] and then each decoded stage, at most [seedLength] of them,
     * stopping early once a decode produces no steps.
     */
    fun streamGroups(key: String, seedLength: Int): Sequence<FindingGroup> = sequence {
        // The seed is yielded before any decoding. Decoding runs only as the consumer pulls,
        // giving at most seedLength + 1 groups.
        var current = FindingGroup(key, emptyList())
        yield(current)
        val decoder = Decoder()
        repeat(seedLength) {
            val (nextKey, decoded) = decoder.decode(current.key, current.findings)
            if (decoded.isEmpty()) return@sequence
            current = FindingGroup(nextKey, decoded)
            yield(current)
        }
    }
}
