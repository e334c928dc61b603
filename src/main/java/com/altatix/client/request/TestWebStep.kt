package com.altatix.client.request

/**
 * One recorded step of a web test: the [action] ("click", "fill", "see", "see text", …) on the
 * element found by [role] and [name] or by [testId], with a [value] to type or see; the
 * [intent] it serves and the [fact] in the code that confirms it.
 */
data class TestWebStep(
    val action: String,
    val role: String? = null,
    val name: String? = null,
    val value: String? = null,
    val intent: Int? = null,
    val testId: String? = null,
    val fact: TestFact? = null,
)
