package allowlist

import org.ahocorasick.trie.Trie

/** Aho-Corasick trie over a set of keywords. */
class KeywordMatcher(keywords: Collection<String>) {
    private val trie: Trie? =
        keywords.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
            Trie.builder().addKeywords(it).build()
        }

    /**
     * Find the keywords occurring in [text]; empty when the matcher was built from no keywords.
     */
    fun findKeywords(text: String): Set<String> {
        val trie = trie ?: return emptySet()
        // A set, so a keyword occurring repeatedly is reported once. Matching is case-sensitive
        // because the builder does not set ignoreCase.
        val found = HashSet<String>()
        trie.parseText(text) {
            found.add(it.keyword)
            true
        }
        return found
    }
}
