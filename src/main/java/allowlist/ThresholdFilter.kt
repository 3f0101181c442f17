package allowlist

import com.altatix.gitleaks.Finding

/**
 * Keeps only the findings that the baseline matcher accepts for the given threshold.
 *
 * @property matcher The baseline used to check the findings.
 * @property threshold The threshold passed to the matcher.
 */
class ThresholdFilter(private val matcher: FindingDeduplicator, private val threshold: Int) : FindingFilter {
    /**
     * Only findings for which isDuplicate returns true for the threshold are kept, in their
     * original order.
     */
    override fun filter(findings: List<Finding>): List<Finding> = findings.filter { matcher.isDuplicate(it, threshold) }
}
