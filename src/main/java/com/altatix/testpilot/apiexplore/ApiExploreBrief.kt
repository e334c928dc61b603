package com.altatix.testpilot.apiexplore

/**
 * The API to explore: its origin, operations and sign-in.
 */
data class ApiExploreBrief(
  val name: String,
  /** Base URL of the API. */
  val origin: String,
  /** Operations known for the API. */
  val operations: List<ApiOperation>,
  /** Where the operations were described. */
  val describedBy: String,
  /** How the requests are signed in. */
  val signedIn: String,
  val writes: Boolean,
)
