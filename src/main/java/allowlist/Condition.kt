package allowlist

sealed class Condition {
    abstract fun matchesFragment(match: AllowlistMatch): Boolean

    abstract fun matchesFinding(match: AllowlistMatch): Boolean

    /**
     * The internal constructor leaves the companion factory as the only source, handing out shared
     * singletons.
     */
    class ConditionFactory internal constructor() {
        fun or(): Condition = orCondition

        fun and(): Condition = andCondition

        /**
         * Returns the condition matching the given [input] string, or `null` if
         * the input isn't recognised. An empty string maps to OR (the default).
         */
        fun parse(input: String): Condition? = when (CaseMapper.toUpperCase(input)) {
            "", "OR", "||" -> or()
            "AND", "&&" -> and()
            else -> null
        }
    }

    /**
     * Callers reach OR and AND only through this factory.
     */
    companion object {
        val factory: ConditionFactory = ConditionFactory()

        private val orCondition: Condition = OrCondition
        private val andCondition: Condition = AndCondition
    }
}
