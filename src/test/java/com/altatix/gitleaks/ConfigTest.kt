package com.altatix.gitleaks

import allowlist.ConfigReader
import allowlist.GitleaksConfig
import allowlist.RuleException
import allowlist.Scanner
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ConfigTest {
    @Test
    fun parseReadsRulesAndAllowlists() {
        val config = GitleaksConfig.parse(
            """
            title = "mine"
            [[rules]]
            id = "pw"
            regex = '''pass=(\w+)'''
            secretGroup = 1
            entropy = 2.5
            keywords = ["PASS"]
            [[rules.allowlists]]
            stopWords = ["Demo"]
            [[allowlists]]
            condition = "AND"
            regexTarget = "line"
            commits = [" ABC "]
            paths = ['''\.md$''']
            """.trimIndent(),
            "cfg.toml",
        )
        val rule = config.rules.single()
        assertEquals(listOf("mine", "cfg.toml", "pw", "pass", "1", "2.5"),
            listOf(config.name, config.path, rule.id, rule.keywords.single(), "${rule.secretGroup}", "${rule.entropy}"))
        assertEquals(setOf("demo"), rule.allowlists.single().stopWords)
        assertEquals(setOf("abc"), config.allowlists.single().commits)
    }

    @Test
    fun badConfigsFailWithRuleException() {
        val rule = "[[rules]]\nid = \"r\"\nregex = '''a(b)'''\n"
        val cases = mapOf(
            "[[rules]]\nregex = 'a'" to "rule |id| is missing",
            "[[rules]]\nid = \"r\"" to "both |regex| and |path| are empty",
            rule + "secretGroup = 2" to "invalid regex secret group 2",
            "[[rules]]\nid = \"r\"\nregex = '(a'" to "invalid regular expression",
            "[[rules]" to "invalid TOML",
            rule + "entropy = 1e400" to "invalid TOML: float 1E+400 is out of range",
            rule + "secretGroup = 99999999999999999999" to "integer 99999999999999999999 is out of range",
            rule + "secretGroup = \"01\"" to "'secretgroup' must be a whole number",
            rule + "[[allowlists]]\ncondition = \"xor\"\npaths = ['a']" to "unknown allowlist |condition| 'xor'",
            rule + "[[allowlists]]\nregexTarget = \"body\"\npaths = ['a']" to "unknown allowlist |regexTarget| 'body'",
            rule + "[[allowlists]]\ndescription = \"none\"" to "must contain at least one check",
            rule + "[allowlist]\npaths = ['a']\n[[allowlists]]\npaths = ['b']" to "[allowlist] is deprecated",
            rule + "[rules.allowlist]\npaths = ['a']\n[[rules.allowlists]]\npaths = ['b']" to "r: [rules.allowlist] is deprecated",
            rule + "[[rules.required]]\nid = \"nope\"" to "rule ID 'nope' does not exist",
            rule + "[[allowlists]]\ntargetRules = [\"nope\"]\npaths = ['a']" to "target rule ID 'nope' does not exist",
        )
        for ((toml, message) in cases) {
            assertContains(assertFailsWith<RuleException>(toml) { GitleaksConfig.parse(toml) }.message!!, message)
        }
    }

    @Test
    fun defaultConfigFindsEachKindAndSkipsProseAndPlaceholders() {
        val text = """
            aws AKIAQYLPMN5HFIQR7XYZ
            gh ghp_1a2B3c4D5e6F7g8H9i0J1k2L3m4N5o6P7q8R
            chat xoxb-123456789012-abcdefghijKL
            -----BEGIN RSA PRIVATE KEY-----
            MIIBOgIBAAJBAKj34GkxFhD90vcNLYLInFEX6Ppy1tPf9Cnzj4p4WGeKLs1Pt8Qu
            -----END RSA PRIVATE KEY-----
            db_password = "q8Vz2LmR4tYw9KpX"
        """.trimIndent()
        val ids = Scanner.scanner.scanText(text).map { it.ruleId }.sorted()
        assertEquals(listOf("aws-access-key-id", "generic-api-key", "github-pat", "private-key", "slack-token"), ids)
        assertEquals(Scanner.create(), Scanner.scanner)
        assertTrue(GitleaksConfig.readDefaultText().contains("[[rules]]"))

        val quiet = "The quick brown fox rotates the key each month.\naws AKIAIOSFODNN7EXAMPLE\n"
        assertEquals(emptyList(), Scanner.scanner.scanText(quiet))
    }

    @Test
    fun loadFileMergesTheExtendedFile() {
        val dir = createTempDirectory()
        dir.resolve("base.toml").writeText(
            """
            [[rules]]
            id = "a"
            description = "parent"
            regex = '''a_\w+'''
            entropy = 1.5
            keywords = ["pa"]
            [[rules]]
            id = "b"
            regex = '''b_\w+'''
            [[rules]]
            id = "c"
            regex = '''c_\w+'''
            [[allowlists]]
            targetRules = ["b"]
            paths = ['x']
            """.trimIndent()
        )
        val child = dir.resolve("child.toml")
        child.writeText(
            """
            [extend]
            path = "base.toml"
            disabledRules = ["c"]
            [[rules]]
            id = "z"
            regex = '''z_\w+'''
            [[rules]]
            id = "a"
            description = "child"
            keywords = ["ca"]
            """.trimIndent()
        )
        val config = GitleaksConfig.loadFile(child, dir, dir)
        assertEquals(listOf("a", "b", "z"), config.rules.map { it.id })
        val a = config.rulesById.getValue("a")
        assertEquals(listOf("child", "a_\\w+", "1.5", "[pa, ca]"), listOf(a.description, "${a.regex}", "${a.entropy}", "${a.keywords}"))
        assertEquals(1, config.rulesById.getValue("b").allowlists.size)
        assertEquals(listOf("a", "c", "z"), GitleaksConfig.parse(child.toFile().readText().replace("\"c\"", "\"b\""), "", ConfigReader.reader(dir, null)).rules.map { it.id })

        val outside = "[extend]\npath = \"../elsewhere.toml\""
        assertContains(assertFailsWith<RuleException> { GitleaksConfig.parse(outside, "", ConfigReader.reader(dir, dir)) }.message!!, "is outside")
        assertContains(assertFailsWith<RuleException> { GitleaksConfig.parse("[extend]\npath = \"base.toml\"") }.message!!, "no reader given")
    }

    @Test
    fun extendingTheDefaultDropsDisabledRules() {
        val config = GitleaksConfig.parse(
            """
            [extend]
            useDefault = true
            disabledRules = ["slack-token"]
            [[rules]]
            id = "own"
            regex = '''own_[0-9]{6}'''
            """.trimIndent()
        )
        val expected = (GitleaksConfig.Default.rules.map { it.id } - "slack-token" + "own").sorted()
        assertEquals(expected, config.rules.map { it.id })
    }
}
