/*
 * Replaces each finding with a redacted copy, passing on how many characters stay visible.
 */
package allowlist

import com.altatix.gitleaks.Finding

class RedactFilter(private val visibleChars: Int) : FindingFilter {
    override fun filter(findings: List<Finding>): List<Finding> {
        return findings.map { it.redacted(visibleChars) }
    }
}
