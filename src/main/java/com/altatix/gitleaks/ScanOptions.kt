package com.altatix.gitleaks

import allowlist.Allowlist2
import allowlist.FindingDeduplicator

/**
 * Tunable scan parameters.
 *
 * - [ignore] — the runtime allowlist.
 * - [baseline] — an already-loaded baseline for filtering, or null for none.
 */
data class ScanOptions(
    val maxDecodeDepth: Int = 5,
    val maxTargetMegabytes: Int = 0,
    val ignoreGitleaksAllow: Boolean = false,
    val redact: Int = 0,
    /** Runtime allowlist. */
    val ignore: Allowlist2 = Allowlist2.EMPTY,
    /** Already-loaded baseline to filter against, or null for no baseline. */
    val baseline: FindingDeduplicator? = null,
    /** Path of the baseline file; empty when none is set. */
    val baselinePath: String = "",
)
