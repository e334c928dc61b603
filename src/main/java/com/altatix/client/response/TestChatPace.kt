package com.altatix.client.response

/** The paces a test conversation's runs go at, and the pause each puts between actions. */
object TestChatPace {
    /**
     * The pause between a run's actions at [pace]: none at "fast", enough to follow at "watch",
     * longer at "slow". Any other value runs fast.
     */
    fun millis(pace: String): Long = when (pace) {
        "watch" -> 500L
        "slow" -> 1500L
        else -> 0L
    }
}
