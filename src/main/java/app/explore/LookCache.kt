package app.explore

import com.altatix.automator.web.WebStep
import com.altatix.testpilot.TestAccess
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one replay-backed [Browser] per chat key and answers each look by
 * navigating that browser to the requested page and reading what it shows.
 *
 * Chats on the same key are serialized by a per-key mutex in [mutexes].
 * Blocking work (creating the recording directory, closing the browser and
 * deleting its directory) runs on Dispatchers.IO through [runInterruptible],
 * so a cancelled chat interrupts it instead of waiting it out.
 *
 * [root] holds each key's recording directory under `looks/`; without it a
 * temporary directory is used.
 */
internal class LookCache(private val root: Path? = null) : ExploreChatService {
  private val entries = ConcurrentHashMap<String, LookEntry>()
  private val mutexes = ConcurrentHashMap<String, Mutex>()

  override suspend fun sendChatMessage(key: String, app: String, target: String, access: TestAccess?, label: String?, depth: Int): String {
    val mutex = mutexes.getOrPut(key) { Mutex() }
    return mutex.withLock {
      val entry = openLook(key, app, target, access)
      val result = entry.result
      // Navigate to the target, then read where the app actually landed.
      val arrived = result.perform(WebStep(action = "navigate", value = target))
      val look = result.look()
      // Strips the app's base so only the path is reported; the trailing slash is trimmed first,
      // so a landing URL equal to the base becomes "/" rather than an empty string.
      val page = look.url.removePrefix(app.trimEnd('/')).ifEmpty { "/" }
      return@withLock buildString {
        append("Looked at $page")
        if (look.title.isNotBlank()) append(" — \"${look.title}\"")
        // Say it when the page the app went to is not the page that was asked for.
        if (page.substringBefore('?') != target.substringBefore('?')) {
          append(" (asked for $target; the app went to $page)")
        }
        arrived.problem?.let { append(". Opening it said: $it") }
        append('\n')
        append(OutlineFormatter.format(look.outline, label, depth))
      }
    }
  }

  override suspend fun closeChat(key: String) {
    // The key's lock is taken first, so a look in flight ends before its browser is closed.
    val mutex = mutexes.remove(key)
    if (mutex == null) evict(key) else mutex.withLock { evict(key) }
  }

  /**
   * Drops [key]'s cached look, closing its browser and deleting its recording
   * directory.
   */
  private suspend fun evict(key: String) {
    entries.remove(key)?.let { runInterruptible(Dispatchers.IO) { closeAndDelete(it) } }
  }

  /**
   * Returns the cached look for [key] if it was opened for [app]; otherwise
   * evicts the old one and opens a fresh browser on [target].
   */
  private suspend fun openLook(key: String, app: String, target: String, access: TestAccess?): LookEntry {
    val existing = entries[key]
    // A cached browser is reused only for the same app; a chat that switches app gets a fresh
    // browser and recording directory.
    if (existing != null && existing.app == app) return existing
    evict(key)
    val dir = runInterruptible(Dispatchers.IO) { lookDir(key) }
    // The session's own access is passed along so the replay records with it.
    val book = try {
      Browser.open(
        origin = app,
        startPath = target,
        folder = dir,
        sessionFile = access?.session,
        account = access?.account,
        readOnly = true,
      )
    } catch (e: Throwable) {
      // A temporary directory no browser opened on is deleted again; a root's one is kept for the next try.
      if (root == null) dir.toFile().deleteRecursively()
      throw e
    }
    val entry = LookEntry(book, app, dir)
    // Stored only after the browser opens, so a failed open caches nothing and the next message
    // tries again.
    entries[key] = entry
    return entry
  }

  /**
   * With a root, the same key always maps to the same directory, and an existing one is reused.
   */
  private fun lookDir(key: String): Path =
    if (root != null) root.resolve("looks").resolve(key).also { Files.createDirectories(it) }
    else Files.createTempDirectory("test-agent-look")

  /** Closes a look's browser, ignoring failures, and deletes its recording dir. Returns whether the deletion succeeded. */
  private fun closeAndDelete(entry: LookEntry): Boolean {
    // A failed close must not stop the directory from being deleted.
    runCatching { entry.result.close() }
    return entry.dir.toFile().deleteRecursively()
  }

  private class LookEntry(val result: Browser, val app: String, val dir: Path)

}
