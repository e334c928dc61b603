/*
 * Wraps a single persona-derivation turn: each call hands a new DerivePersonas task to the
 * engineer session.
 */
package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.testpilot.agent.engineer.EngineerTask

/**
 * Posts an [EngineerTask.DerivePersonas] turn through the [EngineerSession].
 */
internal class DerivePersonasTask(
    private val engineer: EngineerSession,
) {
    /**
     * Keeps no state between calls, so repeated calls dispatch separate turns.
     */
    suspend fun runDerivePersonas(): SessionEnd {
        return engineer.dispatch(EngineerTask.DerivePersonas())
    }
}
