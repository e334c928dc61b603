package com.altatix.client.response

import com.altatix.client.request.TestWebStep

/**
 * One step of a walked use case: what it was for ([intent]), the web step, its picture, the
 * screen it was taken [at], the address [seen], and whether it passed.
 */
data class TestUseCaseStep(
    val intent: String,
    val step: TestWebStep,
    val picture: String?,
    val at: String?,
    val seen: String?,
    val passed: Boolean,
)
