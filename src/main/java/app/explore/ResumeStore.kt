/*
 * Saves resume state as JSON in a directory and reads it back, doing all file work on the IO
 * dispatcher. Saving writes a temp file and then moves it over resume.json atomically, so a reader
 * sees either the old file or the new one. Loading returns null when the file is missing or cannot
 * be parsed.
 */
package app.explore

import com.altatix.client.Json
import com.altatix.testpilot.agent.webexplore.resume.ResumeState

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Suppress("TooGenericExceptionCaught")
object ResumeStore {

    suspend fun saveResume(path: Path, state: ResumeState): Path =
        runInterruptible(Dispatchers.IO) {
            // The given path is treated as a directory and created, with parents, if absent.
            val dir = path.apply { Files.createDirectories(this) }
            val tmp = Files.createTempFile(dir, "resume-", ".json")
            try {
                Files.writeString(tmp, Json.mapper.writeValueAsString(state))
                val target = dir.resolve("resume.json")
                @Suppress("BlockingMethodInNonBlockingContext")
                return@runInterruptible Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                // After a successful move the temp file is already gone, so this deletes it only
                // when writing or moving failed.
                Files.deleteIfExists(tmp)
            }
        }

    /** [loadResume], as the scan's producer calls it. */
    suspend fun load(path: Path): ResumeState? = loadResume(path)

    suspend fun loadResume(path: Path): ResumeState? =
        runInterruptible(Dispatchers.IO) {
            val file = path.resolve("resume.json")
            if (!Files.isRegularFile(file)) return@runInterruptible null
            return@runInterruptible runCatching {
                Json.mapper.readValue(Files.readString(file), ResumeState::class.java)
            }.getOrNull()
        }
}
