package com.altatix.ai.session

import app.explore.ArgReader
import app.explore.ToolError
import app.explore.ToolSpec
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * The file tools of an agent session, over one folder: glob and grep over the [files] it lists
 * (paths from its root), read_file through [readText] (null: the file cannot be read), each whole
 * text read handed to [onContent]. Paths outside the folder (absolute, or climbing out with "..")
 * are refused. [truncatedTree] says the list is cut short.
 */
class FileTools(
    private val files: suspend () -> List<String>,
    private val readText: suspend (String) -> String?,
    private val onContent: (String, String) -> Unit = { _, _ -> },
    private val truncatedTree: suspend () -> Boolean = { false },
) {
    fun tools(): List<ToolSpec> = listOf(glob(), grep(), readFile())

    private fun glob() = ToolSpec(
        name = "glob",
        description = "List the folder's files whose path matches a glob pattern: src/**/*.tsx, **/routes.*.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("pattern", "The glob pattern, from the folder's root.")
            .required("pattern")
            .build(),
        readOnly = true,
        readsCode = true,
    ) { args ->
        val matcher = matcher(ArgReader.requireString(args, "pattern"))
        val found = files().filter(matcher)
        buildString {
            append("${found.size} files match.")
            if (truncatedTree()) append(" The folder's file list is cut short: some files are not in it.")
            found.take(LIST_CAP).forEach { append('\n').append(it) }
            if (found.size > LIST_CAP) append("\n… ${found.size - LIST_CAP} more: narrow the pattern.")
        }
    }

    private fun grep() = ToolSpec(
        name = "grep",
        description = "Find the lines matching a regular expression in the folder's files (or those a glob pattern " +
            "picks), as file:line: text.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("pattern", "The regular expression.")
            .addStringProperty("glob", "Only files whose path matches this glob pattern.")
            .required("pattern")
            .build(),
        readOnly = true,
        readsCode = true,
    ) { args ->
        val pattern = ArgReader.requireString(args, "pattern")
        val regex = runCatching { Regex(pattern) }.getOrElse { throw ToolError("$pattern is not a regular expression: ${it.message}") }
        val picked = ArgReader.optionalString(args, "glob")?.let(::matcher)
        val hits = mutableListOf<String>()
        for (file in files()) {
            if (picked != null && !picked(file)) continue
            val text = readText(file) ?: continue
            text.lineSequence().forEachIndexed { index, line ->
                if (regex.containsMatchIn(line)) hits += "$file:${index + 1}: ${line.trim().take(LINE_CAP)}"
            }
            if (hits.size > HIT_CAP) break
        }
        buildString {
            append(if (hits.size > HIT_CAP) "More than $HIT_CAP lines match; the first $HIT_CAP:" else "${hits.size} lines match.")
            hits.take(HIT_CAP).forEach { append('\n').append(it) }
        }
    }

    private fun readFile() = ToolSpec(
        name = "read_file",
        description = "Read a file of the folder with its line numbers, $PAGE_LINES lines from a line (from 1).",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("path", "The file's path from the folder's root.")
            .addIntegerProperty("line", "The first line to read; 1 when not given.")
            .required("path")
            .build(),
        readOnly = true,
        readsCode = true,
    ) { args ->
        val path = ArgReader.requireString(args, "path")
        val given = Path.of(path)
        if (given.isAbsolute || given.normalize().startsWith("..")) {
            throw ToolError("Read a path inside the folder, relative to its root.")
        }
        val text = readText(path) ?: throw ToolError("$path cannot be read: use glob to find its path.")
        onContent(path, text)
        page(path, text, ArgReader.optionalInt(args, "line") ?: 1)
    }

    /** Whether a listed path matches a glob pattern, where ** and a slash match zero or more folders (a pattern with its own groups keeps Java's glob). */
    private fun matcher(pattern: String): (String) -> Boolean {
        val glob = if ('{' in pattern) pattern else pattern.replace("**/", "{**/,}")
        val full = FileSystems.getDefault().getPathMatcher("glob:$glob")
        return { file -> full.matches(Path.of(file)) }
    }

    companion object {
        private const val LIST_CAP = 200
        private const val HIT_CAP = 100
        private const val LINE_CAP = 300
        private const val PAGE_LINES = 400

        /** [PAGE_LINES] numbered lines of [text] (read as [name]) from [line], saying which of how many and where to go on. */
        fun page(name: String, text: String, line: Int): String {
            val lines = text.lines()
            val from = line.coerceIn(1, maxOf(lines.size, 1))
            val to = minOf(lines.size, from + PAGE_LINES - 1)
            return buildString {
                append("$name, lines $from-$to of ${lines.size}")
                append(if (to < lines.size) ": read on from line ${to + 1}.\n" else ":\n")
                for (n in from..to) append(n).append(": ").append(lines[n - 1]).append('\n')
            }.trimEnd()
        }
    }
}
