/*
 * Lets eachCount tally recorded calls per method and query-stripped path.
 */
package app.explore

import com.altatix.client.response.TestScreenCall

/** Group calls by their normalised `METHOD path-without-query` key. */
internal class CallKeyGrouping(private val calls: Iterable<TestScreenCall>) :
  Grouping<TestScreenCall, String> {
  override fun sourceIterator(): Iterator<TestScreenCall> = calls.iterator()
  /**
   * GET /users?id=5 and GET /users both map to "GET /users".
   */
  override fun keyOf(element: TestScreenCall): String =
    "${element.method} ${element.path.substringBefore('?')}"
}
