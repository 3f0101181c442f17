package allowlist

/**
 * The default reader; every read fails.
 */
object UnsupportedConfigReader : ConfigReader {
    /**
     * Extended-config paths fail unless a FileConfigReader is supplied.
     */
    override fun readText(path: String): String = throw RuleException("unable to read extended config '$path': no reader given")
}
