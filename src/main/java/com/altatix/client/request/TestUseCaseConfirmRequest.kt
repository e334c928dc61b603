package com.altatix.client.request

/** The use cases the person confirms, to be walked by a new scan. */
data class TestUseCaseConfirmRequest(
    val useCases: List<TestUseCaseConfirmItem> = emptyList(),
)
