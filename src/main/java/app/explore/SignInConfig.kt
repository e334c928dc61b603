/*
 * Bundles the collaborators a sign-in flow uses, each replaceable through the constructor. By
 * default, sessionFactory builds a runner over a FileSession in the given directory, and runner
 * replays the origin's root path in a browser with the access's session and account, closing the
 * result at once.
 */
package app.explore

import com.altatix.testpilot.TestAccess
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class SignInConfig(
    val caseRunner: ApiCaseRunner = ApiCaseRunner(),
    val drafter: ScenarioTransformer? = null,
    val sessionFactory: (Path) -> ApiCaseRunner = { dir -> ApiCaseRunner({ FileSession(dir) }) },
    val runner: suspend (TestAccess) -> Unit = { access ->
        // Opens the origin once in a temporary directory that is removed afterwards.
        val dir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory("testpilot-sign-in") }
        try {
            Browser.replay(
                access.origin,
                "/",
                dir,
                access.session,
                account = access.account,
            ).close()
        } finally {
            // NonCancellable lets the deletion finish even when the replay was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { dir.toFile().deleteRecursively() }
        }
    },
    val client: SignInClient = SignInClient(),
)
