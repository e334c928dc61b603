package com.altatix.testpilot.apiexplore

/** One API operation. */
data class ApiOperation(
  val method: String,
  val path: String,
  val group: String,
  val summary: String? = null,
  val source: String? = null,
) {
  /** "METHOD /path". */
  val key: String get() = "$method $path"

  /**
   * The runtime request path matches this operation's template: parameter segments
   * ({id} or :id) match any single segment, everything else literally. Query, fragment
   * and trailing slashes are ignored.
   */
  fun matches(method: String, path: String): Boolean {
    if (!method.equals(this.method, ignoreCase = true)) return false
    // An empty result means root, so "/?q=1" compares as "/", matching the template's
    // normalisation.
    val clean = path.substringBefore('?').substringBefore('#').trimEnd('/').ifEmpty { "/" }
    return pattern.matches(clean)
  }

  private val pattern: Regex by lazy {
    val template = this.path.trimEnd('/').ifEmpty { "/" }
    // Splitting yields one more literal than parameters, so each parameter sits between literals:
    // "/users/{id}/posts" becomes "/users/", [^/]+, "/posts".
    val segments = parameterPattern.split(template)
    val params = parameterPattern.findAll(this.path).toList()
    val joined = buildString {
      segments.forEachIndexed { i, literal ->
        append(Regex.escape(literal))
        // A parameter matches exactly one non-empty segment, never a slash.
        if (i < params.size) append("[^/]+")
      }
    }
    Regex(joined)
  }

  companion object {
    private val parameterPattern = Regex("""\{[^}]+\}|:[A-Za-z_]\w*""")

    private val methodNames = listOf("get", "post", "put", "patch", "delete", "head", "options")

    private val frameworkPattern = Regex(
      "^(micronaut|spring|ktor|express|fastapi|flask|django|rails|gin|echo" +
        "|nestjs|nextjs|koa|hono|laravel|aspnet|quarkus|javalin)$",
      RegexOption.IGNORE_CASE,
    )

    /**
     * Flatten the "paths" of a parsed API spec into operations. A first tag naming a
     * framework is not used as a group; the group then comes from the path.
     */
    fun parseOperations(root: Map<String, Any?>): List<ApiOperation> {
      val paths = root["paths"] as? Map<*, *> ?: return emptyList()
      val operations = mutableListOf<ApiOperation>()
      for ((pathKey, pathValue) in paths) {
        val item = pathValue as? Map<*, *> ?: continue
        // Per path, operations follow this method order; other keys are ignored.
        for (method in methodNames) {
          val operation = item[method] as? Map<*, *> ?: continue
          val tag = (operation["tags"] as? List<*>)?.firstOrNull()?.toString()
          // A whole, case-insensitive framework name as first tag falls back to the path group.
          val group = tag?.takeUnless { frameworkPattern.matches(it) }
            ?: groupFromPath(pathKey.toString())
          operations += ApiOperation(
            method = method.uppercase(),
            path = pathKey.toString(),
            group = group,
            summary = (operation["summary"] as? String)?.takeIf { it.isNotBlank() },
            source = operation["x-source"] as? String,
          )
        }
      }
      return operations
    }

    /** Fallback grouping when no usable tag exists: the first meaningful segment. */
    fun groupFromPath(path: String): String {
      // Skips "api", versions like "v1" or "v2.1", and parameters: "/api/v1/users/{id}" gives
      // "users"; none left gives "/".
      val segment = path.split('/').firstOrNull { segment ->
        segment.isNotEmpty() &&
          !segment.matches(Regex("^(api|v\\d+(\\.\\d+)?)$", RegexOption.IGNORE_CASE)) &&
          !segment.startsWith("{") &&
          !segment.startsWith(":")
      }
      return segment ?: "/"
    }
  }
}
