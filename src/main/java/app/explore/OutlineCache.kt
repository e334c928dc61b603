package app.explore

import com.altatix.testpilot.facts.ScreenOutline
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads files on demand and caches their outlines by content hash.
 *
 * A cache entry is reused unless the hash of the file's current text no longer
 * matches the one it was extracted from.
 */
class OutlineCache(private val source: ScenarioSource) {

    private val outlines = ConcurrentHashMap<String, ScreenOutline>()
    private val hashes = ConcurrentHashMap<String, String>()

    /** The outline of one file, served from cache when its hash is unchanged. */
    suspend fun fetchOutline(key: String): ScreenOutline? {
        // Extraction is skipped only when the stored hash equals the hash of the text just read;
        // the file is read on every call.
        val text = source.fetchPage(key) ?: return null
        val sha = BlobHasher.blobSha1(text)
        synchronized(hashes) { outlines[key]?.takeIf { hashes[key] == sha } }?.let { return it }
        // Extraction runs on the IO dispatcher, and cancelling the caller interrupts it.
        val outline = runInterruptible(Dispatchers.IO) { loadOutline(key, text) }
        // The outline and its hash are written together, and read together above, so a matching
        // hash never serves an outline of other text.
        synchronized(hashes) {
            outlines[key] = outline
            hashes[key] = sha
        }
        return outline
    }

    /**
     * Assemble a screen from `root` outward to `depth` hops over its imports,
     * following only imports that resolve to a collected or readable file.
     * A hop stops once `maxNodes` files are collected.
     */
    suspend fun collectOutline(root: String, depth: Int = 2, maxNodes: Int = 12): ScreenOutline {
        val collected = mutableMapOf<String, ScreenOutline>()
        var level = listOf(root)
        // The range is inclusive, so depth 2 visits root, its imports, and their imports.
        for (hop in 0..depth) {
            val next = mutableListOf<String>()
            for (key in level) {
                // Once the cap is hit, every later key in every hop is skipped.
                if (collected.size >= maxNodes) break
                // Skipping collected keys keeps import cycles from revisiting a file.
                if (key in collected) continue
                val outline = fetchOutline(key) ?: continue
                collected[key] = outline
                if (hop < depth) {
                    for (target in outline.imports) {
                        val resolved = ImportResolver.resolve(
                            from = key,
                            target = target,
                            hasFile = { candidate -> candidate in collected || source.fetchPage(candidate) != null },
                        )
                        if (resolved != null) next += resolved
                    }
                }
            }
            level = next.distinct()
        }
        // Merged lists keep first occurrences in collection order, capped at 240 nodes, 40 states
        // and 60 calls.
        return ScreenOutline(
            collected.keys.toList(),
            collected.values.flatMap { it.nodes }.distinct().take(240),
            collected.values.flatMap { it.states }.distinct().take(40),
            collected.values.flatMap { it.calls }.distinct().take(60),
        )
    }

    private fun loadOutline(key: String, content: String): ScreenOutline =
        OutlineExtractor.buildOutline(key, content)
}
