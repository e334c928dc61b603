package com.altatix.client.response

/** A project's file tree: its relative file paths, and whether the listing was cut short. */
data class TreeResponse(
    val files: List<String>,
    val truncated: Boolean,
)
