package app.explore

import com.altatix.ai.session.SessionEnd
import com.altatix.testpilot.agent.explorer.ExplorerSession

/** Walks one charter of a scan in the running app: [ScreenExplorer]. */
interface Explorer {
    suspend fun run(session: ExplorerSession): SessionEnd
}
