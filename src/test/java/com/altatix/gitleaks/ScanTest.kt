package com.altatix.gitleaks

import allowlist.GitleaksConfig
import allowlist.Scanner
import com.altatix.gitleaks.example.main
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ScanTest {
    private val config = GitleaksConfig.parse(
        """
        [[rules]]
        id = "token"
        regex = '''tok_[a-z0-9]{8}'''
        keywords = ["TOK_"]
        tags = ["t"]
        """.trimIndent()
    )

    private fun scan(toml: String, text: String, options: ScanOptions = ScanOptions(), path: String = "") =
        Scanner.create(GitleaksConfig.parse(toml), options).scanText(text, path)

    @Test
    fun scanTextReportsRuleFindingWithLocation() {
        val findings = Scanner.create(config).scanText("first line\nkey = tok_ab12cd34 end\n", "app.cfg")
        val f = findings.single()
        assertEquals("token", f.ruleId)
        assertEquals("tok_ab12cd34", f.secret)
        assertEquals(listOf(1, 1, 8, 19), listOf(f.startLine, f.endLine, f.startColumn, f.endColumn))
        assertEquals("app.cfg", f.file)
    }

    @Test
    fun scanFragmentCarriesCommitInfoTagsAndFingerprint() {
        val fragment = Fragment(
            raw = "tok_ab12cd34", filePath = "a.cfg", commitSha = "abc", startLine = 10,
            commitInfo = CommitInfo("Ann", "ann@example.org", "2024-01-01", "add"),
        )
        val f = Scanner.create(config).scan(fragment).single()
        assertEquals(listOf("abc", "Ann", "ann@example.org", "2024-01-01", "add"), listOf(f.commit, f.author, f.email, f.date, f.message))
        assertEquals(listOf("t"), f.tags)
        assertEquals(10, f.startLine)
        assertEquals("abc:a.cfg:token:10", f.fingerprint)
    }

    @Test
    fun secretGroupEntropyAndKeywordsSelectFindings() {
        val rules = """
            [[rules]]
            id = "second"
            regex = '''(user)=(\w+)'''
            secretGroup = 2
            [[rules]]
            id = "first"
            regex = '''(?:id|pw)=(\w*)'''
            [[rules]]
            id = "random"
            regex = '''rnd=(\w+)'''
            entropy = 3.0
            [[rules]]
            id = "keyed"
            regex = '''k_\w+'''
            keywords = ["needle"]
        """.trimIndent()
        val found = scan(rules, "user=bob id= pw=x1 rnd=aaaaaaaaaaaa rnd=q8Vz2LmR4tYw k_one").map { it.ruleId to it.secret }
        assertEquals(listOf("second" to "bob", "first" to "id=", "first" to "x1", "random" to "q8Vz2LmR4tYw"), found)
        assertEquals(listOf("k_two"), scan(rules, "NEEDLE k_two").map { it.secret })
    }

    @Test
    fun pathRulesAndSkippedFragments() {
        val rules = """
            [[rules]]
            id = "env-file"
            path = '''\.env$'''
            [[rules]]
            id = "env-token"
            path = '''\.env$'''
            regex = '''tok_\w+'''
        """.trimIndent()
        val env = scan(rules, "tok_a", path = "app/.env")
        assertEquals(listOf("env-file", "env-token"), env.map { it.ruleId })
        assertTrue(env[0].isFileMatch && env[0].match == "file detected: app/.env")
        assertEquals(emptyList(), scan(rules, "tok_a", path = "app/main.kt"))

        val own = GitleaksConfig.parse("minversion = \"v8\"\n[[rules]]\nid = \"t\"\nregex = '''tok_\\w+'''", "cfg/own.toml")
        assertEquals(emptyList(), Scanner.create(own).scanText("tok_a", "cfg/own.toml"))
        // The example loads a config that lies in the scanned folder; it reports the other file only.
        val dir = Files.createTempDirectory("scan")
        Files.writeString(dir.resolve("own.toml"), "[[rules]]\nid = \"t\"\nregex = '''tok_\\w+'''\n# tok_b")
        Files.writeString(dir.resolve("a.txt"), "tok_a")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try { main(arrayOf("$dir", "$dir/own.toml")) } finally { System.setOut(stdout) }
        assertEquals("a.txt 0 1 t tok_a", out.toString().trim())
        assertEquals(emptyList(), Scanner.create(config).scan(Fragment("tok_ab12cd34")) { true })
        val big = "tok_ab12cd34 " + "x".repeat(2_000_000)
        assertEquals(emptyList(), Scanner.create(config, ScanOptions(maxTargetMegabytes = 1)).scanText(big))
    }

    @Test
    fun inlineAllowMarkerDropsFindingUnlessIgnored() {
        val text = "tok_ab12cd34 # gitleaks:allow"
        assertEquals(emptyList(), Scanner.create(config).scanText(text))
        assertEquals(1, Scanner.create(config, ScanOptions(ignoreGitleaksAllow = true)).scanText(text).size)
    }

    @Test
    fun decodedSecretsAreTaggedAndLocated() {
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val hex = "key=tok_ab12cd34".toByteArray().joinToString("") { "%02x".format(it) }
        val texts = listOf(
            "x tok%5fab12cd34" to "decoded:percent",
            "x \\u0074ok_ab12cd34" to "decoded:unicode",
            "x $hex" to "decoded:hex",
            "x ${b64("tok_ab12cd34")}" to "decoded:base64",
        )
        for ((text, tag) in texts) {
            val f = Scanner.create(config).scanText(text).single()
            assertEquals(listOf("t", tag, "decode-depth:1"), f.tags, text)
            assertEquals("tok_ab12cd34", f.secret)
            assertEquals(3 to text.length, f.startColumn to f.endColumn, text)
        }
        val nested = "x " + b64("tok%5fab12cd34")
        assertEquals(listOf("t", "decoded:percent", "decoded:base64", "decode-depth:2"), Scanner.create(config).scanText(nested).single().tags)
        assertEquals(emptyList(), Scanner.create(config, ScanOptions(maxDecodeDepth = 1)).scanText(nested))
    }

    @Test
    fun requiredRulesReportOnlyWithNearbyParts() {
        val rules = """
            [[rules]]
            id = "user"
            regex = '''user=\w+'''
            skipReport = true
            [[rules]]
            id = "pass"
            regex = '''pass=\w+'''
            [[rules.required]]
            id = "user"
            withinLines = 1
            withinColumns = 5
        """.trimIndent()
        val near = scan(rules, "user=bob\npass=pw1\n").single()
        assertEquals("pass" to listOf("user=bob"), near.ruleId to near.required.map { it.secret })
        assertEquals(emptyList(), scan(rules, "user=bob\n\npass=pw1\n"))
        assertEquals(emptyList(), scan(rules, "user=bob\n          pass=pw1\n"))
    }

    @Test
    fun redactionHidesSecrets() {
        val full = Scanner.create(config, ScanOptions(redact = 100)).scanText("a tok_ab12cd34").single()
        assertEquals(listOf("REDACTED", "a REDACTED"), listOf(full.secret, full.line))
        assertEquals("tok_ab...", Scanner.create(config, ScanOptions(redact = 50)).scanText("a tok_ab12cd34").single().secret)
        val f = Scanner.create(config).scanText("a tok_ab12cd34").single()
        assertTrue(f.redacted(0) === f)
        assertEquals(listOf("ab...", "abcd...", "..."), listOf(Finding.truncateSecret("abcde", 50), Finding.truncateSecret("abcdefg", 50), Finding.truncateSecret("abc", 150)))
    }

    @Test
    fun genericFindingDropsWhereSpecificRuleReportsItsSecret() {
        val rules = """
            [[rules]]
            id = "Generic-Key"
            regex = '''key\s*=\s*(\S+)'''
            [[rules]]
            id = "token"
            regex = '''tok_\w+'''
        """.trimIndent()
        val found = scan(rules, "key = tok_ab12cd34\nkey = plainvalue\n").map { it.ruleId to it.secret }
        assertEquals(listOf("Generic-Key" to "plainvalue", "token" to "tok_ab12cd34"), found)
    }
}
