package com.altatix.testpilot.apiexplore

import app.explore.ExploreEvent
import com.altatix.client.response.TestApiUseCase

/** A use case found by the agent. */
data class ApiUseCaseFound(
  val useCase: TestApiUseCase,
) : ExploreEvent
