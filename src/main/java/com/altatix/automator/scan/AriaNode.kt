package com.altatix.automator.scan

/** One node of a page's accessibility tree: its role and name, a heading's level, a link's url. */
data class AriaNode(
    val role: String,
    val name: String,
    val level: Int? = null,
    val url: String? = null,
)
