package app.explore

import com.altatix.client.Json
import com.altatix.testpilot.knowledge.AppKnowledge
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Stores the record on disk, one directory per scan.
 *
 * A record file is either written whole or not there.
 */
class KnowledgeStore(private val dir: Path) {

    /** Writes the record under its scan's id and returns the file. */
    suspend fun saveAsync(knowledge: AppKnowledge): Path =
        runInterruptible(Dispatchers.IO) {
            // The id becomes a directory name, so only letters, digits and dashes are accepted.
            require(scanIdPattern.matches(knowledge.scanId)) { "A scan's id is letters, digits and dashes." }

            val per = dir.resolve(knowledge.scanId).apply { Files.createDirectories(this) }
            // The temporary file sits in the same directory as the target, so the move can be
            // atomic.
            val temp = Files.createTempFile(per, "knowledge-", ".json")
            try {
                Files.writeString(temp, Json.mapper.writeValueAsString(knowledge))
                val file = per.resolve("knowledge.json")
                // Moved into place only once it is written whole.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temporary file is gone, so this removes it only when
                // writing or moving failed.
                Files.deleteIfExists(temp)
            }
        }

    /** The most recent record for this root, or null if there is none. */
    suspend fun findLatestAsync(root: String): AppKnowledge? =
        runInterruptible(Dispatchers.IO) {
            // No directory yet means nothing was ever saved.
            if (!Files.isDirectory(dir)) return@runInterruptible null
            dir.listDirectoryEntries()
                .asSequence()
                .map { it.resolve("knowledge.json") }
                .filter { Files.isRegularFile(it) }
                .mapNotNull(::read)
                .filter { it.root == root }
                .maxByOrNull { it.madeAt }
        }

    /**
     * An unreadable or malformed file counts as absent, so one bad record does not hide the
     * others.
     */
    private fun read(file: Path): AppKnowledge? = runCatching {
        Json.mapper.readValue(Files.readString(file), AppKnowledge::class.java)
    }.getOrNull()

    companion object {
        // Without dots or slashes, an id cannot reach outside the store's directory.
        private val scanIdPattern = Regex("[A-Za-z0-9-]{1,64}")
    }
}
