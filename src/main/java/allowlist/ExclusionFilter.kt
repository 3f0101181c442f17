package allowlist

import com.altatix.gitleaks.Finding

/**
 * Filters out findings matched by an allowlist exclusion rule.
 *
 * @property exclusion The allowlist used to determine if a finding should be excluded.
 */
class ExclusionFilter(private val exclusion: Allowlist2) : FindingFilter {
    /**
     * Findings that the allowlist allows are removed; the rest keep their order.
     */
    override fun filter(findings: List<Finding>): List<Finding> = findings.filterNot { exclusion.isAllowed(it) }
}
