package app.explore

import com.altatix.client.request.TestFact
import com.altatix.sourceparser.Language
import com.altatix.testpilot.facts.FileFacts

/**
 * Reads the facts out of one file's source: runs the extractor for the file's
 * language and pairs the facts with the file's content hash.
 */
object FileFactsReader {

    /**
     * @param repoPath relative path that keys the facts.
     * @param source the file's text. Language detection looks at the first 4000 characters.
     */
    fun readFacts(repoPath: String, source: String): FileFacts {
        // The hash is taken before language detection, so files in unknown languages still carry
        // their content hash.
        val contentSha = BlobHasher.blobSha1(source)
        val language = Language.detect(repoPath) { source.take(4000) }
            ?: return FileFacts(repoPath, contentSha, emptyList())

        // Any parser or extractor exception yields no facts for this file instead of failing the
        // read.
        val (facts, extras) = runCatching {
            when (language) {
                Language.TSX, Language.TYPESCRIPT, Language.JAVASCRIPT -> {
                    // Only plain TypeScript uses the "typescript" grammar. TSX and JavaScript both
                    // parse as "tsx".
                    val dialect = if (language == Language.TYPESCRIPT) "typescript" else "tsx"
                    val tree = TreeParser.parse(dialect, source)
                    TestFactExtractor.collectFacts(repoPath, tree)
                }
                Language.KOTLIN, Language.JAVA -> {
                    val tree = TreeParser.parse(language.id, source)
                    RuleFactScanner.collectFacts(repoPath, tree) to emptyList()
                }
                // Other languages have no fact reader here and yield no facts.
                else -> emptyList<TestFact>() to emptyList()
            }
        }.getOrElse { emptyList<TestFact>() to emptyList() }

        // Facts equal in kind, line, text and detail collapse to one, then at most 400 are kept.
        return FileFacts(
            repoPath,
            contentSha,
            facts.distinctBy { it.kind to it.line to it.text to it.detail }.take(400),
            extras,
        )
    }
}
