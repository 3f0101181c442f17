package com.altatix.gitleaks.example

import allowlist.Allowlist2
import allowlist.ConfigReader
import allowlist.GitleaksConfig
import allowlist.Scanner
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.ScanOptions
import java.nio.file.Files
import java.nio.file.Path

/**
 * Example caller: scans each regular file under a folder and prints one line per finding.
 *
 * Arguments: the folder to scan, and optionally a config file (else the built-in default).
 * A `.gitleaksignore` in the folder, when present, drops the findings it lists.
 */
fun main(args: Array<String>) {
    val root = Path.of(args[0])
    val config = args.getOrNull(1)?.let { Path.of(it).toAbsolutePath().normalize() }?.let { file ->
        // Named as the scanner sees it under the folder, so the config file itself is skipped.
        GitleaksConfig.parse(Files.readString(file), root.toAbsolutePath().normalize().relativize(file).toString(), ConfigReader.reader(file.parent, file.parent))
    } ?: GitleaksConfig.Default
    val ignoreFile = root.resolve(".gitleaksignore")
    val ignore = if (Files.isRegularFile(ignoreFile)) Allowlist2.parseFile(ignoreFile) else Allowlist2.EMPTY
    val scanner = Scanner.create(config, ScanOptions(ignore = ignore))
    Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.sorted().forEach { file ->
            val fragment = Fragment(raw = String(Files.readAllBytes(file)), filePath = root.relativize(file).toString())
            for (f in scanner.scan(fragment)) {
                println("${f.file} ${f.startLine} ${f.startColumn} ${f.ruleId} ${f.secret}")
            }
        }
    }
}
