package com.altatix.testpilot.facts

/** An element (role and name) aligned with its outline node [code]. */
data class AlignedElement(
    val role: String, val name: String, val code: OutlineNode, val by: String,
)
