package app.explore

import com.altatix.ai.session.SessionBudget
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenFailed
import com.altatix.automator.web.WebStep
import kotlinx.coroutines.delay

/**
 * Drives the app's screens through the browser: opens pages, clicks elements and types into
 * fields, recording each step that succeeds.
 */
class ScreenExplorer(
    private val browser: Browser,
    private val scanConfig: ScanConfig,
    private val config: CoverageTracker,
    private val activityReporter: suspend (ScanEvent) -> Unit,
) : Explorer {
    private var cursor: CursorState

    private val problemProbes: ProbeRegistry

    private val askModel: AnswerStore

    private var url: String

    private val budget: SessionBudget

    /** Base delay between attempts to open a page; doubled on each retry. */
    private val pollMillis: Long

    /** Set once a typed value contained [currentUrl]. */
    private var done: Boolean = false

    private val currentUrl: String

    /**
     * Open another screen of the app, on the same site, by its path.
     */
    private suspend fun openScreen(target: String, label: String?): String {
        // A null from the normalizer means the target is not a page of this app. That is refused
        // as a ToolError before anything is sent.
        val screen = UrlNormalizer.normalize(scanConfig.origin, "/", target.trim())
            ?: throw ToolError("$target is not a page of this app (another site, a file, or a sign-out).")

        val step = WebStep(action = "navigate", value = screen)
        // A page that fails to open is retried, and reported when the retries run out.
        var outcome = browser.perform(step)
        var attempts = 1
        // At most three sends in all: the first plus two retries. The wait doubles from
        // pollMillis, so with 500 ms it is 500 ms, then 1000 ms.
        while (outcome.problem != null && attempts <= 2) {
            delay(pollMillis shl (attempts - 1))
            outcome = browser.perform(step)
            attempts += 1
        }
        if (outcome.problem != null) {
            // attempts here equals the number of sends made, which is 3 when every retry failed.
            activityReporter(ScreenFailed(screen, "${outcome.problem} (tried $attempts times)"))
            return "FAILED: opening $screen, tried $attempts times: ${outcome.problem}. " +
                "It is kept as a screen that would not open; go on elsewhere."
        }
        // Only a page that opened is recorded.
        recordStep(step, label ?: "Open $screen")
        val answer = exploreStep(step, null, outcome)
        settle()
        return answer
    }

    /**
     * Click one element, addressed by role and accessible name.
     */
    private suspend fun clickElement(role: String, name: String, label: String?): String {
        val target = findUniqueElement(role, name)

        // The guard gives a reason to refuse this click, or null when it may go ahead.
        val refused = ActionGuard.clickRefusal(
            role,
            name,
            target,
            scanConfig.origin,
            url,
            isActionable(name),
        )
        // A refusal throws before any click is sent.
        if (refused != null) throw ToolError(refused)

        val step = WebStep(action = "click", role = role, name = name)
        val outcome = browser.perform(step)
        // A failed click is returned as text rather than thrown, and it is not recorded.
        if (outcome.problem != null) return "FAILED: ${step.said()}: ${outcome.problem}"
        recordStep(step, label ?: step.said())
        val answer = exploreStep(step, role, outcome)
        settle()
        return answer
    }

    /**
     * Put text into a field.
     */
    private suspend fun typeIntoField(role: String, name: String, rawValue: String, label: String?): String {
        if (role !in INTERACTIVE_ROLES) {
            throw ToolError("type goes into a field (${INTERACTIVE_ROLES.joinToString()}); a $role is not one.")
        }
        // The restored value, not rawValue, is both sent and checked against currentUrl.
        val value = restoreRunId(rawValue)
        val step = WebStep(action = "fill", role = role, name = name, value = value)
        val outcome = browser.perform(step)
        if (outcome.problem != null) return "FAILED: ${step.said()}: ${outcome.problem}"
        // Set only after the fill succeeded, and never reset here.
        if (value.contains(currentUrl)) done = true
        recordStep(step, label ?: "Type into $name")
        settle()
        return "Typed \"$value\" into $role \"$name\". Nothing was sent."
    }

    companion object {
        /** Roles that text may be typed into. */
        private val INTERACTIVE_ROLES: Set<String>
    }
}
