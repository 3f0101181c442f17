package com.altatix.gitleaks

/**
 * Another rule, by ID, that a rule requires, optionally within the given number of lines or columns.
 */
data class RequiredRule(val ruleId: String, val withinLines: Int? = null, val withinColumns: Int? = null)
