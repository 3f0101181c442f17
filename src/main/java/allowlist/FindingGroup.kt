/*
 * Pairs a key with its decode steps; no steps marks the seed.
 */
package allowlist

class FindingGroup(val key: String, val steps: List<DecodeStep>) {
    val isEmpty: Boolean get() = steps.isEmpty()
}
