package com.altatix.gitleaks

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
    }

    @Test
    fun baselineIgnoresSecretAndMatchOnlyWhenRedacting() {
        val text = "a = tok_ab12cd34\n"
        val file = baselineOf(Scanner.create(config, ScanOptions(redact = 100)).scanText(text))
        val baseline = FindingDeduplicator().load(file)
        assertEquals(0, Scanner.create(config, ScanOptions(redact = 50, baseline = baseline)).scanText(text).size)
        assertEquals(1, Scanner.create(config, ScanOptions(baseline = baseline)).scanText(text).size)
    }
}
