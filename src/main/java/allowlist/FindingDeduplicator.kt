package allowlist

import com.altatix.gitleaks.Finding
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule
import tools.jackson.module.kotlin.readValue

/**
 * Tells findings that a baseline already holds from new ones.
 */
class FindingDeduplicator {
    /**
     * Findings so far
     */
    private var findings: List<Finding> = emptyList()

    companion object {
        private val mapper = JsonMapper.builder().addModule(kotlinModule()).build()
    }

    /**
     * Reads an earlier report, a JSON array of findings, as the findings so far.
     *
     * @param path the baseline file
     * @return this deduplicator
     */
    fun load(path: Path): FindingDeduplicator {
        findings = mapper.readValue(path.toFile())
        return this
    }

    /**
     * Compares the finding against every previous finding property by property.
     * When `redact > 0`, Secret and Match are excluded because they are redacted and may differ.
     * Entropy is always included.
     *
     * @param finding current finding
     * @param redact level of redaction
     * @return `false` if the finding matches a previous finding, `true` otherwise
     */
    fun isNew(
        finding: Finding,
        redact: Int,
    ): Boolean {
        // Linear scan over all earlier findings; it returns at the first equal one, and an empty
        // list yields true.
        for (original in findings) {
            // Every listed field must be equal. When redact > 0, match and secret are not
            // compared, since redacted text may differ between otherwise equal findings.
            if (finding.ruleId == original.ruleId &&
                finding.description == original.description &&
                finding.startLine == original.startLine &&
                finding.endLine == original.endLine &&
                finding.startColumn == original.startColumn &&
                finding.endColumn == original.endColumn &&
                (redact > 0 || (finding.match == original.match && finding.secret == original.secret)) &&
                finding.file == original.file &&
                finding.commit == original.commit &&
                finding.author == original.author &&
                finding.email == original.email &&
                finding.date == original.date &&
                finding.message == original.message &&
                finding.entropy == original.entropy
            ) {
                return false
            }
        }
        return true
    }
}
