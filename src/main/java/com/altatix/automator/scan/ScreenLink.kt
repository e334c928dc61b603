package com.altatix.automator.scan

/** A way from one screen to another, by the link or control labelled [label]. */
data class ScreenLink(
    val from: String,
    val to: String,
    val label: String,
)
