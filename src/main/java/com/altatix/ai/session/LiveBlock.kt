package com.altatix.ai.session

/**
 * A block of text an agent session shows the model fresh on each turn (where
 * it is, the ledger, …), under its [title]. [priority] orders the blocks.
 */
data class LiveBlock(
    val title: String,
    val text: String,
    val priority: Int,
)
