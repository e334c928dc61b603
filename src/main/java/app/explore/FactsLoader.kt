package app.explore

import com.altatix.testpilot.facts.FileFacts
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Per-file structural facts, cached per path together with the content hash.
 * Hashing is done by [BlobHasher]; parsing is done by [FileFactsReader].
 */
class FactsLoader(private val fetcher: ScenarioSource) {

    private val cache = ConcurrentHashMap<String, FileFacts>()

    /**
     * Facts for one file, or null when its content cannot be fetched.
     * Re-parses only when the content's hash differs from the cached facts.
     * The parse runs on the IO dispatcher.
     */
    suspend fun loadFacts(path: String): FileFacts? {
        val content = fetcher.fetchPage(path) ?: return null
        val sha = BlobHasher.blobSha1(content)
        // Content is fetched on every call; the cache saves only the parse, and a changed hash
        // replaces the entry.
        cache[path]?.let { if (it.hash == sha) return it }
        val facts = runInterruptible(Dispatchers.IO) { FileFactsReader.readFacts(path, content) }
        // Concurrent calls for one path may each parse; the last write wins.
        cache[path] = facts
        return facts
    }

    /**
     * A bounded closure of [paths]: each loaded plus what it imports, [maxDepth] hops out,
     * capped at [maxFiles]. Imports that the resolver does not resolve are skipped.
     * Order is breadth-first from the seeds.
     */
    suspend fun loadAll(paths: Collection<String>, maxDepth: Int = 2, maxFiles: Int = 24): List<FileFacts> {
        val out = LinkedHashMap<String, FileFacts>()
        var frontier = paths.distinct()
        // Depth 0 is the seeds; with maxDepth 2, imports are followed two hops.
        for (depth in 0..maxDepth) {
            val next = mutableListOf<String>()
            for (p in frontier) {
                // Checked before each load, so the result never exceeds maxFiles, even partway
                // through a level.
                if (out.size >= maxFiles) return out.values.toList()
                if (p in out) continue
                val facts = loadFacts(p) ?: continue
                out[p] = facts
                if (depth < maxDepth) {
                    // The existence check calls loadFacts, so each candidate dependency is fetched
                    // and parsed here.
                    next += facts.imports.mapNotNull { imp ->
                        ImportResolver.resolve(p, imp) { dep -> dep in out || loadFacts(dep) != null }
                    }
                }
            }
            frontier = next.distinct()
        }
        return out.values.toList()
    }

    /** { file path -> content hash } for the loadable files among [paths]. */
    suspend fun hashesOf(paths: Collection<String>): Map<String, String> =
        paths.distinct().mapNotNull { p -> loadFacts(p)?.let { p to it.hash } }.toMap()
}
