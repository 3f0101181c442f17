package allowlist

import com.altatix.gitleaks.Finding

/**
 * Keeps only the findings that the baseline does not hold, at the given redaction level.
 *
 * @property baseline The baseline used to check the findings.
 * @property redact The redaction level passed to the baseline.
 */
class ThresholdFilter(private val baseline: FindingDeduplicator, private val redact: Int) : FindingFilter {
    /**
     * Only findings for which isNew returns true for the redaction level are kept, in their
     * original order.
     */
    override fun filter(findings: List<Finding>): List<Finding> = findings.filter { baseline.isNew(it, redact) }
}
