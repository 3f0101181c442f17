package allowlist

import com.altatix.gitleaks.Finding
import java.nio.file.Files
import java.nio.file.Path

/**
 * Legacy `.gitleaksignore` support.
 *
 * - One fingerprint per line.
 * - Empty lines and lines starting with `#` are skipped.
 * - Windows path separators are normalized to `/` in the path component.
 *
 * - `<commit>:<path>:<rule>:<startLine>`
 * - `<path>:<rule>:<startLine>` - file-level, any commit
 * - anything else - kept unchanged
 */
class Allowlist2(
    private val allowed: Set<String>,
) {
    /** Whether `finding` is suppressed by this legacy ignore file. */
    fun isAllowed(finding: Finding): Boolean = allowed.contains(AllowlistParser.fingerprint(finding)) || (finding.commit.isNotEmpty() && allowed.contains(finding.fingerprint))

    companion object AllowlistParser {
        /** An empty legacy ignore file. */
        val EMPTY: Allowlist2 = Allowlist2(emptySet())

        // Lines are trimmed before the '#' check, so indented comments are skipped too. Duplicate
        // entries collapse into one set element.
        fun parse(content: String): Allowlist2 {
            val entries =
                content
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .map { line -> normalizeEntry(line) }
                    .toSet()
            return Allowlist2(entries)
        }

        fun parseFile(path: Path): Allowlist2 = parse(Files.readString(path))

        // Commit-independent fingerprint: `<path>:<rule>:<startLine>`.
        fun fingerprint(finding: Finding): String = "${finding.file}:${finding.ruleId}:${finding.startLine}"

        /**
         * Legacy ignore files store the fingerprint: `<commit>:<path>:<rule>:<startLine>`
         * or `<path>:<rule>:<startLine>`. Backslashes in the path segment are replaced by '/'.
         */
        private fun normalizeEntry(entry: String): String {
            // Split on every ':'
            val parts = entry.split(":").toMutableList()
            // Only three- or four-part entries are normalized. Any other count, such as a path
            // containing ':', is kept unchanged.
            when (parts.size) {
                // <path>:<rule>:<line>
                3 -> parts[0] = parts[0].replace('\\', '/')
                // <commit>:<path>:<rule>:<line>
                4 -> parts[1] = parts[1].replace('\\', '/')
            }
            // Rejoining with ':' restores the original separators, so only backslashes in the path
            // segment change.
            return parts.joinToString(":")
        }
    }
}
