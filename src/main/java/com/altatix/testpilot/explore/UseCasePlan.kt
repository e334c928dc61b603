package com.altatix.testpilot.explore

import com.altatix.client.response.TestUseCaseAdded
import com.altatix.client.response.TestUseCaseCoverage
import com.altatix.client.response.TestUseCaseFlow

/**
 * The use-case part of a plan: the coverage already walked, the added cases, and the
 * flows by key. Empty when nothing was walked or added.
 */
data class UseCasePlan(
  val walked: Map<String, List<TestUseCaseCoverage>> = emptyMap(),
  val added: List<TestUseCaseAdded> = emptyList(),
  val flows: Map<String, TestUseCaseFlow> = emptyMap(),
) {
  /**
   * Flows are not checked, so a plan holding only flows still counts as empty, and walked keys
   * that map to empty lists count as nothing walked.
   */
  val empty: Boolean get() = walked.values.all { it.isEmpty() } && added.isEmpty()
}
