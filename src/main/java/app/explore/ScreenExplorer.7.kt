package app.explore

import com.altatix.automator.scan.AriaNode
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.scan.UseCaseStep
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.facts.ScreenAlignment
import com.altatix.testpilot.scenario.AppPage

class ScreenExplorer(
    private val browser: Browser,
    private val scanConfig: ScanConfig = ScanConfig(),
    private val scenario: List<AppPage>,
    private val llmClient: Browser,
    private val answerFromEngineer: suspend (String) -> String,
    private val outlineCache: OutlineCache? = null,
    private val screenStore: ScreenCache = ScreenCache(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : Explorer {

    private var url: String = ""
    private var here: String = ""
    private var steps: List<WebStep> = emptyList()
    private var tree: String = ""
    private var nodes: List<AriaNode> = emptyList()

    // --------------------------------------------------------------------------
    // Screen reading
    // --------------------------------------------------------------------------

    private suspend fun describeScreen(
        headline: String,
        title: String,
        global: String,
        outlineTokens: Int,
        requests: List<ScreenRequest>,
        writes: List<ScreenRequest>,
    ): String = buildString {
        // A failed alignment never fails the look.
        val screenAlignment = alignCurrentScreen()
        // "X things to act on" counts the nodes whose role can be acted on.
        val menuCount = nodes.count { it.role in InteractiveRoles.roles() }
        // Zero when there is no alignment. The count excludes elements already seen on this screen
        // key.
        val unseenCount = screenAlignment?.missing?.size ?: 0
        val unseen = if (unseenCount > 0) ", $unseenCount more the code renders here not seen yet" else ""
        appendLine("$headline. $menuCount things to act on, ${requests.size} requests$unseen.")
        appendLine("Address: $url — $title (screen $here)")
        if (requests.isNotEmpty()) {
            appendLine("Its requests: ${requests.joinToString(", ") { formatRequestWithStatus(it) }}")
        }
        if (writes.isNotEmpty()) {
            appendLine("Writes the page tried and the engine held back (nothing was sent): ${writes.joinToString(", ") { formatRequest(it) }}")
        }
        val promptTree = OutlineFormatter.format(tree, global, outlineTokens)
        appendLine("The page's tree:")
        appendLine(promptTree)

        // The formatter only changes the tree when it has to cut it to the token budget, so any
        // difference means part of it is not shown.
        if (promptTree != tree.trimEnd()) {
            // Too large to show whole: keep the full tree on disk and point at it.
            val path = answerStore.save("page-%03d.yaml".format(pageCounter++), tree)
            appendLine("The whole tree is saved at $path: read_saved pages through it, or look with a region.")
        }

        // The engineer's map: what the code renders here that the screen
        // doesn't show yet.
        if (screenAlignment != null && screenAlignment.missing.isNotEmpty()) {
            appendLine("The engineer's map (from the code) of what this screen can also show, not seen yet:")
            // At most 15 are listed. With 20 missing, 15 are shown and one line says "… 5 more".
            screenAlignment.missing.take(15).forEach { appendLine("- ${it.said()}") }
            if (screenAlignment.missing.size > 15) {
                appendLine("- … ${screenAlignment.missing.size - 15} more: ask_engineer about them.")
            }
        }
        // The screen's record-driven elements: never a test's target.
        if (screenAlignment != null && screenAlignment.dataDriven.isNotEmpty()) {
            appendLine(
                "Records' data on screen (never a test's target): " +
                    "${screenAlignment.dataDriven.size} elements, such as " +
                    "${screenAlignment.dataDriven.take(3).joinToString { quoteNodeName(it) }}.",
            )
        }
    }.trimEnd()

    // Align the screen's nodes with the code's outline of its page; without an
    // outline source or a known page there is no alignment.
    private suspend fun alignCurrentScreen(): ScreenAlignment? {
        // Clearing the alignment here keeps navigates() from reading elements matched on an
        // earlier screen.
        val source = outlineCache ?: return null.also { alignment = null }
        // The query string is dropped so that one page matches whatever parameters it was opened
        // with.
        val page = PageMatcher.match(ScreenKeys.pathOf(url).substringBefore('?'), scenario)
            ?: return null.also { alignment = null }
        val screenKey = ScreenKeys.keyOf(url, scenario)
        val outline = screenStore.outline(screenKey) { source.outlineOf(page) }
        // A failed read of the live elements aligns against an empty list.
        val aligned = ScreenAlignment.align(
            nodes,
            runCatching { browser.liveElements() }.getOrDefault(emptyList()),
            outline,
        )
        // The store records this screen's matched code elements and returns all those it has seen
        // under this screen key.
        val seen = screenStore.markSeen(screenKey, aligned.matched.map { it.code })
        // Missing elements already seen on an earlier visit of the same screen key are not offered
        // again.
        alignment = aligned.copy(missing = aligned.missing.filter { it !in seen })
        return alignment
    }

    // Whether an element of that name opens or leads somewhere.
    private fun navigates(name: String): Boolean =
        alignment?.matched?.any { it.name == name && (it.code.opens != null || it.code.leadsTo != null) } == true ||
            screenStore.navigates(name)

    // --------------------------------------------------------------------------
    // Use cases: begun, walked step by step, then noted.
    // --------------------------------------------------------------------------

    private var coverageLedger: PathCollector? = null

    // The next register row to fill, taken by the next begin_use_case.
    private var target: String? = null
    private var alignment: ScreenAlignment? = null

    private val answerStore = AnswerStore()

    private var pageCounter: Int = 0
    private var findings = mutableListOf<String>()

    private var cursor: CursorState? = null

    private fun beginUseCase(title: String, role: String): String {
        // Only one use case is walked at a time. A second begin fails until the first is noted.
        coverageLedger?.let { throw ToolError("${it.taskId} is still being walked: note_use_case first.") }
        // A pending target row is used once and then cleared. Otherwise a new row is registered
        // that starts at the current screen.
        val taskId = target?.also { target = null } ?: PathCollector.register(UseCaseCoverage("", title, "qa", role, start = here))
        coverageLedger = PathCollector(taskId, clock(), steps)
        PathCollector.update(taskId) { it.withPersona(role) }
        return "Walking $taskId \"$title\" from $here. Its steps are recorded from now; end it with note_use_case."
    }

    private fun noteUseCase(success: String, outcome: String, notes: String): String {
        val ledger = coverageLedger
            ?: throw ToolError("No use case is being walked: begin_use_case first.")
        // Only a walked outcome needs at least one passing check step. Other outcomes can be noted
        // without one.
        if (outcome == "walked" && ledger.recordedSteps.none { it.step.action in WebStep.CHECKS && it.passed }) {
            throw ToolError(
                "A walked use case ends with what it shows checked: verify the " +
                    "outcome first, then note it.",
            )
        }
        // Coverage is updated before the lookup below, so the title read there is the one stored
        // for this row.
        endUseCase(ledger, outcome = outcome, notes = notes, success = success)
        val coverage = PathCollector.find(ledger.taskId)
        findings.add("${ledger.taskId} ${coverage?.title}")
        return "Noted ${ledger.taskId} as $outcome with ${ledger.recordedSteps.size} steps."
    }

    // Write the walked steps into coverage, close its clock and retire the ledger.
    private fun endUseCase(
        ledger: PathCollector,
        outcome: String,
        notes: String,
        success: String,
    ) {
        val useCaseSteps = ledger.steps.map { step ->
            UseCaseStep("Start where it starts", substituteRunIds(step))
        }
        PathCollector.update(ledger.taskId) {
            it.withCoverageNotes(
                notes,
                ledger,
                outcome,
                useCaseSteps,
                success
            )
        }
        PathCollector.close(
            ledger.taskId,
            ledger.started,
            clock()
        )
        // Clearing the ledger is what lets the next begin_use_case start.
        coverageLedger = null
    }

    // Append one step to the use case being walked.
    private fun recordStep(step: WebStep, instruction: String, passed: Boolean = true) {
        // This does nothing when no use case is being walked.
        coverageLedger?.recordedSteps?.add(UseCaseStep(instruction, substituteRunIds(step), passed = passed))
    }

}
