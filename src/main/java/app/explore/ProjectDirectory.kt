package app.explore

import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The project folder an agent's file tools work in, carried by the coroutine that runs it. */
class ProjectDirectory(val path: Path) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ProjectDirectory> {
        /** The files of the current project folder, relative with `/`, skipping hidden, dependency and build folders. */
        suspend fun files(): List<String> {
            val base = coroutineContext[Key]?.path?.toAbsolutePath()?.normalize() ?: return emptyList()
            return withContext(Dispatchers.IO) { FolderSource.filesUnder(base) }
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
