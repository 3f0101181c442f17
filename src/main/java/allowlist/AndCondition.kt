package allowlist

/** AND over all rules present in an allowlist. */
object AndCondition : Condition() {
    /**
     * Regex and stop-word rules inspect finding text, so an allowlist using them can never match
     * at fragment level.
     */
    override fun matchesFragment(match: AllowlistMatch): Boolean =
        match.allowlist.let { al ->
            // Only commit and path rules can be satisfied at fragment level.
            al.regexes.isEmpty() && al.stopWords.isEmpty() &&
                (al.commits.isEmpty() || match.commitAllowed) &&
                (al.paths.isEmpty() || match.pathAllowed)
        }


    /**
     * An empty rule list counts as satisfied, so an allowlist with no rules matches every finding.
     */
    override fun matchesFinding(match: AllowlistMatch): Boolean =
        match.allowlist.let { al ->
            (al.commits.isEmpty() || match.commitAllowed) &&
                (al.paths.isEmpty() || match.pathAllowed) &&
                (al.regexes.isEmpty() || match.regexAllowed) &&
                (al.stopWords.isEmpty() || match.stopWordAllowed)
        }

    override fun toString(): String = "AND"
}
