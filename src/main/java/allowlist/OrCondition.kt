package allowlist

/** A finding is allowlisted if any allowlist element passes. */
object OrCondition : Condition() {
    /**
     * Short-circuits with the lazy properties, so the path regex never runs when the commit
     * already matches.
     */
    override fun matchesFragment(match: AllowlistMatch): Boolean =
        match.commitAllowed || match.pathAllowed

    override fun matchesFinding(match: AllowlistMatch): Boolean =
        match.regexAllowed || match.stopWordAllowed

    override fun toString(): String = "OR"
}
