package allowlist

/** Raised when a rule cannot be built or an extended config cannot be read. */
class RuleException(
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
