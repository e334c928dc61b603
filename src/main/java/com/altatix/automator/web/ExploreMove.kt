package com.altatix.automator.web

import java.nio.file.Path

/**
 * A move of the exploring browser that is not a test step: check, uncheck, scroll, upload, back,
 * forward or reload, on the element found by [role] and [name] when it needs one; an upload gives
 * its [file].
 */
data class ExploreMove(
    val action: String,
    val role: String? = null,
    val name: String? = null,
    val file: Path? = null,
) {
    /** The move in a person's words, e.g. `check checkbox "Remember me"`, `go back`. */
    fun said(): String {
        val element = listOfNotNull(role, name?.let { "\"$it\"" }).joinToString(" ")
        return when (action) {
            "back" -> "go back"
            "forward" -> "go forward"
            "reload" -> "reload the page"
            "scroll" -> if (element.isEmpty()) "scroll the page" else "scroll $element"
            "upload" -> "upload ${file?.fileName ?: "a file"} to ${element.ifEmpty { "the file field" }}"
            else -> listOf(action, element).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }
}
