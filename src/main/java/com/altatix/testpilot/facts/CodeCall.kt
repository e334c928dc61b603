package com.altatix.testpilot.facts

/** A code-level fact: an HTTP call site. */
data class CodeCall(
    val method: String, val path: String, val file: String, val line: Int,
) {
    /**
     * Gives one line, e.g. GET /users src/api.ts:12.
     */
    fun said(): String = "$method $path $file:$line"
}
