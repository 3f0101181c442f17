/*
 * Holds one match of a required rule: its line and column span, the line, the match and the
 * secret.
 */
package com.altatix.gitleaks

data class RequiredFinding(
    val ruleId: String,
    val startLine: Int,
    val endLine: Int,
    val startColumn: Int,
    val endColumn: Int,
    val line: String,
    val match: String,
    val secret: String
)
