package allowlist

import com.altatix.gitleaks.Finding

/** `match` selector: the full finding match. */
object MatchSelector : TextSelector {
    /**
     * Ignores the supplied text and returns the finding's full match.
     */
    override fun select(
        finding: Finding,
        text: String,
    ): String = finding.match

    override fun toString(): String = "match"
}
