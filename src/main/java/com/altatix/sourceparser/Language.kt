package com.altatix.sourceparser

/**
 * A source language the app-reading code can parse. [id] is the grammar key that
 * `TreeParser.parse` takes for it.
 */
enum class Language(val id: String) {
    TSX("tsx"),
    TYPESCRIPT("typescript"),
    JAVASCRIPT("javascript"),
    KOTLIN("kotlin"),
    JAVA("java");

    companion object {
        private val byExtension = mapOf(
            "tsx" to TSX,
            "ts" to TYPESCRIPT, "mts" to TYPESCRIPT, "cts" to TYPESCRIPT,
            "js" to JAVASCRIPT, "jsx" to JAVASCRIPT, "mjs" to JAVASCRIPT, "cjs" to JAVASCRIPT,
            "kt" to KOTLIN, "kts" to KOTLIN,
            "java" to JAVA,
        )

        private val byInterpreter = mapOf(
            "node" to JAVASCRIPT, "nodejs" to JAVASCRIPT, "bun" to JAVASCRIPT,
            "deno" to TYPESCRIPT, "ts-node" to TYPESCRIPT, "tsx" to TYPESCRIPT,
            "kotlin" to KOTLIN, "kotlinc" to KOTLIN, "java" to JAVA,
        )

        /**
         * The language of the file at [path], by its extension; a file without a known one is
         * told by the interpreter on its `#!` line, read from [head] (the start of its text,
         * built only when needed). Null when neither says.
         */
        fun detect(path: String, head: () -> String): Language? {
            val name = path.substringAfterLast('/').substringAfterLast('\\')
            if ('.' in name) byExtension[name.substringAfterLast('.').lowercase()]?.let { return it }
            val firstLine = head().trimStart('\uFEFF').lineSequence().first()
            if (!firstLine.startsWith("#!")) return null
            // `#!/usr/bin/env -S node --flag` names the interpreter after env and its options.
            val interpreter = firstLine.removePrefix("#!").trim().split(Regex("\\s+"))
                .map { it.substringAfterLast('/') }
                .firstOrNull { it != "env" && !it.startsWith("-") }
            return byInterpreter[interpreter]
        }
    }
}
