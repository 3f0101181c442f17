package com.altatix.gitleaks

import allowlist.GitleaksConfig
import allowlist.Scanner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConfigTest {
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
