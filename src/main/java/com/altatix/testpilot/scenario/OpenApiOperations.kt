package com.altatix.testpilot.scenario

import com.altatix.client.Json

/**
 * Reads an OpenAPI document into an [ApiContract]: its endpoints, and each operation rendered as
 * compact JSON.
 */
object OpenApiOperations {

    /**
     * This limit is compared with the length of the rendered JSON string.
     */
    private const val MAX_OPERATION_CHARS = 2500

    private val operationMethods = listOf("get", "post", "put", "patch", "delete", "head", "options")

    /**
     * Keys dropped at the PLAIN level, together with every `x-`-prefixed key.
     */
    private val metadataKeys = setOf(
        "description",
        "example",
        "examples",
        "externalDocs",
        "title",
        "deprecated",
        "xml",
    )

    /**
     * Parse [spec] into an [ApiContract].
     *
     * @param defaultSource the contract's origin; also the file named for endpoints without an
     *   `x-source` file (`code` reads as "API read from the code").
     */
    fun buildContract(defaultSource: String, spec: Map<String, Any?>): ApiContract {
        val paths = spec["paths"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // `origin` is only the file label for endpoints. The contract itself keeps the raw
        // `defaultSource`.
        val origin = if (defaultSource == "code") "API read from the code" else defaultSource
        val endpoints = mutableListOf<ApiEndpoint>()
        val operations = linkedMapOf<String, String>()

        for ((rawPath, value) in paths) {
            val path = rawPath as? String ?: continue
            val pathItem = value as? Map<*, *> ?: continue
            // Shared parameters rendered into every operation below.
            val sharedParams = pathItem["parameters"] as? List<*>

            for (method in operationMethods) {
                val operation = pathItem[method] as? Map<*, *> ?: continue

                // `x-source` is "file:line" as OpenApiDocument writes it, or a map {file, startLine}.
                val xSource = operation["x-source"]
                val sourceText = xSource as? String
                val sourceMap = xSource as? Map<*, *>
                val file = sourceText?.substringBeforeLast(':') ?: sourceMap?.get("file") as? String ?: origin
                val line = sourceText?.substringAfterLast(':')?.toIntOrNull()
                    ?: (sourceMap?.get("startLine") as? Number)?.toInt() ?: 0

                endpoints += ApiEndpoint(
                    method = method.uppercase(),
                    path = path,
                    file = file,
                    line = line,
                    framework = if (xSource != null) "code" else "openapi",
                )
                // Operations are keyed as `METHOD path`, for example `GET /users`. The linked map
                // keeps them in path order, then in the order of `operationMethods`.
                operations["${method.uppercase()} $path"] = renderOperation(operation, sharedParams, spec)
            }
        }

        // A blank title counts as missing.
        val title = ((spec["info"] as? Map<*, *>)?.get("title") as? String)?.takeIf { it.isNotBlank() }
        return ApiContract(source = defaultSource, title = title, endpoints = endpoints, operations = operations)
    }

    // Each operation below is rendered at the most informative level that fits, and every level
    // below FULL tells what it left out in the same operation (`"told"`).

    /** One operation rendered at the most detailed [Level] that fits [MAX_OPERATION_CHARS]; else at the last one. */
    private fun renderOperation(
        operation: Map<*, *>,
        sharedParams: List<*>?,
        spec: Map<String, Any?>,
    ): String {
        // Path-level parameters come before operation-level ones. Entries with the same name and
        // location are both kept.
        val merged = (sharedParams.orEmpty() + (operation["parameters"] as? List<*>).orEmpty())
            .map { resolveRefs(it, spec, 0, emptySet()) }
        val requestBody = (operation["requestBody"] as? Map<*, *>)
            ?.let { resolveRefs(it, spec, 0, emptySet()) as? Map<*, *> }
        val responses = (operation["responses"] as? Map<*, *>)
            ?.entries
            ?.associate { (k, v) -> k.toString() to (resolveRefs(v, spec, 0, emptySet()) as? Map<*, *>) }

        var rendered = ""
        // Levels are tried in declaration order, from most to least detailed. If even OUTLINE is
        // longer than the limit, it is returned anyway.
        for (level in Level.values()) {
            rendered = Json.write(buildOperation(level, operation, merged, requestBody, responses))
            if (rendered.length <= MAX_OPERATION_CHARS) break
        }
        return rendered
    }

    internal enum class Level { FULL, PLAIN, SHAPES, OUTLINE }

    /** Assemble one operation at a detail [level]. */
    private fun buildOperation(
        level: Level,
        operation: Map<*, *>,
        parameters: List<*>,
        requestBody: Map<*, *>?,
        responses: Map<String, Map<*, *>?>?,
    ): Map<String, Any> {
        val op = linkedMapOf<String, Any>()
        // The summary stays at every level; the description stands in for it only at FULL.
        val summary = operation["summary"] ?: if (level == Level.FULL) operation["description"] else null
        if (summary != null) op["summary"] = summary
        if (parameters.isNotEmpty()) {
            op["parameters"] = parameters.map { p ->
                if (p is Map<*, *>) {
                    mapOf(
                        "name" to p["name"],
                        "in" to p["in"],
                        "required" to p["required"],
                        "schema" to applyLevel(level, p["schema"], inline = true),
                    )
                } else p
            }
        }
        if (requestBody != null) {
            op["body"] = mapOf(
                "required" to requestBody["required"],
                "content" to extractSchemas(requestBody["content"])
                    ?.mapValues { (_, s) -> applyLevel(level, s, inline = true) },
            )
        }
        if (responses != null) {
            op["responses"] = responses.mapValues { (_, r) ->
                val prose = when (level) {
                    Level.FULL, Level.PLAIN -> r?.get("description")?.toString()
                    else -> null
                }
                val schemas = extractSchemas(r?.get("content"))
                    ?.mapValues { (_, s) -> applyLevel(level, s, inline = level != Level.OUTLINE) }
                // If only the prose or only the schemas exist, that one value is used alone. If
                // both exist, they form a two-element list; if neither exists, an empty list.
                listOfNotNull(prose, schemas).let { it.singleOrNull() ?: it }
            }
        }
        // Security requirements are kept verbatim at every level.
        if (operation["security"] != null) op["security"] = operation["security"]!!
        // Every level below FULL says what it left out, so a reader can tell the result was
        // shortened.
        if (level != Level.FULL) op["told"] = when (level) {
            Level.PLAIN -> "schemas without their descriptions and examples"
            Level.SHAPES -> "without descriptions; schemas as their fields and types (! when required)"
            else -> "without descriptions; answers as their top-level fields"
        }
        return op
    }

    /** Apply a level to one schema position; [inline] = is this schema shown in full at its position. */
    private fun applyLevel(level: Level, value: Any?, inline: Boolean): Any? = when (level) {
        Level.FULL -> value
        Level.PLAIN -> stripMetadata(value)
        Level.SHAPES -> schemaSummary(value, depth = 0)
        // At OUTLINE, parameter and body schemas are still condensed, while response schemas are
        // reduced to property names.
        Level.OUTLINE -> if (inline) schemaSummary(value, depth = 0) else propertyNames(value)
    }

    /** `{content: {type: {schema}}}` → `{type: schema}`. */
    private fun extractSchemas(content: Any?): Map<String, Any?>? =
        (content as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to (v as? Map<*, *>)?.get("schema") }

    /** Strips metadata keys and `x-` keys recursively. */
    private fun stripMetadata(value: Any?): Any? = when (value) {
        is Map<*, *> -> value
            .filterKeys { it.toString() !in metadataKeys && !it.toString().startsWith("x-") }
            .entries
            .associate { (k, v) -> k.toString() to stripMetadata(v) }
        is List<*> -> value.map(::stripMetadata)
        else -> value
    }

    /**
     * Condenses one schema node: refs become their bare name, arrays a one-element list, objects a
     * key→shape map (`!` marks required keys; from two levels down just `object`), enums one line,
     * leaves `type format`.
     */
    private fun schemaSummary(value: Any?, depth: Int): Any? {
        val node = value as? Map<*, *> ?: return value
        (node["\$ref"])?.let { return (it as String).substringAfterLast('/') }
        val type = node["type"]?.toString()
        return when {
            // Array items keep the array's depth, so wrapping in an array never uses up a nesting
            // level.
            type == "array" -> listOf(schemaSummary(node["items"], depth))
            // Object nesting is limited. The top level (depth 0) and depth 1 list their
            // properties, and objects at depth 2 collapse to `object`.
            node["properties"] is Map<*, *> -> if (depth >= 2) {
                "object"
            } else {
                val required = (node["required"] as? List<*>).orEmpty().map { it.toString() }.toSet()
                (node["properties"] as Map<*, *>).mapKeys { (k, _) ->
                    val name = k.toString()
                    if (name in required) "$name!" else name
                }.mapValues { (_, v) -> schemaSummary(v, depth + 1) }
            }
            // For example, `{type: string, enum: [a, b]}` becomes `string one of a|b`, and an enum
            // without a type begins with `value`.
            node["enum"] is List<*> ->
                "${type ?: "value"} one of ${(node["enum"] as List<*>).joinToString("|")}"
            else -> listOfNotNull(type, node["format"]?.toString()).joinToString(" ").ifEmpty { "any" }
        }
    }

    /** The outline level: a schema as the property names its instance may carry. */
    private fun propertyNames(value: Any?): Any? {
        val node = value as? Map<*, *> ?: return value
        val props = node["properties"] as? Map<*, *>
            ?: (node["items"] as? Map<*, *>)?.get("properties") as? Map<*, *>
        // Without properties, the value is condensed at depth 2, so an object shows as `object`
        // rather than expanding.
        return props?.keys?.map { it.toString() } ?: schemaSummary(value, depth = 2)
    }

    /**
     * Inlines local `#/...` references. A ref that is already being resolved, a non-local ref, a
     * ref found four levels deep or one that resolves to nothing keeps its `$ref`.
     */
    private fun resolveRefs(
        value: Any?,
        spec: Map<String, Any?>,
        depth: Int,
        seen: Set<String>,
    ): Any? = when (value) {
        is Map<*, *> -> {
            val ref = value["\$ref"] as? String
            if (ref != null) {
                // A ref already in `seen` is a cycle and is not expanded again. `depth` counts
                // only nested ref hops, so the fourth one in a chain stays a `$ref`.
                val resolved = if (ref.startsWith("#/") && ref !in seen && depth < 4) {
                    resolvePointer(ref, spec)
                        ?.let { resolveRefs(it, spec, depth + 1, seen + ref) }
                } else null
                // Any keys beside `$ref` are dropped, both when the ref resolves and when it stays
                // unresolved.
                resolved ?: mapOf("\$ref" to ref)
            } else {
                // Plain maps keep the current depth and `seen`. Only following a ref adds to them.
                value.entries.associate { (k, v) -> k.toString() to resolveRefs(v, spec, depth, seen) }
            }
        }
        is List<*> -> value.map { resolveRefs(it, spec, depth, seen) }
        else -> value
    }

    /** RFC 6901 JSON Pointer resolution inside the spec document (`#/a/b/c`). */
    private fun resolvePointer(ref: String, spec: Map<String, Any?>): Any? {
        var node: Any? = spec
        for (segment in ref.removePrefix("#/").split('/')) {
            // Tilde escapes are decoded with `~1` first and `~0` second, as RFC 6901 requires. A
            // segment `a~01` becomes `a~1`; decoding in the other order would wrongly give `a/`.
            val key = segment.replace("~1", "/").replace("~0", "~")
            node = (node as? Map<*, *>)?.get(key)
        }
        return node
    }
}
