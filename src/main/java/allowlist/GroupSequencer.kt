package allowlist

object GroupSequencer {
    /**
     * Lazily yield the seed [key] and then each decoded stage, at most [maxDepth] of them,
     * stopping early once a decode produces no steps.
     */
    fun streamGroups(key: String, maxDepth: Int): Sequence<FindingGroup> = sequence {
        // The seed is yielded before any decoding. Decoding runs only as the consumer pulls,
        // giving at most maxDepth + 1 groups.
        var current = FindingGroup(key, emptyList())
        yield(current)
        val decoder = Decoder()
        repeat(maxDepth) {
            val (nextKey, decoded) = decoder.decode(current.key, current.steps)
            if (decoded.isEmpty()) return@sequence
            current = FindingGroup(nextKey, decoded)
            yield(current)
        }
    }
}
