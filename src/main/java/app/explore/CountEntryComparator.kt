package app.explore

/** Orders the (key -> count) entries by descending frequency. */
internal class CountEntryComparator : Comparator<Map.Entry<String, Int>> {
  /**
   * Arguments are swapped to sort in descending order. Ties return 0 and keep their order.
   */
  override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
    compareValues(b.value, a.value)
}
