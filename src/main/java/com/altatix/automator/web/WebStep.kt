package com.altatix.automator.web

/**
 * One step of a web test or walk: the [action] (navigate, click, fill, select, press, see,
 * "see text", url) on the element found by [role] and [name] or by [testId], with a [value]
 * (the path to open, the text to type, the option, the key, the text or address to check).
 */
data class WebStep(
    val action: String,
    val role: String? = null,
    val name: String? = null,
    val value: String? = null,
    val testId: String? = null,
) {
    /** A step to an address: a navigate step's [url] is its value. */
    constructor(action: String, url: String) : this(action, value = url)

    /**
     * The step in a person's words, e.g. `click button "Save"`, `fill textbox "Email" with "a@b.c"`,
     * `see text "Saved"`. A test id is shown after the role and name as `[testid save]`.
     */
    fun said(): String {
        val element = listOfNotNull(role, name?.let { "\"$it\"" }, testId?.let { "[testid $it]" })
            .joinToString(" ")
            .ifEmpty { "the page" }
        return when (action) {
            "navigate" -> "open ${value ?: "/"}"
            "click" -> "click $element"
            "fill" -> "fill $element with \"${value.orEmpty()}\""
            "select" -> "select \"${value.orEmpty()}\" in $element"
            "press" -> "press ${value.orEmpty()}" + if (role != null || name != null || testId != null) " in $element" else ""
            "see" -> "see $element"
            "see text" -> "see text \"${value.orEmpty()}\""
            "url" -> "the address contains \"${value.orEmpty()}\""
            else -> listOfNotNull(action, element.takeIf { role != null || name != null || testId != null }, value?.let { "\"$it\"" })
                .joinToString(" ")
        }
    }

    /**
     * Why this step cannot run as written, or null when it can: an unknown action, an element step
     * without a role and name (or a test id), or a step without the value its action needs.
     */
    fun problem(): String? {
        val hasElement = testId != null || (!role.isNullOrBlank() && !name.isNullOrBlank())
        return when (action) {
            "navigate" ->
                if (value.isNullOrBlank()) "navigate needs the path to open in \"value\"." else null
            "click", "see" ->
                if (!hasElement) "$action needs an element: its role and exact name, or its test id." else null
            "fill" -> when {
                !hasElement -> "fill needs a field: its role and exact name, or its test id."
                value == null -> "fill needs the text to type in \"value\"."
                else -> null
            }
            "select" -> when {
                !hasElement -> "select needs a combobox: its role and exact name, or its test id."
                value.isNullOrBlank() -> "select needs the option in \"value\"."
                else -> null
            }
            "press" ->
                if (value.isNullOrBlank()) "press needs a key in \"value\" (\"Enter\")." else null
            "see text" ->
                if (value.isNullOrBlank()) "see text needs the text that must be shown in \"value\"." else null
            "url" ->
                if (value.isNullOrBlank()) "url needs the text the address must contain in \"value\"." else null
            else ->
                "\"$action\" is not a step; use navigate, click, fill, select, press, see, see text or url."
        }
    }

    companion object {
        /** The actions that check what the page shows rather than act on it. */
        val CHECKS: Set<String> = setOf("see", "see text", "url")
    }
}
