/*
 * Selects the finding's secret as its text, ignores the text passed in, and prints itself as
 * "secret".
 */
package allowlist

import com.altatix.gitleaks.Finding

object SecretExtractor : TextSelector {
    override fun select(finding: Finding, text: String): String {
        return finding.secret
    }

    override fun toString(): String = "secret"
}
