package allowlist

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment

/**
 * Holds all components available when evaluating an [Allowlist]. Each
 * allowlist element reads the result of its corresponding lazy property.
 */
class AllowlistMatch(
    val allowlist: Allowlist,
    private val fragment: Fragment,
    private val finding: Finding? = null,
    private val line: String = "",
) {
    /** The commit SHA is included in the allowlist. */
    val commitAllowed: Boolean by lazy { allowlist.containsCommit(fragment.commitSha) }

    /** The path of the file is included in the allowlist. Uses POSIX or Windows path. */
    val pathAllowed: Boolean by lazy {
        // The Windows path is tried only when the POSIX path fails and the Windows path is
        // non-empty.
        allowlist.matchesPath(fragment.filePath) ||
            (fragment.windowsFilePath.isNotEmpty() && allowlist.matchesPath(fragment.windowsFilePath))
    }

    /** The regex pattern is found in the [finding] (as selected by [Allowlist.regexTarget]). */
    val regexAllowed: Boolean by lazy {
        // A match built for a fragment alone has no finding, so the regex check is false.
        val f = finding ?: return@lazy false
        allowlist.matchesRegex(allowlist.regexTarget.select(f, line))
    }

    /** The secret contains a stopword in the [Allowlist.stopWords] list. */
    val stopWordAllowed: Boolean by lazy {
        // Without a finding there is no secret to scan, so this is false too.
        val f = finding ?: return@lazy false
        allowlist.findStopWord(f.secret) != null
    }
}
