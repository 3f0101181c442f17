package allowlist

import com.altatix.gitleaks.Extend
import com.altatix.gitleaks.RequiredRule
import com.altatix.gitleaks.Rule
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * TOML -> [GitleaksConfig].
 *
 * TOML is parsed into a tree by Jackson's [TomlMapper] and read field-by-field through the
 * format-neutral [JsonConfig] view. A parsed tree is re-checked first: an integer out of the
 * signed 64-bit range or a float that overflows to infinity is an error.
 *
 * Extended config files are read through [ConfigReader].
 */
public class ConfigParser(
    private val source: ConfigReader,
) {
    /** Parse [text] into a [GitleaksConfig]; extensions are not followed once [depth] reaches 2. */
    public fun parse(text: String, sourcePath: String, depth: Int): GitleaksConfig {
        // A Jackson parse failure becomes a RuleException. The source path is named only when it
        // is non-empty, so errors from the built-in default config carry no path.
        val root = try {
            tomlMapper.readTree(text)
        } catch (e: JacksonException) {
            throw RuleException("invalid TOML${if (sourcePath.isEmpty()) "" else " in $sourcePath"}: ${e.originalMessage}", e)
        }
        // The whole tree is checked before the config is built, so an out-of-range number fails
        // even in a key that is never read.
        checkRange(root, sourcePath)
        return buildConfig(JsonConfig(root), sourcePath, depth)
    }

    /**
     * Walks every container down to its leaves. For example, 9223372036854775808 (2^63) as a
     * big-integer node cannot convert to a long and is rejected, and 1e400 as a big-decimal node
     * becomes infinite as a double and is rejected.
     */
    private fun checkRange(node: JsonNode, sourcePath: String) {
        if (node.isContainer) {
            for (child in node) checkRange(child, sourcePath)
        } else if (node.isBigDecimal && node.decimalValue().toDouble().isInfinite()) {
            throw RuleException("invalid TOML${if (sourcePath.isEmpty()) "" else " in $sourcePath"}: float ${node.asString()} is out of range")
        } else if (node.isBigInteger && !node.canConvertToLong()) {
            throw RuleException("invalid TOML${if (sourcePath.isEmpty()) "" else " in $sourcePath"}: integer ${node.asString()} is out of range")
        }
    }

    private fun buildConfig(cv: JsonConfig, sourcePath: String, depth: Int): GitleaksConfig {
        // Insertion order follows declaration order. A duplicate id replaces the earlier rule but
        // keeps the first rule's position.
        val rulesMap = LinkedHashMap<String, Rule>()
        for (rc in cv.getTables("rules")) {
            val id = rc.getString("id")
            val rule = Rule(
                id = id,
                description = rc.getString("description"),
                regex = rc.getString("regex").takeIf { it.isNotEmpty() }?.let { RegexPattern.compile(it) },
                path = rc.getString("path").takeIf { it.isNotEmpty() }?.let { RegexPattern.compile(it) },
                secretGroup = rc.getLong("secretgroup"),
                entropy = rc.getDouble("entropy"),
                keywords = rc.getStringList("keywords").map { CaseMapper.toLowerCase(it) },
                tags = rc.getStringList("tags"),
                allowlists = parseAllowlists(rc, id),
                required = rc.getTables("required").map { req ->
                    val ruleId = req.getString("id")
                    // Only emptiness is checked here. Whether the referenced ID exists is checked
                    // after all of this file's rules are collected, so a rule may require one
                    // declared later.
                    if (ruleId.isEmpty()) throw RuleException("$id: [[rules.required]] rule ID is empty")
                    RequiredRule(ruleId, req.getInt("withinlines"), req.getInt("withincolumns"))
                },
                skipReport = rc.getBoolean("skipreport"),
            )
            rulesMap[id] = rule
        }
        // validate required rule IDs.
        for (rule in rulesMap.values) {
            for (req in rule.required) {
                // The lookup uses only this file's rules, before any extension is merged in.
                if (req.ruleId !in rulesMap) {
                    throw RuleException("${rule.id}: [[rules.required]] rule ID '${req.ruleId}' does not exist")
                }
            }
        }
        // A missing [extend] table yields a default Extend(), which has no path and useDefault
        // off, so no extension is loaded.
        val extend = cv.getTable("extend")?.let { ec ->
            Extend(
                path = ec.getString("path"),
                url = ec.getString("url"),
                useDefault = ec.getBoolean("usedefault"),
                disabledRules = ec.getStringList("disabledrules"),
            )
        } ?: Extend()

        val globalAllowlists = mutableListOf<Allowlist>()
        val allowlistsByTargetRules = LinkedHashMap<String, MutableList<Allowlist>>()
        val deprecatedAllowlist = cv.getTable("allowlist")
        val allowlists = cv.getTables("allowlists")
        // The single deprecated [allowlist] table and the [[allowlists]] array are mutually
        // exclusive. If the deprecated form is used alone, it is handled after the array entries.
        if (deprecatedAllowlist != null && allowlists.isNotEmpty()) {
            throw RuleException("[allowlist] is deprecated, it cannot be used alongside [[allowlists]]")
        }
        for (ac in allowlists + listOfNotNull(deprecatedAllowlist)) {
            val allowlist = try {
                parseAllowlist(ac)
            } catch (e: RuleException) {
                throw RuleException("[[allowlists]] ${e.message}", e)
            }
            val targetRules = ac.getStringList("targetrules")
            // With no targetrules, the allowlist applies globally. Otherwise the same Allowlist
            // instance is queued once for each named rule; for example, targetrules ["a","b"] adds
            // it to both lists.
            if (targetRules.isEmpty()) globalAllowlists.add(allowlist)
            else for (tr in targetRules) allowlistsByTargetRules.getOrPut(tr) { mutableListOf() }.add(allowlist)
        }

        // The builder holds rulesMap itself, not a copy, so its merges and the later target-rule
        // updates change the same map. ruleIds starts as a copy of the keys in declaration order.
        val builder = RuleSetBuilder(rulesMap, rulesMap.keys.toMutableList(), globalAllowlists)

        // Extensions are not followed at depth 2.
        if (depth != 2) {
            // Only one extension source is allowed. Setting both a path and usedefault is rejected
            // before anything is loaded.
            if (extend.path.isNotEmpty() && extend.useDefault) {
                throw RuleException("unable to load config due to extend.path and extend.useDefault being set")
            }
            val extension: GitleaksConfig? = when {
                extend.useDefault -> try {
                    // The default config is parsed with an empty source path, so its own errors
                    // name no file.
                    parse(GitleaksConfig.readDefaultText(), "", depth + 1)
                } catch (e: RuleException) {
                    throw RuleException("failed to load extended default config, err: ${e.message}", e)
                }
                extend.path.isNotEmpty() -> {
                    val ext = try {
                        // Reading and parsing failures are wrapped separately, so an I/O-style
                        // error from the reader is not mistaken for a TOML error.
                        source.readText(extend.path)
                    } catch (e: RuleException) {
                        throw RuleException("failed to load extended config, err: ${e.message}", e)
                    }
                    try {
                        parse(ext, extend.path, depth + 1)
                    } catch (e: RuleException) {
                        throw RuleException("failed to load extended config, err: ${e.message}", e)
                    }
                }
                else -> null
            }
            // Rules named in disabledRules are dropped only from the extension. A rule with the
            // same id declared in this file stays.
            extension?.let { builder.merge(it, extend.disabledRules) }
        }

        // Validation runs only for the top-level parse, after merging. Target rules are resolved
        // at every depth, after merging, so they may name rules from extended configs.
        if (depth == 0) {
            // validate rules (full-config parse only).
            for (rule in builder.rules.values) rule.validate()
        }
        // Target rules of [[allowlists]] are resolved after extensions are merged.
        for ((targetId, targetAllowlists) in allowlistsByTargetRules) {
            // A target ID may name a rule that came from an extension, because this loop runs
            // after the merge. An ID found nowhere is an error. At depth 0, rule validation has
            // already run before these allowlists are attached.
            val rule = builder.rules[targetId]
                ?: throw RuleException("[[allowlists]] target rule ID '$targetId' does not exist")
            builder.rules[targetId] = rule.copy(allowlists = rule.allowlists + targetAllowlists)
        }

        val title = cv.getString("title")
        val description = cv.getString("description")
        val minVersion = cv.getString("minversion")
        // Without an extension, ruleIds keeps declaration order. After a merge, the list has been
        // sorted alphabetically.
        val orderedRules = builder.ruleIds.mapNotNull { builder.rules[it] }

        // The global allowlists are this file's own global ones, followed by any appended from the
        // extension.
        return GitleaksConfig(
            name = title,
            description = description,
            path = sourcePath,
            version = minVersion,
            extend = extend,
            rules = orderedRules,
            allowlists = builder.allowlists,
        )
    }

    /**
     * Per-rule allowlists follow the same rule as the top level: the deprecated single table and
     * the array cannot be combined.
     */
    private fun parseAllowlists(rc: JsonConfig, ruleId: String): List<Allowlist> {
        val deprecated = rc.getTable("allowlist")
        val allowlists = rc.getTables("allowlists")
        if (deprecated != null && allowlists.isNotEmpty()) {
            throw RuleException("$ruleId: [rules.allowlist] is deprecated, it cannot be used alongside [[rules.allowlist]]")
        }
        return (allowlists + listOfNotNull(deprecated)).map {
            try {
                parseAllowlist(it)
            } catch (e: RuleException) {
                throw RuleException("$ruleId: [[rules.allowlists]] ${e.message}", e)
            }
        }
    }

    private fun parseAllowlist(ac: JsonConfig): Allowlist {
        // An unrecognised condition string makes the factory return null, which is reported
        // together with the accepted values.
        val condition = Condition.factory.parse(ac.getString("condition"))
            ?: throw RuleException("unknown allowlist |condition| '${ac.getString("condition")}' (expected 'and', 'or')")
        val regexTarget = TextSelector.byName(ac.getString("regextarget"))
            ?: throw RuleException("unknown allowlist |regexTarget| '${ac.getString("regextarget")}' (expected 'match', 'line')")
        // Path and regex entries are compiled here, so a bad pattern fails while the config is
        // loaded.
        return Allowlist(
            description = ac.getString("description"),
            condition = condition,
            commitInputs = ac.getStringList("commits"),
            paths = ac.getStringList("paths").map { RegexPattern.compile(it) },
            regexTarget = regexTarget,
            regexes = ac.getStringList("regexes").map { RegexPattern.compile(it) },
            stopWordInputs = ac.getStringList("stopwords"),
        )
    }

    /**
     * Accumulates the merged rule set: the rule map, the ordered id list and the global
     * allowlists.
     */
    private class RuleSetBuilder(
        val rules: LinkedHashMap<String, Rule>,
        val ruleIds: MutableList<String>,
        val allowlists: MutableList<Allowlist>,
    ) {
        fun merge(config: GitleaksConfig, disabledRules: List<String>): RuleSetBuilder {
            val disabled = disabledRules.toSet()
            for (r in config.rules) {
                if (r.id in disabled) continue
                // This file's rule overrides the extension's rule field by field. For example, a
                // child entropy of 0.0 with a parent entropy of 3.5 gives 3.5, and a child
                // secretGroup of 0 with a parent value of 2 gives 2. Tags, keywords and allowlists
                // are concatenated, parent first, without removing duplicates. skipReport is set
                // if either layer sets it.
                val current = rules[r.id]
                if (current == null) {
                    rules[r.id] = r
                    ruleIds.add(r.id)
                } else {
                    // child layer (current) wins; fill gaps from parent
                    rules[r.id] = r.copy(
                        description = current.description.ifEmpty { r.description },
                        entropy = if (current.entropy == 0.0) r.entropy else current.entropy,
                        secretGroup = if (current.secretGroup != 0L) current.secretGroup else r.secretGroup,
                        regex = current.regex ?: r.regex,
                        path = current.path ?: r.path,
                        tags = r.tags + current.tags,
                        keywords = r.keywords + current.keywords,
                        allowlists = r.allowlists + current.allowlists,
                        required = current.required.ifEmpty { r.required },
                        skipReport = current.skipReport || r.skipReport,
                    )
                }
            }
            allowlists.addAll(config.allowlists)
            // Sorting makes the final rule order alphabetical whenever an extension has been
            // merged.
            ruleIds.sort()
            return this
        }
    }

    private companion object {
        /**
         * One TomlMapper is shared by every ConfigParser instance and every recursive parse.
         */
        val tomlMapper: TomlMapper = TomlMapper()
    }
}
