package app.explore

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The project folder an agent's file tools work in, carried by the coroutine that runs it. */
class ProjectDirectory(val path: Path) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ProjectDirectory> {
        private val skipped = setOf("node_modules", "build", "dist", "out", "target", "coverage", "vendor")

        /** The files of the current project folder, relative with `/`, skipping hidden, dependency and build folders. */
        suspend fun files(): List<String> {
            val base = coroutineContext[Key]?.path?.toAbsolutePath()?.normalize() ?: return emptyList()
            return withContext(Dispatchers.IO) {
                val files = mutableListOf<String>()
                Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        val name = dir.fileName?.toString().orEmpty()
                        return if (dir != base && (name.startsWith(".") || name in skipped)) FileVisitResult.SKIP_SUBTREE
                        else FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (attrs.isRegularFile) files += base.relativize(file).joinToString("/")
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
                })
                files.sorted()
            }
        }

        /** The text of [file] in the current project folder; a path outside it is refused. */
        suspend fun read(file: String): String {
            val base = coroutineContext[Key]?.path?.toAbsolutePath()?.normalize()
                ?: throw ToolError("No project folder is open.")
            val path = base.resolve(file).normalize()
            if (!path.startsWith(base) || !Files.isRegularFile(path)) throw ToolError("$file is not a file of the project: use glob to find its path.")
            return withContext(Dispatchers.IO) { String(Files.readAllBytes(path), Charsets.UTF_8) }
        }
    }
}

/** Runs [block] with [path] as the project folder of the file tools it builds. */
suspend fun <T> inProjectDirectory(path: Path, block: suspend () -> T): T = withContext(ProjectDirectory(path)) { block() }
