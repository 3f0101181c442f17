/*
 * Describes one detection rule and checks that it is consistent. validate throws RuleException
 * when the id is blank, when neither regex nor path is set, or when secretGroup is greater than
 * the regex's group count.
 */
package com.altatix.gitleaks

import allowlist.Allowlist
import allowlist.RegexPattern
import allowlist.RuleException

data class Rule(
    val id: String,
    val description: String = "",
    val regex: RegexPattern? = null,
    val path: RegexPattern? = null,
    val secretGroup: Long = 0,
    val entropy: Double = 0.0,
    val keywords: List<String> = listOf(),
    val tags: List<String> = listOf(),
    val allowlists: List<Allowlist> = listOf(),
    val required: List<RequiredRule> = listOf(),
    val skipReport: Boolean = false
) {
    fun validate() {
        if (id.isBlank()) {
            // Collects whichever identifying fields are set, so an error for a blank id still
            // points to the rule, e.g. ", description: X, regex: Y".
            val msg = StringBuilder()
            if (description.isNotEmpty()) {
                msg.append(", description: $description")
            }
            if (regex != null) {
                msg.append(", regex: $regex")
            }
            if (path != null) {
                msg.append(", path: $path")
            }
            throw RuleException("rule |id| is missing or empty$msg")
        }
        if (regex == null && path == null) {
            throw RuleException(
                "$id: both |regex| and |path| are empty, this rule will have no effect"
            )
        }
        // For example, with a two-group regex, secretGroup 3 throws and 2 passes.
        if (regex != null && secretGroup > regex.groupCount) {
            throw RuleException(
                "$id: invalid regex secret group $secretGroup, max regex secret group ${regex.groupCount}"
            )
        }
    }
}
