package app.explore

/**
 * Resolves a relative import of a source file (`./Form`, `../api/client`) to the path of the file
 * it names, relative to the folder, trying the usual script extensions and index files.
 */
object ImportResolver {

    private val suffixes = listOf(
        "", ".tsx", ".ts", ".jsx", ".js", ".mjs", ".cjs",
        "/index.tsx", "/index.ts", "/index.jsx", "/index.js",
    )

    /**
     * The first candidate for [target], imported from the file [from], for which [hasFile] holds;
     * null for a package import, a path leaving the folder, or when no candidate exists.
     */
    suspend fun resolve(from: String, target: String, hasFile: suspend (String) -> Boolean): String? {
        if (!target.startsWith("./") && !target.startsWith("../")) return null
        val segments = from.split('/').dropLast(1).filter { it.isNotEmpty() }.toMutableList()
        for (part in target.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> segments.removeLastOrNull() ?: return null
                else -> segments += part
            }
        }
        val base = segments.joinToString("/")
        return suffixes.map { base + it }.firstOrNull { hasFile(it) }
    }
}
