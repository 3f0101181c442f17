package com.altatix.gitleaks

import kotlin.math.round

/**
 * A single gitleaks finding (report record).
 *
 * Fields after [file] default to `0f`, empty strings or empty lists.
 *
 * @property ruleId the rule identifier which was violated
 * @property description the rule description
 * @property startLine the line number where this finding begins
 * @property endLine the line number where this finding ends
 * @property startColumn the character column where this finding begins
 * @property endColumn the character column where this finding ends
 * @property line the line where this finding was discovered
 * @property match the exact "match" of the secret rule
 * @property secret the value of the matched secret, or the word REDACTED
 * @property file the file where this finding occurred
 * @property symlinkFile the symlink of the file
 * @property commit the commit where this finding was discovered
 * @property entropy the entropy value of this finding
 * @property author the author of the commit where this finding occurred
 * @property email the author email of the commit where this finding occurred
 * @property date the commit date where this finding occurred
 * @property message the commit message where this finding occurred
 * @property tags the tags of the rule where this finding occurred
 * @property fingerprint the fingerprint of this finding
 * @property required findings required alongside this one
 */
data class Finding(
    val ruleId: String,
    val description: String,
    val startLine: Int,
    val endLine: Int,
    val startColumn: Int,
    val endColumn: Int,
    val line: String,
    val match: String,
    val secret: String,
    val file: String,
    val symlinkFile: String = "",
    val commit: String = "",
    val entropy: Float = 0F,
    val author: String = "",
    val email: String = "",
    val date: String = "",
    val message: String = "",
    val tags: List<String> = emptyList(),
    val fingerprint: String = "",
    val required: List<RequiredFinding> = emptyList(),
) {
    /**
     * Returns true when this finding is a file-detected finding rather than a
     * regular content match, i.e. its [match] begins with [FILE_DETECTED].
     */
    val isFileMatch: Boolean
        get() = match.startsWith(FILE_DETECTED)

    /**
     * Returns a copy of this finding with the matched secret redacted according to
     * [percent].
     *
     * - `percent <= 0` leaves the finding unchanged.
     * - `percent >= 100` uses the literal string `REDACTED` as the replacement.
     * - otherwise the replacement is the secret truncated by [truncateSecret].
     *
     * Every occurrence of the secret in [line] and [match] is replaced, and
     * [secret] itself becomes the replacement; the rest of the finding is unchanged.
     */
    fun redacted(percent: Int): Finding {
        // Returns this same instance rather than a copy.
        if (percent <= 0) {
            return this
        }

        // At 100 or more the literal REDACTED is used, not truncateSecret, which would give "..."
        // there.
        val replacementSecret = if (percent >= 100) {
            "REDACTED"
        } else {
            truncateSecret(secret, percent)
        }

        // Only line, match and secret change; all other fields keep their values.
        return copy(
            line = line.replace(secret, replacementSecret),
            match = match.replace(secret, replacementSecret),
            secret = replacementSecret,
        )
    }

    companion object {
        /**
         * Prefix of [match] for file-detected findings.
         */
        const val FILE_DETECTED: String = "file detected: "

        /**
         * Returns the first `len(secret) * (100 - percent) / 100` characters of [secret]
         * (rounded half to even, with `percent` clamped to 0..100) followed by `"..."`.
         * An empty secret is returned unchanged.
         */
        fun truncateSecret(secret: String, percent: Int): String {
            // An empty secret gets no "..." suffix.
            if (secret.isEmpty()) {
                return secret
            }

            // Clamping keeps keepChars within 0..secret.length, so substring cannot go out of
            // range.
            val truncatedPercent = percent.coerceIn(0, 100)
            // Kotlin's round() breaks ties to even, so a length of 5 at percent 50 gives 2.5 and
            // keeps 2 characters, while a length of 7 gives 3.5 and keeps 4.
            val keepChars = round(secret.length * (100 - truncatedPercent) / 100.0).toInt()

            // Even when keepChars is 0, the result is "..." rather than empty; for example, 10
            // characters at percent 99 gives 0.1, which rounds to 0.
            return secret.substring(0, keepChars) + "..."
        }
    }
}
