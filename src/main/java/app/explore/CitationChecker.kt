package app.explore

import com.altatix.automator.scan.CodeProof

/**
 * Checks citations against the code the scan has read. Reading a file and listing
 * the known files are injected.
 */
internal class CitationChecker(
    private val readFile: suspend (String) -> String?,
    private val listFiles: () -> Collection<String>,
) {

    /**
     * Resolves citations like "path/to/File.ext:42" to actual [CodeProof] objects,
     * throwing a [ToolError] if any citation does not check out against the code.
     */
    suspend fun checkCitations(lines: List<String>, path: String? = null): List<CodeProof> {
        // Duplicate path and line pairs collapse to the first occurrence, so a citation found in
        // the lines keeps its line index even if the path repeats it.
        val citations = buildList {
            lines.forEachIndexed { lineIndex, line ->
                citationPattern.findAll(line).forEach { add(it.parseCitationIndexed(lineIndex)) }
            }
            // The path parameter itself may be a citation like "Foo.kt:3"
            citationPattern.findAll(path.orEmpty()).forEach { add(it.parseCitation()) }
        }.distinctBy { it.first to it.second }

        val accepted = mutableListOf<CodeProof>()
        val rejected = mutableListOf<String>()

        for ((filePath, lineNum, lineIndex) in citations) {
            val (actualPath, content) = locateFile(filePath)
                ?: run {
                    rejected += "$filePath:$lineNum: there is no such file${describeMissingFile(filePath)}"
                    continue
                }

            val proof = SourceSnippets.buildCodeProof(actualPath, content, lineNum, lineIndex)
                ?: run {
                    // The resolved path is named only when it differs from the cited one.
                    val pathInfo = if (actualPath != filePath) "$actualPath " else ""
                    // A final line break ends the last line; it starts no line of its own.
                    val count = content.lines().let { if (it.last().isEmpty()) it.size - 1 else it.size }
                    rejected += "$filePath:$lineNum: ${pathInfo}has $count lines"
                    continue
                }

            accepted += proof
        }

        // Every citation is checked before throwing, so one error lists all bad ones and no
        // partial result is returned.
        if (rejected.isNotEmpty()) {
            throw ToolError(
                "These citations do not check out against the code; read the code and cite it again:" +
                    "\n${rejected.joinToString("\n") { "- $it" }}",
            )
        }

        return accepted
    }

    /**
     * Resolves a path cited in a finding to the file and content the scan actually
     * read, or null when no such file exists.
     *
     * A bare or partial path still resolves to the one known file whose path it
     * matches at the end.
     */
    private suspend fun locateFile(candidate: String): Pair<String, String>? {
        val path = candidate.trim().removePrefix("./").trimStart('/')
        // The second candidate drops leading brackets, e.g. "(src/Foo.kt" becomes "src/Foo.kt";
        // distinct() skips it when nothing was stripped.
        val suffixes = listOf(
            path,
            path.trimStart('(', '[').removePrefix("./").trimStart('/'),
        ).distinct()

        for (suffix in suffixes) {
            // A path may be qualified with leading segments the scan's paths do not carry.
            val parts = suffix.split('/')
            // Longest tail first, so the full path wins: "a/b/C.kt" tries "a/b/C.kt", then
            // "b/C.kt", then "C.kt".
            for (i in parts.indices) {
                val tail = parts.drop(i).joinToString("/")
                readFile(tail)?.let { return tail to it }
            }

            // Only a name that matches exactly one known file is resolved to that file.
            listFiles().filter { it.endsWith("/$suffix") || suffix.endsWith("/$it") }.distinct()
                .singleOrNull()?.let { name -> readFile(name)?.let { return name to it } }
        }

        return null
    }

    /**
     * Names the known files that carry the cited filename, or says that there are none.
     */
    private fun describeMissingFile(requested: String): String {
        val filename = requested.substringAfterLast('/')
        val sameName = listFiles().filter { it.substringAfterLast('/') == filename }.distinct()
        if (sameName.isEmpty()) {
            return " in the code the scan has read, and none named $filename"
        }

        // Closest matches first.
        val nearest = sameName.sortedWith(suffixProximity(requested)).take(5)
        // With 7 files of the same name, 5 are listed followed by ", and 2 more".
        val overflow = sameName.size - nearest.size
        val sample = nearest.joinToString() + if (overflow > 0) ", and $overflow more" else ""
        return "; files named $filename: $sample"
    }

    /** Orders paths by how many trailing segments they share with [reference], most first. */
    private fun suffixProximity(reference: String): Comparator<String> {
        // Counts equal segments from the end, e.g. "a/b/C.kt" against "x/b/C.kt" gives 2.
        fun sharedSegments(other: String): Int =
            other.split('/').reversed().zip(reference.split('/').reversed()).takeWhile { (a, b) -> a == b }.size

        return compareByDescending { sharedSegments(it) }
    }

    private fun MatchResult.parseCitationIndexed(lineIndex: Int): Triple<String, Int, Int> {
        return Triple(groupValues[1], groupValues[2].toInt(), lineIndex)
    }

    private fun MatchResult.parseCitation(): Triple<String, Int, Int> {
        // A line index of -1 marks a citation taken from the path argument.
        return Triple(groupValues[1], groupValues[2].toInt(), -1) // not taken from any of the lines
    }

    companion object {
        // Matches "path/to/File.ext:42" — no spaces in the path portion.
        val citationPattern = Regex("([\\w./@$\\[\\]()-]+\\.\\w+):(\\d+)")
    }
}
