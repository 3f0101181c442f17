package allowlist

import com.altatix.gitleaks.CommitInfo
import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanOptions

internal class RuleScanner(private val ruleSet: GitleaksConfig, private val options: ScanOptions) {
    fun scanFragment(fragment: Fragment, group: FindingGroup, rule: Rule): List<Finding> {
        if (rule.skipReport && !fragment.inheritedFromFinding) return emptyList()
        if (rule.allowlists.any { it.matchesFragment(fragment) }) return emptyList()
        val ruleRegex = rule.regex
        val rulePath = rule.path
        if (rulePath != null) {
            val matchesPath = rulePath.containsMatch(fragment.filePath) ||
                (fragment.windowsFilePath.isNotEmpty() && rulePath.containsMatch(fragment.windowsFilePath))
            // A rule with a path and no regex yields one file-level finding, and only for an empty
            // group, so it is not repeated for each decoded group.
            if (ruleRegex == null && group.isEmpty) return if (matchesPath) listOf(buildFileFinding(fragment, rule)) else emptyList()
            if (!matchesPath) return emptyList()
        }
        if (ruleRegex == null) return emptyList()
        // Integer division: with a cap of 1, a 1,999,999-byte group gives 1 and is scanned, a
        // 2,000,000-byte one gives 2 and is skipped; a cap of zero or below disables this check.
        if (options.maxTargetMegabytes > 0 &&
            Utf8Counter.utf8Length(group.key) / 1_000_000 > options.maxTargetMegabytes
        ) return emptyList()
        val regexMatches = ruleRegex.findAllRanges(group.key)
        if (regexMatches.isEmpty()) return emptyList()
        // Computed once per call and shared by every match, only when there is at least one match.
        val lineOffsets = lineOffsets(fragment.raw)
        val raw = ArrayList<Finding>()
        for (range in regexMatches) {
            val finding = buildFinding(fragment, group, rule, ruleRegex, range, lineOffsets)
            if (finding != null) raw += finding
        }
        // Nested passes, rules without requirements and empty results skip correlation.
        if (fragment.inheritedFromFinding || rule.required.isEmpty() || raw.isEmpty()) return raw
        val innerFragment = fragment.copy(inheritedFromFinding = true)
        val requiredFindings = rule.required.mapNotNull { ref ->
            val child = ruleSet.rulesById[ref.ruleId] ?: return@mapNotNull null
            ref.ruleId to scanFragment(innerFragment, group, child)
        }.toMap()
        return FindingCorrelator.correlate(rule, raw, requiredFindings)
    }

    private fun buildFinding(
        fragment: Fragment, group: FindingGroup, rule: Rule, ruleRegex: RegexPattern, range: IntArray, lineOffsets: IntArray,
    ): Finding? {
        // The match is trimmed of newlines; for an empty group matchEnd follows the trimmed
        // length.
        val matchText = group.key.substring(range[0], range[1]).trim('\n')
        val matchStart: Int
        val matchEnd: Int
        val decodeTags: List<String>
        var lineText = ""
        // For a non-empty group the match must overlap a decode step. Its range is mapped back
        // to positions in fragment.raw.
        if (group.isEmpty) {
            matchStart = range[0]; matchEnd = matchStart + matchText.length; decodeTags = emptyList()
        } else {
            // In a decoded group, a match that overlaps no decode step is dropped.
            val containing = DecodeStep.Utils.findOverlapping(group.steps, range[0], range[1])
            if (containing.isEmpty()) return null
            val mapped = DecodeStep.Utils.mapRange(containing, range)
            matchStart = mapped[0]; matchEnd = mapped[1]
            decodeTags = DecodeStep.Utils.describeLabels(containing)
            lineText = DecodeStep.Utils.extractLine(containing, group.key)
        }
        val location = Location.create(lineOffsets, fragment.raw, matchStart, matchEnd)
        // The line span is stretched to cover the whole match and clamped to the raw text length.
        val lineEnd = maxOf(location.endOffset, matchEnd)
        val lineContent = fragment.raw.substring(location.startOffset, minOf(lineEnd, fragment.raw.length))
        if (!options.ignoreGitleaksAllow && lineContent.contains("gitleaks:allow")) return null
        if (lineText.isEmpty()) lineText = lineContent
        // A null secret, from an out-of-range secret group, drops the finding.
        val extracted = extractSecret(ruleRegex, rule, matchText) ?: return null
        val entropy = Entropy.entropy(extracted)
        // A rule entropy of 0.0 means no threshold; otherwise the secret's entropy must be
        // strictly higher.
        if (rule.entropy != 0.0 && entropy <= rule.entropy) return null
        val finding = Finding(
            ruleId = rule.id,
            description = rule.description,
            startLine = fragment.startLine + location.startLine,
            endLine = fragment.startLine + location.endLine,
            startColumn = location.startColumn,
            endColumn = location.endColumn,
            line = lineContent,
            match = matchText,
            secret = extracted,
            file = fragment.filePath,
            symlinkFile = fragment.symlinkFile,
            commit = fragment.commitSha,
            entropy = entropy.toFloat(),
            tags = rule.tags + decodeTags,
        ).withCommitInfo(fragment.commitInfo)
        // Config allowlists, then rule allowlists, see the finding with the decoded line for
        // decoded groups, else the raw line.
        if (ruleSet.allowlists.any { it.matchesFinding(finding, fragment, lineText) }) return null
        if (rule.allowlists.any { it.matchesFinding(finding, fragment, lineText) }) return null
        return finding
    }

    /**
     * Index 0 of captures is the whole match. Without groups the match is the secret; a positive
     * secretGroup picks that group; otherwise the first non-empty group wins, so groups ("",
     * "abc") give "abc".
     */
    private fun extractSecret(ruleRegex: RegexPattern, rule: Rule, matchText: String): String? {
        val captures = ruleRegex.firstMatchGroups(matchText)
        if (captures == null || captures.size < 2) return matchText
        if (rule.secretGroup > 0) return if (rule.secretGroup < captures.size) captures[rule.secretGroup.toInt()] else null
        return captures.drop(1).firstOrNull { it.isNotEmpty() } ?: matchText
    }

    /**
     * Positions are zero and the match is the file path after the FILE_DETECTED prefix.
     */
    private fun buildFileFinding(fragment: Fragment, rule: Rule): Finding {
        return Finding(
            ruleId = rule.id,
            description = rule.description,
            startLine = 0,
            endLine = 0,
            startColumn = 0,
            endColumn = 0,
            line = "",
            file = fragment.filePath,
            symlinkFile = fragment.symlinkFile,
            commit = fragment.commitSha,
            match = "${Finding.FILE_DETECTED}${fragment.filePath}",
            secret = "",
            tags = rule.tags,
        ).withCommitInfo(fragment.commitInfo)
    }

    /**
     * Author, email, date and message are copied only when commit info exists.
     */
    private fun Finding.withCommitInfo(commitInfo: CommitInfo?): Finding {
        if (commitInfo == null) return this
        return copy(
            author = commitInfo.authorName,
            email = commitInfo.authorEmail,
            date = commitInfo.date,
            message = commitInfo.message,
        )
    }

    /**
     * Counts newlines first to size the array, then records each index: "a\nb\n" gives [1, 3].
     */
    private fun lineOffsets(text: String): IntArray {
        val lineCount = text.count { it == '\n' }
        val lineOffsets = IntArray(lineCount)
        var offset = 0
        text.forEachIndexed { index, char ->
            if (char == '\n') {
                lineOffsets[offset++] = index
            }
        }
        return lineOffsets
    }
}
