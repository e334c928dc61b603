package com.altatix.ai

/**
 * One read an agent made in its folder while it worked: the [kind] of read
 * ("file" for a file read whole or in part) and its [text], for a file its path.
 */
data class FolderRead(
    val kind: String,
    val text: String,
)
