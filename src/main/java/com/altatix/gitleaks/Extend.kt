package com.altatix.gitleaks

/**
 * Configuration options extending a gitleaks.toml file.
 *
 * @property path the local path of the config to extend
 * @property url the url of the config to extend
 * @property useDefault whether the default configuration is extended
 * @property disabledRules a list of rule IDs to disable
 */
data class Extend(
    val path: String = "",
    val url: String = "",
    val useDefault: Boolean = false,
    val disabledRules: List<String> = emptyList(),
)
