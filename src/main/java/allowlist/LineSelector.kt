package allowlist

import com.altatix.gitleaks.Finding

/** `line` selector: the whole line. */
object LineSelector : TextSelector {
    /**
     * Returns the supplied text unchanged; the finding is not used.
     */
    override fun select(
        finding: Finding,
        text: String,
    ): String = text

    override fun toString(): String = "line"
}
