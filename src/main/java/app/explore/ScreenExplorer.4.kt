package app.explore

import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.web.ExploreMove
import com.altatix.automator.web.PageElement
import com.altatix.automator.web.WebStep

/**
 * Runs the explorer's clicks and moves in the browser and returns the
 * observation text for each.
 */
class ScreenExplorer(
    private val browser: Browser,
    private val config: ScanConfig,
    private val currentUrl: String,
) : AsyncTransformer {

    private var backgroundActive = false

    private var coverageLedger: PathCollector? = null

    /** Clicks the single element with this role and name; returns the observation text. */
    private suspend fun clickElement(role: String, name: String, label: String?): String {
        val target = findUniqueElement(role, name)
        // The refusal check runs before anything reaches the browser. When creation is not
        // allowed, the refused path is also marked covered in the ledger, so it is not retried
        // before the ToolError is thrown.
        ActionGuard.runRefusal(name, target, currentUrl, backgroundActive, config.mayCreate)?.let {
            if (!config.mayCreate)
                coverageLedger?.let { ledger -> PathCollector.update(ledger.coverage) { coverage -> markCovered(coverage) } }
            throw ToolError(it)
        }
        val step = WebStep("click", role, name)
        val body = browser.perform(step)
        // A failed step returns text instead of throwing. Nothing is recorded and backgroundActive
        // stays as it was.
        body.problem?.let { return "FAILED: ${step.said()}: $it" }
        backgroundActive = false
        coverageLedger?.let { ledger -> PathCollector.update(ledger.coverage) { coverage -> markWalked(coverage) } }
        recordStep(step, label ?: step.said())
        val observation = transform(step, role, body)
        afterAction()
        return observation
    }

    /** Run one move plus its observation; return the observation text. */
    private suspend fun runMove(action: ExploreMove, highlight: String?): String {
        val move = browser.executeMove(action)
        // Returning here means a failed check or uncheck is never recorded as a click.
        move.problem?.let { return "FAILED: ${action.said()}: $it" }
        // A check or uncheck is recorded as a click on the same element.
        if (action.action == "check" || action.action == "uncheck")
            recordStep(WebStep("click", action.role, action.name), highlight ?: action.said())
        // Back, forward and reload are observed as a navigation to "/".
        val navigates = setOf("back", "forward", "reload").contains(action.action)
        val step = if (navigates) WebStep("navigate", url = "/")
        else WebStep("click", action.role, action.name)
        val observation = transform(step, action.role, move, navigates, action.said())
        afterAction()
        return observation
    }

    /** Resolve name + role to exactly one element, or refuse descriptively. */
    private suspend fun findUniqueElement(role: String, name: String): PageElement {
        val elements = browser.findElements(role, name)
        // Zero or several matches both throw ToolError, so callers only ever act on exactly one
        // element.
        return when (elements.size) {
            0 -> throw ToolError(
                "No $role named exactly \"$name\" on the page now: copy a role and name from the last look."
            )
            1 -> elements.single()
            else -> throw ToolError(
                "${elements.size} elements are $role \"$name\": the engine acts on one only. Open the row or region first, or choose another."
            )
        }
    }
}
