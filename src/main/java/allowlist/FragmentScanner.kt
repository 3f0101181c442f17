package allowlist

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.ScanOptions

/**
 * Scans [Fragment]s against a [GitleaksConfig] using keyword pre-filtering and pattern matching.
 *
 * Composes [KeywordMatcher] for keyword lookup, [RuleScanner] for per-rule regex
 * matching, and [FilterChainBuilder] for the post-scan finding filters. Applies the config's
 * allowlists and stops early once the `shouldStop` callback returns true.
 */
class FragmentScanner(override val config: GitleaksConfig, val options: ScanOptions) : Scanner {
    private val keywordIndex = KeywordMatcher(config.keywords)
    private val ruleScanner = RuleScanner(config, options)
    private val filters: List<FindingFilter> = FilterChainBuilder.buildFilters(options)

    override fun scan(fragment: Fragment, shouldStop: () -> Boolean): List<Finding> {
        if (isIgnored(fragment)) return emptyList()
        val findings = mutableListOf<Finding>()
        groups@ for (group in GroupSequencer.streamGroups(fragment.raw, options.maxDecodeDepth)) {
            val foundKeywords = keywordIndex.findKeywords(CaseMapper.toLowerCase(group.key))
            for (rule in config.rules) {
                // Stopping leaves every group. The filters below still run on the partial results.
                if (shouldStop()) break@groups
                // Rules without keywords always run. Keywords are matched against the lower-cased
                // key.
                if (rule.keywords.isNotEmpty() && rule.keywords.none { it in foundKeywords }) continue
                findings += ruleScanner.scanFragment(fragment, group, rule)
            }
        }
        var result = findings.toList()
        // Each filter gets the previous one's output, so the order from buildFilters matters.
        for (filter in filters) result = filter.filter(result)
        return result
    }

    private fun isIgnored(fragment: Fragment): Boolean {
        if (fragment.raw.isEmpty() && fragment.filePath.isEmpty()) return true
        // The baseline path is excluded only when one is configured.
        if (fragment.filePath.isNotEmpty() && (fragment.filePath == config.path || (options.baselinePath.isNotEmpty() && fragment.filePath == options.baselinePath))) return true
        return config.allowlists.any { it.matchesFragment(fragment) }
    }

}
