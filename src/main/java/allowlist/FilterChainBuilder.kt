/*
 * Builds the finding filters in a fixed order from the scan options. Optional steps are added only
 * when their option is set.
 */
package allowlist

import com.altatix.gitleaks.ScanOptions

object FilterChainBuilder {
    fun buildFilters(options: ScanOptions): List<FindingFilter> {
        return buildList {
            add(GenericDedupFilter)
            if (options.redact > 0) {
                add(RedactFilter(options.redact))
            }
            add(FingerprintFilter)
            // This is an identity check, so only the shared EMPTY instance is skipped. Any other
            // allowlist instance adds a filter.
            if (options.ignore !== Allowlist2.EMPTY) {
                add(ExclusionFilter(options.ignore))
            }
            options.baseline?.let { baseline ->
                add(ThresholdFilter(baseline, options.redact))
            }
        }
    }
}
