package com.altatix.ai.session

/**
 * A skill an agent session can be given: know-how text under a [name] (a file of
 * the "skills" resources), for the [frameworks] it is about; none means any app.
 */
data class SessionSkill(
    val name: String,
    val text: String,
    val frameworks: Set<String> = emptySet(),
) {
    /** Whether the skill fits an app built with these frameworks. */
    fun fits(frameworks: Set<String>): Boolean =
        this.frameworks.isEmpty() || this.frameworks.any { it in frameworks }
}
