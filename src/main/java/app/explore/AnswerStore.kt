package app.explore

import com.altatix.ai.session.FileTools
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps long answers whole in [dir], one file each, so a session shows the model a short form
 * and the model pages through the whole with read_saved.
 */
class AnswerStore(private val dir: Path) {
    /** Saves [text] as [name]; answers the name read_saved takes. */
    fun save(name: String, text: String): String {
        Files.createDirectories(dir)
        Files.writeString(dir.resolve(name), text)
        return name
    }

    /** The page of the answer saved as [name] from [line] (from 1); a [ToolError] for a name never saved. */
    fun read(name: String, line: Int = 1): String {
        val file = dir.resolve(name).normalize()
        if (!file.startsWith(dir.normalize()) || !Files.isRegularFile(file)) throw ToolError("Nothing is saved as $name.")
        return FileTools.page(name, Files.readString(file), line)
    }
}
