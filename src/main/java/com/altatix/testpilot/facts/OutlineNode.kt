/*
 * Holds one outline leaf with its source location and optional extras, and said() renders it as
 * one line.
 */
package com.altatix.testpilot.facts

/** A leaf of the outline, described by its [role] and optional name. */
data class OutlineNode(
    val role: String,
    val name: String?,
    val file: String,
    val line: Int,
    val testId: String? = null,
    val condition: String? = null,
    val leadsTo: String? = null,
    val opens: String? = null,
) {
    fun said(): String = buildString {
        append(role)
        name?.let { append(" \"").append(it).append('"') }
        testId?.let { append(" [testid ").append(it).append(']') }
        leadsTo?.let { append(" → ").append(it) }
        opens?.let { append(" opens ").append(it) }
        condition?.let { append(" (shown when ").append(it).append(')') }
        append(' ').append(file).append(':').append(line)
    }
}
