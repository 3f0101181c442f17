package allowlist

import java.nio.file.Path

/**
 * Resolves files referenced by extended-config `path` entries.
 */
interface ConfigReader {
    /**
     * Read the file referenced by the given path
     *
     * @throws RuleException when the file is not available to this reader
     */
    fun readText(path: String): String

    /** Default reader and factory for file-based readers. */
    companion object {
        /**
         * Default config reader
         */
        val defaultReader: ConfigReader = UnsupportedConfigReader

        /**
         * Reads files relative to [root].
         *
         * When [baseDir] is given, any path that resolves outside it will be rejected.
         */
        fun reader(
            root: Path,
            baseDir: Path?,
        ): ConfigReader = FileConfigReader(root, baseDir)
    }
}
