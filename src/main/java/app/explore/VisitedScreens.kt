package app.explore

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Where an explorer session has been: the screens it visited, in order. Its [screenText] is what
 * a resumed session is told it had done.
 */
class VisitedScreens {
    private val visited = CopyOnWriteArrayList<String>()

    /** The screens visited so far; the session adds each new one. */
    fun visited(): MutableList<String> = visited

    fun screenText(): String = if (visited.isEmpty()) "" else "It had visited ${visited.joinToString(", ")}."
}
