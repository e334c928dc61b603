/*
 * Tags a question with the asking session and charter title, then hands the combined text to the
 * supplied ask function.
 */
package app.explore

import com.altatix.testpilot.agent.webexplore.Charter

internal suspend fun askWithSession(value: String, ask: suspend (String) -> String, session: String, charter: Charter): String {
    val hint = buildString {
        append(value)
        append("\n(Asked by session ")
        append(session)
        append(", ")
        append(charter.title)
        append(".)")
    }
    return ask(hint)
}
