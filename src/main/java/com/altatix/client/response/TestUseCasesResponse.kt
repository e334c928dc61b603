package com.altatix.client.response

import com.altatix.testpilot.usecase.UseCaseRow

/** A project's recorded use cases, as the Use cases page lists them. */
data class TestUseCasesResponse(
    val useCases: List<UseCaseRow>,
)
