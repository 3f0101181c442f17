/*
 * Gives each finding a fingerprint, prefixed by its commit and a colon when the commit is not
 * empty.
 */
package allowlist

import com.altatix.gitleaks.Finding

object FingerprintFilter : FindingFilter {
    override fun filter(findings: List<Finding>): List<Finding> {
        return findings.map { finding ->
            val raw = Allowlist2.fingerprint(finding)
            val fingerprint = if (finding.commit.isNotEmpty()) "${finding.commit}:$raw" else raw
            finding.copy(fingerprint = fingerprint)
        }
    }
}
