package allowlist

/**
 * The seed group has no steps, so its isEmpty is true.
 */
class FindingGroup(val key: String, val findings: List<DecodeStep>) {
    val isEmpty: Boolean get() = findings.isEmpty()
}
