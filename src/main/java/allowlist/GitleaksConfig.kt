/*
 * Holds a parsed config with lookups by rule id and a keyword set. The companion object lazily
 * loads and parses the bundled default config once. parse hands the text to ConfigParser, and
 * keeps the raw source text only when the config extends nothing. loadFile reads a file and parses
 * it with a reader built from the given directories.
 */
package allowlist

import com.altatix.gitleaks.Extend
import com.altatix.gitleaks.Rule
import java.nio.file.Files
import java.nio.file.Path

class GitleaksConfig(
    val name: String = "",
    val description: String = "",
    val version: String = "",
    val author: String = "",
    val path: String = "",
    val extend: Extend = Extend(),
    val rules: List<Rule>,
    val allowlists: List<Allowlist> = emptyList(),
    private val source: String? = null,
) {
    /**
     * associateBy keeps the last rule when two rules share an id.
     */
    val rulesById: Map<String, Rule> = rules.associateBy { it.id }
    /**
     * Keeps keywords in first-seen order and drops duplicates across rules.
     */
    val keywords: Set<String> = rules.flatMapTo(LinkedHashSet()) { it.keywords }

    /**
     * Copies every field, including the private source, and changes only the version.
     */
    fun withVersion(version: String): GitleaksConfig {
        return GitleaksConfig(
            name = name,
            description = description,
            version = version,
            author = author,
            path = path,
            extend = extend,
            rules = rules,
            allowlists = allowlists,
            source = source,
        )
    }

    companion object {
        /**
         * Read on first use only. The !! throws if the bundled resource is missing from the
         * classpath.
         */
        private val defaultConfigText: String by lazy {
            GitleaksConfig::class.java.getResourceAsStream("/gitleaks/gitleaks.toml")!!
                .use { input -> input.readBytes().decodeToString() }
        }

        /**
         * Parsed once and shared, so identity checks against Default elsewhere work.
         */
        val Default: GitleaksConfig by lazy {
            parse(defaultConfigText)
        }

        fun readDefaultText(): String = defaultConfigText

        fun parse(
            text: String,
            path: String = "",
            reader: ConfigReader = ConfigReader.defaultReader,
        ): GitleaksConfig {
            val parsed = ConfigParser(reader).parse(text, path, 0)
            // A config that extends nothing keeps its own source text.
            val hasExtend = parsed.extend.path.isNotEmpty() || parsed.extend.useDefault || parsed.extend.disabledRules.isNotEmpty()
            // A config with an extend path, useDefault or disabled rules is returned as parsed,
            // without the source text.
            return if (hasExtend) {
                parsed
            } else {
                GitleaksConfig(
                    name = parsed.name,
                    description = parsed.description,
                    version = parsed.version,
                    author = parsed.author,
                    path = parsed.path,
                    extend = parsed.extend,
                    rules = parsed.rules,
                    allowlists = parsed.allowlists,
                    source = text,
                )
            }
        }

        /**
         * Files.readString decodes the file as UTF-8 and throws on read failure.
         */
        fun loadFile(path: Path, dir: Path, extendDir: Path?): GitleaksConfig {
            return parse(
                text = Files.readString(path),
                path = path.toString(),
                reader = ConfigReader.reader(dir, extendDir),
            )
        }
    }
}
