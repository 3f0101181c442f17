package allowlist

import com.altatix.gitleaks.Finding

/**
 * Selects which portion of a finding a text-based allowlist check inspects.
 */
sealed interface TextSelector {
    /** Returns the selected text for [finding]/[text].*/
    fun select(
        finding: Finding,
        text: String,
    ): String

    /**
     * Looks up the selector for a `regexTarget` name.
     */
    companion object {
        /** Default selector when `regexTarget` is omitted: `secret`. */
        val secretSelector: TextSelector = SecretExtractor

        private val matchSelector: TextSelector = MatchSelector
        private val lineSelector: TextSelector = LineSelector

        /**
         * An empty name maps to the secret selector, so a blank regexTarget gets the default.
         * Unknown names return null instead of throwing.
         */
        fun byName(name: String): TextSelector? =
            when (name) {
                "secret", "" -> secretSelector
                "match" -> matchSelector
                "line" -> lineSelector
                else -> null
            }
    }
}
