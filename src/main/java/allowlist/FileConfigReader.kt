package allowlist

import java.nio.file.Files
import java.nio.file.Path

/**
 * A [ConfigReader] that resolves paths relative to a given root directory and, when a base
 * directory is given, refuses to read files outside it.
 */
class FileConfigReader(
    private val root: Path,
    private val baseDir: Path?,
) : ConfigReader {
    override fun readText(path: String): String {
        // normalize() collapses '..' first, so the containment check sees the real target.
        val candidate = root.resolve(path).normalize()
        // Path.startsWith compares whole name elements, so /base2 does not pass for /base.
        if (baseDir != null && !candidate.toAbsolutePath().startsWith(baseDir.toAbsolutePath().normalize())) {
            throw RuleException("'$path' is outside $baseDir")
        }
        if (!Files.isRegularFile(candidate)) {
            throw RuleException("no file at '$path'")
        }
        return Files.readString(candidate)
    }
}
