package com.altatix.client.request

/**
 * Where a test's check for one intent comes from: [intent] is the intent's index, [how] is
 * "fact" (with its [fact]), "seen", "made" or "assumed".
 */
data class TestBasis(
    val intent: Int,
    val how: String,
    val fact: TestFact? = null,
)
