package app.explore

import com.altatix.testpilot.apiexplore.ApiExploreBrief
import java.nio.file.Path

/**
 * The live pieces one exploration run is built from, kept together.
 */
class ExploreSession(
    /** The brief the run follows. */
    val brief: ApiExploreBrief,
    /** The tools of the run. */
    val cases: List<ToolSpec>,
    /** Sends the requests. */
    val caller: ApiCaller,
    val outputPath: Path,
    val runToken: String,
    /** Receives the run's events. */
    val callback: suspend (ExploreEvent) -> Unit,
)
