package com.altatix.testpilot.apiexplore

import app.explore.ExploreEvent
import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiCallBodies
import com.altatix.client.response.TestApiLink

/** A request that was made: the call itself, its bodies and the links it produced. */
data class ApiCallMade(
  val call: TestApiCall,
  val bodies: TestApiCallBodies,
  val links: List<TestApiLink>,
) : ExploreEvent
