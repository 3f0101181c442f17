package allowlist

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import org.ahocorasick.trie.Trie

/**
 * An allowlist of commits, paths, regexes and stop words, combined by its
 * [Condition].
 */
class Allowlist(
    private val description: String = "",
    private val condition: Condition = Condition.factory.or(),
    commitInputs: List<String> = emptyList(),
    /** Regex patterns matching a fragment's file path. */
    val paths: List<RegexPattern> = emptyList(),
    val regexTarget: TextSelector = TextSelector.secretSelector,
    val regexes: List<RegexPattern> = emptyList(),
    stopWordInputs: List<String> = emptyList(),
) {
    /** `commit` — commit SHAs (trimmed, lowercased). */
    val commits: Set<String> = commitInputs.map { CaseMapper.toLowerCase(it.trim()) }.toSet()

    /** `stopWords` — terms whose presence in the secret allows the finding. */
    val stopWords: Set<String> = stopWordInputs.map { CaseMapper.toLowerCase(it) }.toSet()

    /** Union of [paths]; null when there are no path patterns. */
    private val pathMatcher: RegexPattern? = if (paths.isNotEmpty()) RegexPattern.union(paths) else null

    /** Union of [regexes]; null when there are no regexes. */
    private val regexMatcher: RegexPattern? = if (regexes.isNotEmpty()) RegexPattern.union(regexes) else null

    /** Stop words compiled into a literal trie; null when there are no stop words. */
    private val stopWordTrie: Trie? =
        if (stopWords.isNotEmpty()) Trie.builder().addKeywords(stopWords).build() else null

    /**
     * Description and condition alone don't count, so an allowlist must hold at least one real
     * check.
     */
    init {
        if (commits.isEmpty() && paths.isEmpty() && regexes.isEmpty() && stopWords.isEmpty()) {
            throw RuleException("must contain at least one check for: commits, paths, regexes, or stopwords")
        }
    }

    /**
     * Only the query is lowercased here, not trimmed; stored commits were trimmed at construction,
     * so a SHA with surrounding spaces won't match.
     */
    fun containsCommit(sha: String?): Boolean =
        !sha.isNullOrEmpty() && commits.contains(CaseMapper.toLowerCase(sha))

    /**
     * A null or empty path never matches, and with no path patterns the result is always false.
     */
    fun matchesPath(path: String?): Boolean = !path.isNullOrEmpty() && pathMatcher?.containsMatch(path) == true

    fun matchesRegex(text: String?): Boolean = !text.isNullOrEmpty() && regexMatcher?.containsMatch(text) == true

    /** The first stop word found in [secret], or null. */
    fun findStopWord(secret: String?): String? {
        if (secret.isNullOrEmpty()) return null
        // The secret is lowercased to match the lowercased stop words, so the check ignores case.
        return stopWordTrie?.firstMatch(CaseMapper.toLowerCase(secret))?.keyword
    }

    /**
     * Whether an individual [fragment] matches the allowlist. Returns false if
     * the fragment has no FilePath or CommitSha to match against.
     */
    fun matchesFragment(fragment: Fragment): Boolean =
        (fragment.filePath.isNotEmpty() || fragment.commitSha.isNotEmpty()) &&
            condition.matchesFragment(AllowlistMatch(this, fragment))

    /** Whether a [finding] is allowlisted. */
    fun matchesFinding(finding: Finding, fragment: Fragment, line: String): Boolean =
        condition.matchesFinding(AllowlistMatch(this, fragment, finding, line))

    /**
     * Only the stop-word count is printed, so long lists don't flood the output.
     */
    override fun toString(): String =
        "Allowlist(description=$description, condition=$condition, commits=$commits, " +
            "paths=$paths, regexTarget=$regexTarget, regexes=$regexes, stopWords=${stopWords.size})"
}
