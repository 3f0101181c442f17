package com.altatix.gitleaks

import allowlist.Allowlist2
import allowlist.FindingDeduplicator
import allowlist.GitleaksConfig
import allowlist.Scanner
import java.nio.file.Path
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import tools.jackson.module.kotlin.jacksonObjectMapper

class FilterTest {
    private val config = GitleaksConfig.parse(
        """
        [[rules]]
        id = "token"
        regex = '''tok_[a-z0-9]{8}'''
        """.trimIndent()
    )

    private fun baselineOf(findings: List<Finding>): Path =
        createTempFile(suffix = ".json").apply { writeText(jacksonObjectMapper().writeValueAsString(findings)) }

    @Test
    fun baselineDropsKnownFindingsAndKeepsNewOnes() {
        val first = "a = tok_ab12cd34\n"
        val file = baselineOf(Scanner.create(config).scanText(first, "app.cfg"))
        val options = ScanOptions(baseline = FindingDeduplicator().load(file), baselinePath = file.toString())
        val scanner = Scanner.create(config, options)
        val findings = scanner.scanText(first + "b = tok_zz99yy88\n", "app.cfg")
        assertEquals(listOf("tok_zz99yy88"), findings.map { it.secret })
        assertEquals(emptyList(), scanner.scanText(file.toFile().readText(), file.toString()))
        assertEquals(1, Scanner.create(config, ScanOptions(baseline = FindingDeduplicator())).scanText(first).size)
    }

    @Test
    fun baselineIgnoresSecretAndMatchOnlyWhenRedacting() {
        val text = "a = tok_ab12cd34\n"
        val file = baselineOf(Scanner.create(config, ScanOptions(redact = 100)).scanText(text))
        val baseline = FindingDeduplicator().load(file)
        assertEquals(0, Scanner.create(config, ScanOptions(redact = 50, baseline = baseline)).scanText(text).size)
        assertEquals(1, Scanner.create(config, ScanOptions(baseline = baseline)).scanText(text).size)
    }

    @Test
    fun configAllowlistDropsFinding() {
        val toml = "[[rules]]\nid = \"token\"\nregex = '''tok_\\w+'''\n[[allowlists]]\nstopWords = [\"demo\"]"
        assertEquals(listOf("tok_real1"), Scanner.create(GitleaksConfig.parse(toml)).scanText("tok_demo1 tok_real1").map { it.secret })
    }

    @Test
    fun allowlistChecksConditionsAndTargets() {
        val rule = "[[rules]]\nid = \"token\"\nregex = '''(tok_\\w+)!'''\n"
        val line = "x tok_ab12! y"
        val docs = Fragment(line, filePath = "docs/a.md")
        val src = Fragment(line, filePath = "src/a.kt")
        val ab = "regexes = ['''_ab''']"
        val cases = listOf(
            "[[allowlists]]\ncommits = [\"ABC\"]" to Fragment(line, commitSha = "abc"),
            "[[allowlists]]\npaths = ['''^docs/''']" to docs,
            "[[allowlists]]\npaths = ['''^docs\\\\''']" to Fragment(line, filePath = "x", windowsFilePath = "docs\\a.md"),
            "[[allowlists]]\n$ab" to src,
            "[[allowlists]]\nregexes = ['''!''']" to src,
            "[[allowlists]]\nregexTarget = \"match\"\nregexes = ['''!''']" to src,
            "[[allowlists]]\nregexTarget = \"match\"\nregexes = ['''^x''']" to src,
            "[[allowlists]]\nregexTarget = \"line\"\nregexes = ['''^x''']" to src,
            "[[allowlists]]\nstopWords = [\"AB1\"]" to src,
            "[[allowlists]]\ncondition = \"AND\"\npaths = ['''^docs/''']\n$ab" to docs,
            "[[allowlists]]\ncondition = \"AND\"\npaths = ['''^docs/''']\n$ab" to src,
            "[[allowlists]]\npaths = ['''^docs/''']\n$ab" to src,
            "[[rules.allowlists]]\n$ab" to src,
            "[[allowlists]]\ntargetRules = [\"token\"]\n$ab" to src,
            "[[rules]]\nid = \"other\"\nregex = 'x'\n[[allowlists]]\ntargetRules = [\"other\"]\n$ab" to src,
        )
        val dropped = cases.map { (allowlist, fragment) ->
            Scanner.create(GitleaksConfig.parse(rule + allowlist)).scan(fragment).none { it.ruleId == "token" }
        }
        assertEquals(listOf(true, true, true, true, false, true, false, true, true, true, false, true, true, true, false), dropped)
    }

    @Test
    fun ignoreFileDropsListedFingerprints() {
        val ignore = Allowlist2.parse("# ignored\n\n  app.cfg:token:0\nabc:src\\win.cfg:token:0\n")
        val scanner = Scanner.create(config, ScanOptions(ignore = ignore))
        val fragments = listOf(
            Fragment("tok_ab12cd34", filePath = "app.cfg", commitSha = "zzz"),
            Fragment("tok_ab12cd34", filePath = "src/win.cfg", commitSha = "abc"),
            Fragment("tok_ab12cd34", filePath = "src/win.cfg", commitSha = "def"),
            Fragment("tok_ab12cd34", filePath = "src/win.cfg"),
        )
        assertEquals(listOf(0, 0, 1, 1), fragments.map { scanner.scan(it).size })
    }
}
