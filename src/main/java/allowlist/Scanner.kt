/*
 * Defines scanning a fragment for findings, plus a text helper that wraps raw content in a
 * Fragment. The factory hands back one lazily built default scanner when the defaults are asked
 * for.
 */
package allowlist

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.ScanOptions

interface Scanner {
    val config: GitleaksConfig

    /**
     * The default stop check always returns false, so the scan runs to completion.
     */
    fun scan(fragment: Fragment, shouldStop: () -> Boolean = { false }): List<Finding>

    fun scanText(content: String, path: String = ""): List<Finding> {
        return scan(Fragment(raw = content, filePath = path))
    }

    companion object factory {
        private val defaultScanner: Scanner by lazy {
            FragmentScanner(GitleaksConfig.Default, ScanOptions())
        }

        val scanner: Scanner
            get() = defaultScanner

        fun create(
            config: GitleaksConfig = GitleaksConfig.Default,
            options: ScanOptions = ScanOptions(),
        ): Scanner {
            // Reuse needs the very Default instance and options equal to new defaults. Any other
            // pair builds a new FragmentScanner on each call.
            return if (config === GitleaksConfig.Default && options == ScanOptions()) {
                defaultScanner
            } else {
                FragmentScanner(config, options)
            }
        }
    }
}
