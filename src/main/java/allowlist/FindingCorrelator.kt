/*
 * Keeps only those surviving findings that sit close enough to findings of every rule listed in
 * the rule's required entries, and attaches those nearby findings to the kept copy. For each
 * survivor, the candidates from each required rule id are filtered by withinLimits and converted
 * with toRequired. If the rule lists no required entries, matched stays empty, so nothing is
 * returned.
 */
package allowlist

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.RequiredFinding
import com.altatix.gitleaks.RequiredRule
import com.altatix.gitleaks.Rule
import kotlin.math.abs

object FindingCorrelator {
    fun correlate(
        rule: Rule,
        survivors: List<Finding>,
        requiredFindings: Map<String, List<Finding>>,
    ): List<Finding> {
        val result = ArrayList<Finding>()
        for (finding in survivors) {
            val matched = ArrayList<RequiredFinding>()
            for (required in rule.required) {
                requiredFindings[required.ruleId].orEmpty()
                    .filter { withinLimits(finding, it, required) }
                    .mapTo(matched) { it.toRequired() }
            }
            // Each required rule id must contribute at least one match; matches from one id alone
            // cannot satisfy a rule that requires two.
            val satisfied = matched.isNotEmpty() &&
                rule.required.all { req -> matched.any { it.ruleId == req.ruleId } }
            if (satisfied) result.add(finding.copy(required = finding.required + matched))
        }
        return result
    }

    private fun withinLimits(candidate: Finding, other: Finding, rule: RequiredRule): Boolean {
        // A null limit leaves that axis unchecked. Example: withinLines 2, startLine 10 against 13
        // gives distance 3, so the pair is rejected.
        rule.withinLines?.let { if (abs(candidate.startLine - other.startLine) > it) return false }
        rule.withinColumns?.let { if (abs(candidate.startColumn - other.startColumn) > it) return false }
        return true
    }

    private fun Finding.toRequired(): RequiredFinding =
        RequiredFinding(ruleId, startLine, endLine, startColumn, endColumn, line, match, secret)
}
