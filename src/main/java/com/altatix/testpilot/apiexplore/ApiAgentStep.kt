package com.altatix.testpilot.apiexplore

import app.explore.ExploreEvent
import com.altatix.client.response.TestScanActivity

/** A step taken by the agent, carrying its scan activity. */
data class ApiAgentStep(
  val activity: TestScanActivity,
) : ExploreEvent
