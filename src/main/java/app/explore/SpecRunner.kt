package app.explore

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.testpilot.TestAccess
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * The collaborators a spec run works with.
 */
class SpecRunner(
    /** Opens a browser session, passing on the access's session and account when there is one. */
    val sessionRunner: suspend (session: String, url: String, sessionDir: Path, access: TestAccess?) -> Browser = { name, url, dir, access ->
        Browser.open(name, url, dir, access?.session, account = access?.account)
    },
    val webWriter: WebTurnTransformer? = null,
    val sessionDir: Path? = null,
    /** Where a triggered run's events come from; null when none is configured. */
    val eventSource: ((SpecRun) -> Flow<SpecEvent>)? = null,
)
