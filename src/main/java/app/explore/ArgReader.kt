package app.explore

import tools.jackson.databind.JsonNode

/**
 * Reads a tool call's arguments. A missing required one is a [ToolError] that names it, so the
 * model reads what to give.
 */
object ArgReader {
    /** The text of [key]; a [ToolError] when it is missing or blank. */
    fun requireString(args: JsonNode, key: String): String =
        optionalString(args, key) ?: throw ToolError("Give $key.")

    /** The text of [key], or null when it is missing, null or blank. */
    fun optionalString(args: JsonNode, key: String): String? =
        args.path(key).takeIf { it.isValueNode && !it.isNull }?.asString()?.takeIf { it.isNotBlank() }

    /** The whole number in [key] (a number or a number's text), or null. */
    fun optionalInt(args: JsonNode, key: String): Int? {
        val value = args.path(key)
        return if (value.isNumber) value.asInt() else optionalString(args, key)?.trim()?.toIntOrNull()
    }

    /** The yes or no in [key] (a boolean or "true"/"false"), or null. */
    fun optionalBoolean(args: JsonNode, key: String): Boolean? {
        val value = args.path(key)
        return if (value.isBoolean) value.booleanValue() else optionalString(args, key)?.trim()?.toBooleanStrictOrNull()
    }

    /** The texts in the array [key], blanks left out; a single text gives a list of one; missing gives none. */
    fun stringList(args: JsonNode, key: String): List<String> {
        val value = args.path(key)
        if (!value.isArray) return listOfNotNull(optionalString(args, key))
        return value.values().filter { it.isValueNode && !it.isNull }.map { it.asString() }.filter { it.isNotBlank() }
    }

    /** The page asked for in "page", from 1; 1 when none is given. */
    fun page(args: JsonNode): Int = optionalInt(args, "page") ?: 1

    /** [requireString], as the chat's ask handler calls it. */
    fun string(args: JsonNode, key: String): String = requireString(args, key)
}

/** [ArgReader] under the names the engineer's tools use. */
object EngineerJson {
    fun string(args: JsonNode, key: String): String = ArgReader.requireString(args, key)
    fun optString(args: JsonNode, key: String): String? = ArgReader.optionalString(args, key)
    fun stringList(args: JsonNode, key: String): List<String> = ArgReader.stringList(args, key)
    fun optInt(args: JsonNode, key: String): Int? = ArgReader.optionalInt(args, key)
    fun optBoolean(args: JsonNode, key: String): Boolean? = ArgReader.optionalBoolean(args, key)
    /**
     * With no page argument, page 1 is shown.
     */
    fun page(args: JsonNode): Int = ArgReader.page(args)
}

/** [ArgReader] under the names the explorer's scroll and upload steps and the spec keeper use. */
object JsonArgs {
    fun optString(args: JsonNode, key: String): String? = ArgReader.optionalString(args, key)

    fun string(args: JsonNode, key: String): String = ArgReader.requireString(args, key)
}
