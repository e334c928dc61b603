/*
 * Stores step results in a list whose only supported change is appending; after each append, the
 * listener receives a snapshot of all results so far.
 */
package app.explore

import com.altatix.client.response.TestStepResultResponse
import java.util.AbstractList

internal class ResultList(private val listener: (List<TestStepResultResponse>) -> Unit) : AbstractList<TestStepResultResponse>() {
  private val items = ArrayList<TestStepResultResponse>()
  override val size: Int get() = items.size
  override fun get(index: Int): TestStepResultResponse = items[index]

  override fun add(element: TestStepResultResponse): Boolean {
    items.add(element)
    // The listener gets a copy, so later appends do not change a list it already holds.
    listener(items.toList())
    return true
  }
}
