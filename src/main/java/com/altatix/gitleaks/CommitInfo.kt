package com.altatix.gitleaks

/**
 * Commit and author metadata for a finding.
 *
 * Every field defaults to an empty string.
 *
 * @property authorName the commit author's name.
 * @property authorEmail the commit author's email.
 * @property date the commit date.
 * @property message the commit message.
 */
data class CommitInfo(
    val authorName: String = "",
    val authorEmail: String = "",
    val date: String = "",
    val message: String = "",
)
