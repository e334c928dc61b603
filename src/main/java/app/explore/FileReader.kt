package app.explore

import com.altatix.ai.FolderRead

/** Reads the files of the folder an agent works in ([FolderWatcher.watch]'s), telling the watcher of each read. */
class FileReader {
    /** The text of [path], relative to the folder; a path outside it is refused. */
    suspend fun read(path: String): String =
        ProjectDirectory.read(path).also { FolderWatcher.report(FolderRead("file", path)) }
}
