package allowlist

import com.altatix.gitleaks.Finding

object GenericDedupFilter : FindingFilter {
    // Drops a generic finding when a non-generic rule found a secret containing it on the same line and commit.
    override fun filter(findings: List<Finding>): List<Finding> {
        // Every generic finding is checked against all findings, so the cost grows with the square
        // of the list size.
        return findings.filter { candidate ->
            if (!candidate.isGeneric()) return@filter true
            findings.none { other ->
                candidate.startLine == other.startLine &&
                    candidate.commit == other.commit &&
                    candidate.ruleId != other.ruleId &&
                    other.secret.contains(candidate.secret) &&
                    !other.isGeneric()
            }
        }
    }

    private fun Finding.isGeneric(): Boolean = CaseMapper.toLowerCase(ruleId).contains("generic")
}
