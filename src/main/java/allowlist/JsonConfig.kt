/*
 * Reads typed settings from a JSON object whose keys are stored after CaseMapper.toLowerCase.
 * findNode looks keys up unchanged, so callers must pass them in that same form. Each getter
 * coerces between strings, numbers and booleans, and strings are parsed with TomlScalarParser. An
 * absent key or a JSON null yields the getter's default (empty string or list, zero, false or
 * null). A value of the wrong shape throws RuleException.
 */
package allowlist

import tools.jackson.databind.JsonNode

class JsonConfig(node: JsonNode) {
    /**
     * A non-object node leaves the map empty, so every getter returns its default. If two keys map
     * to the same form, the later property overwrites the earlier one.
     */
    private val values: Map<String, JsonNode> = mutableMapOf<String, JsonNode>().also { map ->
        if (node.isObject) {
            for ((key, value) in node.properties()) {
                map[CaseMapper.toLowerCase(key)] = value
            }
        }
    }

    private fun findNode(key: String): JsonNode? {
        val node = values[key] ?: return null
        return node.takeUnless { it.isNull || it.isMissingNode }
    }

    fun getString(key: String): String = findNode(key)?.asTextOf(key) ?: ""

    fun getStringList(key: String): List<String> {
        val node = findNode(key) ?: return emptyList()
        if (node.isArray) {
            return node.map { it.asTextOf(key) }
        }
        if (node.isString) {
            val text = node.asString()
            // The split does not trim, so "a, b" gives "a" and " b".
            return if (text.isEmpty()) emptyList() else text.split(",")
        }
        if (node.isObject) {
            throw RuleException("'$key' must be a list of strings, not a table")
        }
        // A lone scalar becomes a one-element list, so 5 gives "5" and true gives "1".
        return listOf(node.asTextOf(key))
    }

    fun getDouble(key: String): Double {
        val node = findNode(key) ?: return 0.0
        return when {
            node.isNumber -> node.asDouble()
            node.isBoolean -> if (node.asBoolean()) 1.0 else 0.0
            node.isString -> {
                val text = node.asString()
                // An empty string counts as 0.0. Text that cannot be parsed throws instead of
                // defaulting.
                if (text.isEmpty()) 0.0 else TomlScalarParser.parseFloat(text) ?: fail(key, "a number")
            }
            else -> fail(key, "a number")
        }
    }

    fun getLongOrNull(key: String): Long? {
        val node = findNode(key) ?: return null
        return when {
            node.isIntegralNumber -> node.asLong()
            // Fractions truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
            node.isNumber -> node.asDouble().toLong()
            node.isBoolean -> if (node.asBoolean()) 1L else 0L
            node.isString -> {
                val text = node.asString()
                if (text.isEmpty()) 0L else TomlScalarParser.parseInteger(text) ?: fail(key, "a whole number")
            }
            else -> fail(key, "a whole number")
        }
    }

    fun getLong(key: String): Long = getLongOrNull(key) ?: 0L

    /**
     * Out-of-range values are clamped rather than rejected, so 3000000000 becomes Int.MAX_VALUE.
     */
    fun getInt(key: String): Int? = getLongOrNull(key)?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()

    fun getBoolean(key: String): Boolean {
        val node = findNode(key) ?: return false
        return when {
            node.isBoolean -> node.asBoolean()
            // Any nonzero number is true, including 0.5.
            node.isNumber -> node.asDouble() != 0.0
            node.isString -> {
                val text = node.asString()
                if (text.isEmpty()) false else TomlScalarParser.parseBoolean(text) ?: fail(key, "true or false")
            }
            else -> fail(key, "true or false")
        }
    }

    fun getTable(key: String): JsonConfig? {
        val node = findNode(key) ?: return null
        if (!node.isObject) {
            throw RuleException("'$key' must be a table")
        }
        return JsonConfig(node)
    }

    fun getTables(key: String): List<JsonConfig> {
        val node = findNode(key) ?: return emptyList()
        // A single table is accepted as a one-item list.
        val nodes = if (node.isArray) node.toList() else listOf(node)
        return nodes.map { nodeItem ->
            if (!nodeItem.isObject) {
                throw RuleException("'$key' must hold tables")
            }
            JsonConfig(nodeItem)
        }
    }

    private fun JsonNode.asTextOf(key: String): String = when {
        isString -> asString()
        // Booleans render as "1" or "0", and non-integral numbers are rendered through
        // TomlScalarParser.formatFloat.
        isBoolean -> if (asBoolean()) "1" else "0"
        isIntegralNumber -> asLong().toString()
        isNumber -> TomlScalarParser.formatFloat(asDouble())
        else -> throw RuleException("'$key' must be a string")
    }

    private fun fail(key: String, what: String): Nothing = throw RuleException("'$key' must be $what")
}
