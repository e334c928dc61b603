package app.explore

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [ScenarioSource] over the open folder, [folder] (read on every call, so it may change):
 * a file's text, and the pages and endpoints its code declares ([CodeRoutes]). Paths are relative
 * to the folder, with `/` between names; `scoped` narrows the listings to a project's subfolder.
 */
class FolderSource(private val folder: () -> String?) : ScenarioSource {

    override val root: String? get() = folder()

    /** The text of the file at [page], or null when it is not a file of the folder or is over 400 KB. */
    override suspend fun fetchPage(page: String): String? = withContext(Dispatchers.IO) {
        val base = base() ?: return@withContext null
        val file = base.resolve(page).normalize()
        if (!file.startsWith(base) || !Files.isRegularFile(file)) return@withContext null
        readFile(file)
    }

    override suspend fun fetchEndpoints(): List<ApiEndpoint> = scan(CodeRoutes::endpointsIn)

    override suspend fun listAppPages(): List<AppPage> = scan(CodeRoutes::pagesIn)

    private fun base(): Path? = root?.let { Path.of(it).toAbsolutePath().normalize() }

    private fun readFile(file: Path): String? =
        if (Files.size(file) > MAX_FILE_BYTES) null else String(Files.readAllBytes(file), Charsets.UTF_8)

    /** What [find] reads from each source file of the folder, in path order. */
    private suspend fun <T> scan(find: (String, String, Set<String>) -> List<T>): List<T> = withContext(Dispatchers.IO) {
        val base = base()?.takeIf { Files.isDirectory(it) } ?: return@withContext emptyList()
        val files = sourceFiles(base)
        // A folder holding a next.config.* is a Next.js app, whose pages are its files.
        val nextRoots = files.filter { it.substringAfterLast('/').startsWith("next.config.") }
            .map { it.substringBeforeLast('/', "") }.toSet()
        files.flatMap { file -> runCatching { readFile(base.resolve(file)) }.getOrNull()?.let { find(file, it, nextRoots) }.orEmpty() }
            .distinct()
    }

    /** The files of a language the parser knows, skipping hidden, dependency and build folders. */
    private fun sourceFiles(base: Path): List<String> = filesUnder(base).filter { Language.detect(it) { "" } != null }

    companion object {
        private const val MAX_FILE_BYTES = 400 * 1024L
        private val SKIPPED_FOLDERS = setOf("node_modules", "build", "dist", "out", "target", "coverage", "vendor")

        /** The files under [base], relative with `/`, sorted, skipping hidden, dependency and build folders. */
        fun filesUnder(base: Path): List<String> {
            val files = mutableListOf<String>()
            Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = dir.fileName?.toString().orEmpty()
                    return if (dir != base && (name.startsWith(".") || name in SKIPPED_FOLDERS)) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile) files += base.relativize(file).joinToString("/")
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
            return files.sorted()
        }
    }
}
