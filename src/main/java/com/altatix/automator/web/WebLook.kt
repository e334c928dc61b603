package com.altatix.automator.web

/** The page as the browser shows it now: its address, title and accessibility-tree outline. */
data class WebLook(
    val url: String,
    val title: String,
    val outline: String,
)
