/*
 * Records one conditional outline state and renders it as a single line.
 */
package com.altatix.testpilot.facts

data class OutlineState(
    val kind: String, val condition: String, val shows: String?, val file: String, val line: Int,
) {
    fun said(): String = "$kind: when $condition${shows?.let { " shows \"" + it + "\"" } ?: ""} $file:$line"
}
