package com.altatix.gitleaks

import allowlist.GitleaksConfig
import allowlist.Scanner
import kotlin.test.Test
import kotlin.test.assertEquals

class ScanTest {
    private val config = GitleaksConfig.parse(
        """
        [[rules]]
        id = "token"
        regex = '''tok_[a-z0-9]{8}'''
        keywords = ["TOK_"]
        """.trimIndent()
    )

    @Test
    fun scanTextReportsRuleFindingWithLocation() {
        val findings = Scanner.create(config).scanText("first line\nkey = tok_ab12cd34 end\n", "app.cfg")
        val f = findings.single()
        assertEquals("token", f.ruleId)
        assertEquals("tok_ab12cd34", f.secret)
        assertEquals(listOf(1, 1, 8, 19), listOf(f.startLine, f.endLine, f.startColumn, f.endColumn))
        assertEquals("app.cfg", f.file)
    }
}
