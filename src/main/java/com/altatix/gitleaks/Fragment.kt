/*
 * Holds one piece of scanned text along with where it came from: file paths, commit and starting
 * line.
 */
package com.altatix.gitleaks

data class Fragment(
    val raw: String,
    val filePath: String = "",
    val windowsFilePath: String = "",
    val symlinkFile: String = "",
    val commitSha: String = "",
    val startLine: Int = 0,
    val commitInfo: CommitInfo? = null,
    internal val inheritedFromFinding: Boolean = false
)
