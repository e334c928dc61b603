package app.explore

import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.ApiEndpoint

/**
 * An OpenAPI document, completed from the endpoints found in the code.
 *
 * The document keeps what it already says. Each operation it has that the code
 * declares is marked with where the code declares it (`x-source`). Every endpoint
 * the code declares that the document lacks is added with its path parameters,
 * marked `x-undocumented`.
 */
object OpenApiDocument {

    /**
     * The eight operation keys a path item can hold. Other keys, such as shared parameters, are
     * copied but never treated as operations.
     */
    private val verbs = listOf("get", "put", "post", "delete", "options", "head", "patch", "trace")

    fun buildDocument(
        spec: Map<String, Any>?,
        endpoints: List<ApiEndpoint>,
        title: String,
    ): Map<String, Any> {
        // A null spec yields a document built only from the endpoints, with version 3.0.3 and the
        // given title.
        val root: Map<String, Any> = spec ?: emptyMap()

        // The document's own paths, each operation copied as it is.
        val paths = mutableMapOf<String, MutableMap<String, Any?>>()
        (root["paths"] as? Map<*, *>)?.forEach { (path, ops) ->
            paths[path.toString()] = (ops as? Map<*, *>)?.entries
                ?.associate { it.key.toString() to it.value }?.toMutableMap() ?: mutableMapOf()
        }

        // Where each documented operation is actually declared.
        val byKey = endpoints.associateBy { ApiContract.endpointKey(it.method, it.path) }
        val documented = mutableSetOf<String>()
        paths.forEach { (path, ops) ->
            verbs.forEach { verb ->
                if (ops[verb] is Map<*, *>) {
                    val op = ops[verb] as Map<*, *>
                    val key = ApiContract.endpointKey(verb, path)
                    documented.add(key)
                    val ep = byKey[key]
                    if (ep != null) {
                        // The copy needs string keys. The added x-source replaces any the spec
                        // already had, since the right side of plus wins.
                        ops[verb] = op.entries.associate { it.key.toString() to it.value } +
                            mapOf("x-source" to "${ep.file}:${ep.line}")
                    }
                }
            }
        }

        // The endpoints the code declares and the spec never names.
        for (ep in endpoints) {
            if (ApiContract.endpointKey(ep.method, ep.path) in documented) continue
            val ops = paths.getOrPut(ep.path) { mutableMapOf() }
            val verb = ep.method.lowercase()
            // This also skips a second endpoint with the same path and method, because the first
            // one added keeps the slot.
            if (ops[verb] != null) continue
            // Both template forms become string path parameters: "/users/{id}/posts/:postId" gives
            // id and postId.
            val parameters = Regex("\\{(\\w+)}|:(\\w+)").findAll(ep.path).map { m ->
                val name = m.groupValues[1].ifEmpty { m.groupValues[2] }
                mapOf(
                    "name" to name, "in" to "path", "required" to true,
                    "schema" to mapOf("type" to "string"),
                )
            }.toList()
            ops[verb] = mapOf(
                "summary" to "Declared in the code, not described",
                "x-source" to "${ep.file}:${ep.line}",
                "x-framework" to ep.framework,
                "x-undocumented" to true,
                "parameters" to parameters,
                "responses" to emptyMap<String, Any>(),
            )
        }

        val info = (root["info"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
            ?: mapOf("title" to title, "version" to "draft")
        // These three keys replace the spec's own, and every other top-level key is kept. Paths
        // come out ordered by path.
        return root + mapOf("openapi" to (root["openapi"] ?: "3.0.3"), "info" to info, "paths" to paths.toSortedMap())
    }
}
