package app.explore

import com.altatix.ai.FolderRead
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/** Runs an agent's work in a project folder, and tells of each read made in it. */
class FolderWatcher private constructor(private val onRead: (FolderRead) -> Unit) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<FolderWatcher> {
        /** Runs [block] with [root] as the folder its file reads are in; [onRead] hears of each. */
        suspend fun <T> watch(root: Path, onRead: (FolderRead) -> Unit, block: suspend () -> T): T =
            withContext(ProjectDirectory(root) + FolderWatcher(onRead)) { block() }

        /** Tells the watcher of the running work, if any, of [read]. */
        suspend fun report(read: FolderRead) {
            coroutineContext[Key]?.onRead?.invoke(read)
        }
    }
}
