/*
 * Lints a Playwright test written in TypeScript by parsing it with TreeParser and walking the
 * syntax tree. Every rule returns SpecProblem values whose line is the node's startRow, used as
 * the 1-based line. lint parses once, gathers every call_expression node into one list, and hands
 * the tree and that list to each rule function, so rules inspect calls rather than re-walking the
 * tree. findTestCall and testBodySteps write into the shared problem list and return the test's
 * function and its top-level steps, which the step and expect rules read next. The expect-changed
 * rule parses the previous spec too and compares the normalised text of statements that hold
 * expect calls.
 */
package app.explore

import com.altatix.testpilot.spec.SpecProblem
import com.altatix.testpilot.spec.SpecStep

// Checks a Playwright spec before it runs.
//
// The rules:
//   syntax              - the spec does not parse as TypeScript (one check for all of it)
//   imports             - `test` and `expect` come from '@playwright/test', and nothing is
//                         imported from anywhere else but Node's built-ins ('node:…')
//   one-test            - exactly one test, and no .only/.skip/.fixme/.fail on it
//   steps               - every action and check runs inside a titled test.step
//   expect              - the test has an expect, and its last step holds one
//   no-sleep            - no waitForTimeout() or setTimeout()
//   locators            - no CSS or XPath selectors, selector strings on page/frame,
//                         or positional picks (.nth/.first/.last)
//   no-evaluate-actions - no evaluate() that clicks, sets a value or dispatches an event
//   absolute-url        - goto() takes a path, not a full http(s) URL
//   expect-changed      - checked against the spec that last ran: no check is added,
//                         changed or removed
object SpecLinter {

    /**
     * Every problem in [source], each message prefixed with its line number, sorted by
     * line and then by rule.
     *
     * Pass [previous], the spec that last ran, and the expect-changed rule applies;
     * [allowExpectChanges] turns that rule off. Leave [previous] out when there is no
     * previous spec.
     */
    fun lint(source: String, previous: String? = null, allowExpectChanges: Boolean = false): List<SpecProblem> {
        // The whole spec is parsed once here; every rule below works on this tree and never on the
        // raw text.
        val tree = parse(source)

        // A spec that does not parse gets only the syntax problem.
        if (tree.hasError) return listOf(syntaxProblem(tree))

        // Collected once, so each rule filters the same list of calls in tree order instead of
        // searching the tree again.
        val calls = callsIn(tree.root)
        val problems = mutableListOf<SpecProblem>()

        problems += importProblems(tree, calls)

        // Appends its own one-test problems to the shared list and returns the single test's
        // function literal. It returns null when there is no test or more than one, and the rules
        // that take the test then skip their test-specific checks.
        val testCall = findTestCall(tree, calls, problems)
        // Null when there is no single test, which makes assertionProblems skip its last-step
        // check; an empty list means a test whose body holds no top-level step.
        val steps = testCall?.let { testBodySteps(tree, it, problems) }

        problems += stepProblems(tree, calls, testCall)
        problems += assertionProblems(tree, calls, testCall, steps)
        problems += timeoutProblems(tree, calls)
        problems += locatorProblems(tree, calls)
        problems += evaluateProblems(tree, calls)
        problems += gotoProblems(tree, calls)

        // Changes to checks are only compared when they were not allowed.
        if (previous != null && !allowExpectChanges) {
            problems += changedCheckProblems(tree, calls, previous)
        }

        // distinct() drops a problem added twice with the same rule, line and message. sortedWith
        // is stable, so problems on the same line under the same rule keep the order in which they
        // were found.
        return problems.distinct().sortedWith(compareBy({ it.line }, { it.rule }))
    }

    // The spec keeper's names for [lint] and [stepTitles].
    fun lintSpec(source: String, previous: String? = null, allowExpectChanges: Boolean = false): List<SpecProblem> =
        lint(source, previous, allowExpectChanges)
    /**
     * Both names delegate unchanged, so each pair always gives the same results.
     */
    fun extractSteps(source: String): List<SpecStep> = stepTitles(source)

    /** The spec's test.step calls in source order, with their titles and lines. */
    fun stepTitles(source: String): List<SpecStep> {
        // The tree is used even when it has parse errors, so a broken spec still yields the steps
        // the parser could make out.
        val tree = parse(source)
        // Steps anywhere in the spec count, nested or outside the test. index is each step's
        // 0-based place among them; a title that is not a string literal comes back as its source
        // text, and a missing title as an empty string.
        return callsIn(tree.root)
            .filter { tree.isTestStep(it) }
            .mapIndexed { index, node ->
                SpecStep(index, node.argumentAt(0)?.let { tree.stepTitle(it) } ?: "", node.startRow, node.endRow)
            }
    }

    /**
     * Every parse in this object goes through the TypeScript grammar, including the spec that last
     * ran and script strings passed to evaluate.
     */
    private fun parse(source: String): TreeParser.Tree {
        return TreeParser.parse("typescript", source)
    }

    /**
     * Calls come in the order descendants yields them; every rule and stepTitles rely on this list
     * alone to find calls.
     */
    private fun callsIn(root: TreeParser.Node): List<TreeParser.Node> =
        root.descendants.filter { it.entry == "call_expression" }.toList()

    private fun problem(rule: String, line: Int, message: String): SpecProblem =
        SpecProblem(rule, line, "Line $line: $message")

    // -- syntax -----------------------------------------------------------------

    private fun syntaxProblem(tree: TreeParser.Tree): SpecProblem {
        // Prefers an explicit ERROR node; the fallback is the first zero-width node other than the
        // root.
        val error = tree.root.descendants.firstOrNull { it.entry == "ERROR" }
            ?: tree.root.descendants.firstOrNull { it !== tree.root && it.startByte == it.endByte }
        val line = error?.startRow ?: 1
        // The line's text is quoted in the message; getOrNull and orEmpty turn a row past the end
        // into an empty quote rather than an exception.
        val text = String(tree.source, Charsets.UTF_8).lines().getOrNull(line - 1)?.trim().orEmpty()
        return problem(
            "syntax", line,
            "the spec does not parse as TypeScript here (`$text`). Fix the syntax: " +
                "close every bracket, parenthesis and string, and write no JSX.",
        )
    }

    // -- imports ----------------------------------------------------------------

    private fun importProblems(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<SpecProblem> {
        // Names imported from Playwright under their own name; only these satisfy the test and
        // expect requirement.
        val problems = mutableListOf<SpecProblem>()
        val fromPlaywright = HashSet<String>()
        // The first Playwright import's line, where a missing test or expect is reported.
        var playwrightStart: Int? = null

        // Static imports.
        for (statement in tree.root.descendants.filter { it.entry == "import_statement" }) {
            val source = statement.field("source") ?: continue
            val moduleName = tree.stringValue(source)
            if (moduleName == "@playwright/test") {
                // Keeps the first import's line when Playwright is imported more than once.
                playwrightStart = playwrightStart ?: statement.startRow
                for (specifier in statement.descendants.filter { it.entry == "import_specifier" }) {
                    val imported = specifier.field("name")?.let { tree.text(it) }
                    val local = specifier.field("alias")?.let { tree.text(it) }
                    // An aliased import does not count: import { test as t } leaves test missing,
                    // while import { test as test } counts. Default and namespace imports add
                    // nothing.
                    if (imported != null && (local == null || local == imported)) fromPlaywright += imported
                }
            } else if (!moduleName.startsWith("node:")) {
                // Any module without the node: prefix is reported, one problem per statement, so
                // import fs from 'fs' is refused while 'node:fs' passes.
                problems += isolatedImportProblem(statement.startRow, moduleName)
            }
        }

        // require() and dynamic import() count as imports too.
        for (call in calls) {
            // Calls without a function field are passed by.
            val callee = call.field("function") ?: continue
            // Dynamic import() is a call whose callee node is import; require is matched only as a
            // bare identifier.
            val isRequire = callee.entry == "import" || (callee.entry == "identifier" && tree.text(callee) == "require")
            // Only a plain string literal as first argument gives a module name; a variable or
            // template string leaves it null and the call unreported.
            val moduleName = call.argumentAt(0)
                ?.takeIf { it.entry == "string" }?.let { tree.stringValue(it) }
            if (isRequire && moduleName != null && moduleName != "@playwright/test" && !moduleName.startsWith("node:")) {
                problems += isolatedImportProblem(call.startRow, moduleName)
            }
        }

        // `test` and `expect` must both be imported by name from Playwright.
        val missing = listOf("test", "expect").filterNot { it in fromPlaywright }
        // With both missing, one problem names `test` and `expect` joined by "and".
        if (missing.isNotEmpty()) {
            val line = playwrightStart ?: 1
            problems += problem(
                "imports", line,
                "import ${missing.joinToString(" and ") { "`$it`" }} " +
                    "by name from '@playwright/test': import { test, expect } from '@playwright/test'.",
            )
        }
        return problems
    }

    private fun isolatedImportProblem(line: Int, moduleName: String): SpecProblem = problem(
        "imports", line,
        "'$moduleName' is imported, but a spec runs on its own. Import only from " +
            "'@playwright/test' and Node's built-ins (such as 'node:path'), and write what " +
            "else you need inside the spec.",
    )

    // -- one-test ---------------------------------------------------------------

    private fun findTestCall(
        tree: TreeParser.Tree,
        calls: List<TreeParser.Node>,
        problems: MutableList<SpecProblem>,
    ): TreeParser.Node? {
        // First the calls with .only, .skip, .fixme or .fail.
        for (call in calls) {
            // The callee spelled as a dotted chain, so test.only(...) gives "test.only" and
            // test.describe.skip(...) gives "test.describe.skip".
            val name = tree.calleeName(call)
            val parts = name.split('.')
            val modifier = parts.firstOrNull { it in TEST_MODIFIERS }
            // Any test-rooted chain with a modifier anywhere in it is refused, so
            // test.describe.only is caught as well as test.only.
            if (parts.first() != "test" || modifier == null) continue
            val consequence = when (modifier) {
                "only" -> "it would make the runner skip every other test"
                "fail" -> "it turns a failing check into a pass"
                else -> "a skipped test proves nothing"
            }
            problems += problem(
                "one-test", call.startRow,
                "`$name` is refused: $consequence. Write a plain " +
                    "test('title', async ({ page }) => { … }).",
            )
        }

        // Modified calls still count as tests here, so a lone test.only(...) is refused above yet
        // still taken as the single test. A test call without a function literal argument does not
        // count.
        val tests = calls.filter { tree.calleeName(it) in TEST_CALLS && it.lastFunctionArgument() != null }
        if (tests.isEmpty()) {
            problems += problem("one-test", 1, "there is no test. Write exactly one: test('what it proves', async ({ page }) => { … }).")
            return null
        }
        if (tests.size > 1) {
            // The first test is kept silent and each further one is reported; with three tests,
            // the second gets "test 2 of 3" and the third "test 3 of 3".
            for (extra in tests.drop(1)) {
                problems += problem(
                    "one-test", extra.startRow,
                    "this is test ${tests.indexOf(extra) + 1} of ${tests.size}; a spec holds exactly one " +
                        "test(…). Keep one test and make each part of it a test.step.",
                )
            }
            // More than one test counts as no single test, so no steps are read.
            return null
        }
        // The function literal, not the call, is returned; later rules read its body and check
        // that steps sit beneath it.
        return tests.single().lastFunctionArgument()
    }

    // -- steps ------------------------------------------------------------------

    private fun testBodySteps(
        tree: TreeParser.Tree,
        testCall: TreeParser.Node,
        problems: MutableList<SpecProblem>,
    ): List<TreeParser.Node> {
        // testCall is the function passed to test(...), so its body field is either a block or,
        // for a concise arrow, an expression.
        val body = testCall.field("body")
        if (body == null || body.entry != "statement_block") {
            problems += problem(
                "steps", testCall.startRow,
                "the test's body is not a block. Write it as " +
                    "async ({ page }) => { await test.step('title', async () => { … }) }.",
            )
            return emptyList()
        }

        // Top-level steps only, in source order; assertionProblems takes the last of them as the
        // test's final step.
        val steps = mutableListOf<TreeParser.Node>()
        // Comments are skipped, so a trailing comment does not hide the last step.
        for (statement in body.children().filterNot { it.isComment }) {
            // A statement counts as a step when it is an expression statement whose expression,
            // after removing one await, is a test.step call; a step written without await is
            // accepted too.
            val call = statement.takeIf { it.entry == "expression_statement" }
                ?.firstChild()?.let { tree.unwrapAwait(it) }?.takeIf { tree.isTestStep(it) }
            if (call != null) {
                steps += call
                continue
            }
            // Statements that are not steps are searched for the first action or check. A
            // statement with nothing to report, such as a const holding a locator, is passed by.
            val stray = findUnwrappedAction(tree, statement) ?: continue
            // At most one problem per statement, quoting only the first line of the offending
            // node.
            problems += problem(
                "steps", stray.startRow,
                "`${tree.firstLine(stray)}` runs outside a test.step. " +
                    "Put every action and check in a step named as the plan names it: " +
                    "await test.step('Open Clients', async () => { … }).",
            )
        }

        // Steps nested deeper, say inside an if block, leave the top-level list empty but still
        // suppress this problem.
        if (steps.isEmpty() && body.descendants.none { it.entry == "call_expression" && tree.isTestStep(it) }) {
            problems += problem(
                "steps", testCall.startRow,
                "the test has no test.step. Write one step per plan step: " +
                    "await test.step('Open Clients', async () => { … }).",
            )
        }
        return steps
    }

    // Finds an action or check that is not inside a step; steps and functions are
    // not searched.
    private fun findUnwrappedAction(tree: TreeParser.Tree, node: TreeParser.Node): TreeParser.Node? {
        // Function bodies are not searched, so an action inside a helper defined in the test body
        // is not reported here.
        if (node.entry in FUNCTION_NODES) return null
        if (node.entry == "call_expression") {
            // A nested step and everything inside it are left alone.
            if (tree.isTestStep(node)) return null
            // Page actions are matched by method name on any receiver, so both page.goto(...) and
            // row.click() are found.
            if (tree.isExpectCall(node) || tree.methodName(node) in PAGE_ACTIONS) return node
        }
        // Any await that is not of a step counts as an action, such as await helper(), which
        // catches calls whose names are in neither list.
        if (node.entry == "await_expression") {
            val inner = node.firstChild()?.let { tree.unwrapAwait(it) }
            if (inner == null || !tree.isTestStep(inner)) return node
        }
        // Children are searched depth first in order, so the earliest offending node in the
        // statement is returned.
        for (child in node.children()) {
            findUnwrappedAction(tree, child)?.let { return it }
        }
        return null
    }

    /** Every test.step needs its own written title and a function, and must sit inside the test. */
    private fun stepProblems(
        tree: TreeParser.Tree,
        calls: List<TreeParser.Node>,
        testCall: TreeParser.Node?,
    ): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        // Where each step title first appeared, so a duplicate can point back to it.
        val titleLines = HashMap<String, Int>()

        // Every test.step in the spec is checked, not just those at the top of the test body.
        for (step in calls.filter { tree.isTestStep(it) }) {
            // Only a string or template literal gives a title. The value is trimmed, so 'Save' and
            // ' Save ' are duplicates.
            val title = step.argumentAt(0)
                ?.takeIf { it.entry in STRING_NODES }
                ?.let { tree.stringValue(it) }
                ?.trim()
            // The first matching branch wins, so an empty or duplicate title is reported once, and
            // only a new, non-empty title is recorded.
            when {
                title == null -> problems += problem(
                    "steps", step.startRow,
                    "give the step a written title, as the plan names it: " +
                        "test.step('Add a client', async () => { … }).",
                )
                title.isEmpty() -> problems += problem(
                    "steps", step.startRow,
                    "the step's title is empty. Name it as the plan names the step: " +
                        "test.step('Add a client', async () => { … }).",
                )
                titleLines.containsKey(title) -> problems += problem(
                    "steps", step.startRow,
                    "the step title '$title' is also used on line ${titleLines.getValue(title)}. " +
                        "Give every step its own title.",
                )
                else -> titleLines[title] = step.startRow
            }

            // A missing second argument is reported too, since its null entry is not in
            // FUNCTION_NODES.
            if (step.argumentAt(1)?.entry !in FUNCTION_NODES) {
                problems += problem(
                    "steps", step.startRow,
                    "the step has no function to run. Write test.step('${title ?: ""}', async () => { … }).",
                )
            }

            // Only checked when there is a single test; the step must have the test's function
            // among its ancestors.
            if (testCall != null && step.ancestors().none { it == testCall }) {
                problems += problem(
                    "steps", step.startRow,
                    "this test.step is outside the test. Move it into the test's body.",
                )
            }
        }
        return problems
    }

    // -- no-sleep ---------------------------------------------------------------

    /** The receivers of a test's own setTimeout, which sets its time limit. */
    private val testTimeLimits = setOf("test", "testInfo", "test.info()")

    /** Fixed waits: waitForTimeout() and setTimeout(). */
    private fun timeoutProblems(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<SpecProblem> =
        calls.mapNotNull { call ->
            val name = tree.calleeName(call)
            // Each call gives at most one no-sleep problem. Because && binds tighter than ||, a
            // bare setTimeout always counts, while x.setTimeout counts unless x is in
            // testTimeLimits: page.setTimeout(...) is reported, test.info().setTimeout(...) is
            // not.
            when {
                // Matched by method name on any receiver, and as a bare call too.
                tree.methodName(call) == "waitForTimeout" -> problem(
                    "no-sleep", call.startRow,
                    "$name waits a fixed time and makes the test flaky; wait for what you need " +
                        "instead: await expect(locator).toBeVisible().",
                )
                // The test's own setTimeout (test.setTimeout(60_000)) sets its time limit and does not wait.
                name == "setTimeout" || name.endsWith(".setTimeout") && name.substringBeforeLast('.') !in testTimeLimits -> problem(
                    "no-sleep", call.startRow,
                    "setTimeout waits a fixed time and makes the test flaky; wait for what you " +
                        "need instead: await expect(locator).toBeVisible(), or " +
                        "await page.waitForURL('/path').",
                )
                else -> null
            }
        }

    // -- locators ---------------------------------------------------------------

    private fun locatorProblems(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<SpecProblem> {
        val problems = mutableListOf<SpecProblem>()
        // String arguments already reported as selectors; the XPath scan below skips them so one
        // string is not reported twice.
        val reportedStrings = HashSet<TreeParser.Node>()
        val whatToUseInstead = "Find it by what a person sees: getByRole('button', { name: 'Save' }), " +
            "getByLabel, getByText, getByPlaceholder, or getByTestId."

        for (call in calls) {
            val callee = call.field("function") ?: continue
            // Only member calls are looked at, so a bare $('a') call is passed by.
            if (callee.entry != "member_expression") continue
            val methodName = callee.field("property")?.let { tree.text(it) } ?: continue
            // The receiver, used to tell page.click('#x') from locator.click().
            val onObject = callee.field("object")
            val firstArgument = call.argumentAt(0)

            // At most one locator problem per call; the first matching branch wins.
            when {
                // $, $$, $eval and $$eval are refused on any receiver.
                methodName in SELECTOR_QUERIES ->
                    problems += problem(
                        "locators", call.startRow,
                        "${tree.calleeName(call)} finds elements by a CSS selector. $whatToUseInstead",
                    )

                // locator with a string literal is refused on any receiver; a locator built from a
                // variable is passed by.
                methodName == "locator" && firstArgument != null && firstArgument.entry in STRING_NODES -> {
                    reportedStrings += firstArgument
                    problems += problem(
                        "locators", call.startRow,
                        "locator(${tree.text(firstArgument)}) finds the element by a CSS or XPath " +
                            "selector. $whatToUseInstead",
                    )
                }

                // waitForSelector is refused whatever its argument.
                methodName == "waitForSelector" ->
                    problems += problem(
                        "locators", call.startRow,
                        "waitForSelector waits on a CSS selector. Wait on a locator instead: " +
                            "await expect(page.getByRole('dialog', { name: 'New client' })).toBeVisible().",
                    )

                // Only a bare page or frame identifier counts as receiver here, so
                // page.click('#save') is reported and page.getByRole('button').click() is not.
                methodName in PAGE_TARGETED_ACTIONS
                    && onObject?.entry == "identifier"
                    && tree.text(onObject) in PAGE_ROOTS
                    && firstArgument != null && firstArgument.entry in STRING_NODES -> {
                    reportedStrings += firstArgument
                    problems += problem(
                        "locators", call.startRow,
                        "${tree.calleeName(call)}(${tree.text(firstArgument)}, …) acts on a selector " +
                            "string. Act on a locator instead: " +
                            "await page.getByRole('button', { name: 'Save' })." + methodName + "().",
                    )
                }

                // Any member call named nth, first or last is reported, whatever it is called on.
                methodName in POSITIONAL_PICKERS ->
                    problems += problem(
                        "locators", call.startRow,
                        ".$methodName() picks one of several matches and hides that the locator is " +
                            "ambiguous. Make the locator match exactly one element: add { name } or " +
                            "{ exact: true }, narrow it with .filter({ hasText }), or start from the " +
                            "row or region that holds it.",
                    )
            }
        }

        // XPath strings anywhere in the spec, except those already reported above.
        val xpathStrings = tree.root.descendants.filter { node ->
            node.entry in STRING_NODES &&
                node !in reportedStrings &&
                tree.stringValue(node).trimStart().startsWith("xpath=")
        }
        // The scan covers every string in the spec, so an XPath string kept in a variable is still
        // found; the prefix is checked after leading whitespace.
        for (node in xpathStrings) {
            problems += problem(
                "locators", node.startRow,
                "${tree.text(node)} is an XPath selector. $whatToUseInstead",
            )
        }

        return problems
    }

    // -- no-evaluate-actions ----------------------------------------------------

    /**
     * evaluate() and its kin may read the page, but not click, set a value or dispatch
     * an event in it. A string argument is parsed as script and checked the same way.
     */
    private fun evaluateProblems(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<SpecProblem> =
        calls.mapNotNull { call ->
            if (tree.methodName(call) !in EVALUATE_METHODS) return@mapNotNull null

            // Every child of the arguments node is tested; children that are neither function nor
            // string literals count as not mutating.
            val arguments = call.field("arguments")?.children().orEmpty()
            val mutatesState = arguments.any { argument ->
                when (argument.entry) {
                    in FUNCTION_NODES -> mutatesState(tree, argument)
                    in STRING_NODES -> {
                        // The string is parsed as TypeScript on its own, so
                        // page.evaluate("document.querySelector('b').click()") is caught the same
                        // way as a function argument.
                        val inner = parse(tree.stringValue(argument))
                        mutatesState(inner, inner.root)
                    }
                    else -> false
                }
            }
            if (!mutatesState) return@mapNotNull null

            // $eval and $$eval are also in SELECTOR_QUERIES, so such a call can get a locators
            // problem on the same line as well.
            problem(
                "no-evaluate-actions", call.startRow,
                "${tree.calleeName(call)} clicks, sets a value or dispatches an event inside the " +
                    "page, which skips Playwright's checks that the element is visible, enabled " +
                    "and ready. Do it with a locator: " +
                    "await page.getByRole('button', { name: 'Save' }).click(), or " +
                    "await page.getByLabel('Name').fill(value).",
            )
        }

    /**
     * True when anything below the node calls a method named in EVENT_DISPATCH_METHODS, constructs
     * something whose name ends in Event, such as new MouseEvent('click'), or assigns or
     * compound-assigns a listed property of a member, such as el.value = 'x' or el.textContent +=
     * 'y'. A plain name assignment like value = 1 does not count.
     */
    private fun mutatesState(tree: TreeParser.Tree, node: TreeParser.Node): Boolean =
        node.descendants.any { descendant ->
            when (descendant.entry) {
                "call_expression" -> tree.methodName(descendant) in EVENT_DISPATCH_METHODS
                "new_expression" -> descendant.field("constructor")?.let { tree.text(it) }?.endsWith("Event") == true
                "assignment_expression", "augmented_assignment_expression" ->
                    descendant.field("left")
                        ?.takeIf { it.entry == "member_expression" }
                        ?.field("property")
                        ?.let { tree.text(it) } in FORM_PROPERTIES
                else -> false
            }
        }

    // -- absolute-url -----------------------------------------------------------

    private fun gotoProblems(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<SpecProblem> =
        calls.mapNotNull { call ->
            if (tree.methodName(call) != "goto") return@mapNotNull null
            // Only a string or template literal target is checked; a variable passes.
            val target = call.argumentAt(0)?.takeIf { it.entry in STRING_NODES } ?: return@mapNotNull null
            val address = tree.stringValue(target)
            if (!address.startsWith("http://", ignoreCase = true) &&
                !address.startsWith("https://", ignoreCase = true)
            ) return@mapNotNull null

            val withoutScheme = address.substringAfter("://")
            val slash = withoutScheme.indexOf('/')
            val path = if (slash < 0) "/" else withoutScheme.substring(slash)
            problem(
                "absolute-url", call.startRow,
                "${tree.calleeName(call)}('$address') names the server, but the runner gives the " +
                    "base URL. Go to the path: ${tree.calleeName(call)}('$path').",
            )
        }

    // -- expect-changed ---------------------------------------------------------

    /**
     * Checks added, changed or removed since [previous], the spec that last ran. A check
     * is the statement around an expect(…) call, compared by its text.
     */
    private fun changedCheckProblems(
        tree: TreeParser.Tree,
        calls: List<TreeParser.Node>,
        previous: String,
    ): List<SpecProblem> {
        // The previous spec goes through the same parser; one that does not parse gives no
        // expect-changed problems.
        val before = parse(previous)
        if (before.hasError) return emptyList()

        // A mutable copy, so each matched check is removed and the leftovers are the removed
        // checks.
        val previousChecks = checkTitles(before, callsIn(before.root)).toMutableList()
        val added = mutableListOf<Pair<String, Int>>()

        // Texts are normalised, so await expect(x) .toBe( 1 ); equals await expect(x).toBe(1), and
        // a statement holding several expect calls counts once.
        for (check in checkTitles(tree, calls)) {
            // Matching uses up the first equal entry, so duplicates are counted: two identical
            // checks before and one now leave one removed.
            val at = previousChecks.indexOfFirst { it.first == check.first }
            if (at >= 0) previousChecks.removeAt(at) else added += check
        }

        // Additions and removals are paired in order and reported as changed checks.
        val removed = previousChecks.toList()
        // The shared ending of every expect-changed message.
        val rm = "A fix may change how a step finds its element or waits, never what a check expects. " +
            "Put it back as it was, or ask the developer to agree to the change."
        val problems = mutableListOf<SpecProblem>()

        // zip pairs the nth added with the nth removed check and stops at the shorter list: before
        // [A, B], now [A, C, D] gives "B became C", and D is then reported as new below.
        for ((check, was) in added.zip(removed)) {
            problems += problem(
                "expect-changed", check.second,
                "the check `${was.first}` became `${check.first}`. $rm",
            )
        }
        // Additions beyond the number of removals are new checks.
        for ((title, line) in added.drop(removed.size)) {
            problems += problem("expect-changed", line, "the check `$title` is new. $rm")
        }

        // A removed check is reported at the step of the same title in the new spec.
        if (removed.size > added.size) {
            // A removed check's line belongs to the previous spec, so it is mapped through step
            // titles to a line in the new one.
            val oldSteps = stepTitles(previous)
            val newSteps = stepTitles(String(tree.source, Charsets.UTF_8))
            for ((title, line) in removed.drop(added.size)) {
                // The innermost step of the old spec whose line range holds the removed check,
                // taken as the one that starts latest.
                val step = oldSteps.filter { line in it.startLine..it.endLine }.maxByOrNull { it.startLine }
                val inSame = newSteps.firstOrNull { it.title == step?.title }
                problems += problem(
                    "expect-changed", inSame?.startLine ?: 1,
                    "the check `$title` (line $line of the spec that ran) is gone. $rm",
                )
            }
        }
        return problems
    }

    /** Each statement holding an expect(…) call, as its normalised text and its line. */
    private fun checkTitles(tree: TreeParser.Tree, calls: List<TreeParser.Node>): List<Pair<String, Int>> =
        calls.filter { tree.isExpectCall(it) }
            .map { enclosingStatement(it) }
            .distinct()
            .map { statement -> normalize(tree.text(statement)) to statement.startRow }

    /**
     * Whitespace becomes one space where it separates two identifier characters and
     * disappears elsewhere; a trailing semicolon is dropped.
     */
    private fun normalize(text: String): String =
        whitespace.replace(text) { match ->
            if (isIdentifierChar(text.getOrNull(match.range.first - 1)) &&
                isIdentifierChar(text.getOrNull(match.range.last + 1))
            ) " " else ""
        }.removeSuffix(";")

    /**
     * Walks up from an expect call to the node whose text counts as the check.
     */
    private fun enclosingStatement(start: TreeParser.Node): TreeParser.Node {
        var node = start
        while (true) {
            // A node with no parent is returned as it is.
            val up = node.parent ?: return node
            // The nearest statement or declaration; at a function or block, the node just below it.
            if (up.entry.endsWith("statement") || up.entry.endsWith("declaration")) return up
            // In a concise arrow such as () => expect(x).toBe(1), the check is the body expression
            // itself.
            if (up.entry in FUNCTION_NODES || up.entry == "statement_block") return node
            node = up
        }
    }

    // -- expect -----------------------------------------------------------------

    private fun assertionProblems(
        tree: TreeParser.Tree,
        calls: List<TreeParser.Node>,
        testCall: TreeParser.Node?,
        steps: List<TreeParser.Node>?,
    ): List<SpecProblem> {
        // An expect anywhere in the spec satisfies this, even outside the test; when none exists,
        // only this problem is returned.
        if (calls.none { tree.isExpectCall(it) }) {
            return listOf(
                problem(
                    "expect", testCall?.startRow ?: 1,
                    "the test checks nothing. End it with a step that checks the outcome: " +
                        "await expect(page.getByRole('row', { name })).toBeVisible().",
                ),
            )
        }

        // Without a single test or without top-level steps, the last-step check is skipped.
        val last = steps?.lastOrNull() ?: return emptyList()
        // An expect anywhere inside the last step, nested or not, is enough.
        if (last.descendants.any { it.entry == "call_expression" && tree.isExpectCall(it) }) return emptyList()

        val title = last.argumentAt(0)?.let { tree.stepTitle(it) } ?: ""
        return listOf(
            problem(
                "expect", last.startRow,
                "the last step '$title' checks nothing. End the test with a step that checks " +
                    "the outcome with expect, such as await expect(page.getByRole('row', { name })).toBeVisible().",
            ),
        )
    }

    // -- node helpers -------------------------------------------------------------

    /** The call's argument at [index], not counting comments. */
    private fun TreeParser.Node.argumentAt(index: Int): TreeParser.Node? =
        field("arguments")?.children()?.filterNot { it.isComment }?.elementAtOrNull(index)

    /** The last function literal passed in: the body of a test. */
    private fun TreeParser.Node.lastFunctionArgument(): TreeParser.Node? =
        childByFieldName("arguments")?.children()?.lastOrNull { it.type in FUNCTION_NODES }

    /**
     * A member chain spelled out, so it can be matched against the lists below.
     * Unknown shapes come back as "?" and match nothing.
     */
    private fun TreeParser.Tree.calleeName(call: TreeParser.Node): String =
        call.field("function")?.let { chainText(it) } ?: "?"

    /**
     * page.getByRole('x').click gives "page.getByRole().click": calls become "()", awaits,
     * non-null assertions and parentheses are seen through, and any other shape, such as a
     * subscript, becomes "?".
     */
    private fun TreeParser.Tree.chainText(node: TreeParser.Node): String = when (node.entry) {
        "identifier", "property_identifier", "this" -> text(node)
        "member_expression" -> "${node.field("object")?.let { chainText(it) } ?: "?"}." +
            (node.field("property")?.let { text(it) } ?: "?")
        "call_expression" -> calleeName(node) + "()"
        "await_expression", "non_null_expression", "parenthesized_expression" ->
            node.firstChild()?.let { chainText(it) } ?: "?"
        else -> "?"
    }

    /**
     * The callee's last name: "goto" for page.goto(...), "expect" for expect(x), and null for
     * other shapes, such as a subscript call.
     */
    private fun TreeParser.Tree.methodName(call: TreeParser.Node): String? {
        val callee = call.field("function") ?: return null
        return when (callee.entry) {
            "member_expression" -> callee.field("property")?.let { text(it) }
            "identifier" -> text(callee)
            else -> null
        }
    }

    /**
     * Matched by the exact chain, so a step called under another name, such as step(...), is not
     * recognised.
     */
    private fun TreeParser.Tree.isTestStep(node: TreeParser.Node): Boolean =
        node.entry == "call_expression" && calleeName(node) == "test.step"

    /**
     * Matches the expect(...) call itself, not the matcher on it: in expect(x).toBe(1) the inner
     * call counts and the outer one, named "expect().toBe", does not.
     */
    private fun TreeParser.Tree.isExpectCall(node: TreeParser.Node): Boolean =
        node.entry == "call_expression" &&
            calleeName(node).let { it == "expect" || it == "expect.soft" || it == "expect.poll" }

    /** The awaited expression, or the node itself when it is not an await. */
    private fun TreeParser.Tree.unwrapAwait(node: TreeParser.Node): TreeParser.Node =
        if (node.entry == "await_expression") node.firstChild() ?: node else node

    /** A string literal's text without its quotes. */
    private fun TreeParser.Tree.stringValue(node: TreeParser.Node): String = text(node).let { literal ->
        if (literal.length < 2) literal else literal.substring(1, literal.length - 1)
    }

    /** A step's title: a string's value, or any other argument's text. */
    private fun TreeParser.Tree.stepTitle(node: TreeParser.Node): String =
        if (node.entry in STRING_NODES) stringValue(node) else text(node)

    /**
     * For a multi-line node, only its first line is quoted, trimmed.
     */
    private fun TreeParser.Tree.firstLine(node: TreeParser.Node): String =
        text(node).lineSequence().first().trim()

    /**
     * $ and _ count along with letters and digits; a null from reading past either end of the text
     * counts as a separator, so normalize drops leading and trailing whitespace.
     */
    private fun isIdentifierChar(char: Char?): Boolean =
        char != null && (char.isLetterOrDigit() || char == '_' || char == '$')

    /**
     * Node kinds treated as functions: a step's body, the stop points of findUnwrappedAction and
     * enclosingStatement, and the arguments evaluateProblems searches.
     */
    private val FUNCTION_NODES = setOf(
        "arrow_function", "function_expression", "function", "generator_function",
        "function_declaration", "method_definition",
    )

    /**
     * Template strings count as strings wherever these are used, with their backticks stripped by
     * stringValue.
     */
    private val STRING_NODES = setOf("string", "template_string")

    /**
     * Exact callee chains accepted as the test call.
     */
    private val TEST_CALLS = setOf("test", "test.only", "test.skip", "test.fixme", "test.fail")
    /**
     * Chain parts that make findTestCall refuse a test call.
     */
    private val TEST_MODIFIERS = setOf("only", "skip", "fixme", "fail")

    /** page.<name>(…) and locator.<name>(…) that act on the page or an element. */
    private val PAGE_ACTIONS = setOf(
        "goto", "reload", "goBack", "goForward",
        "click", "dblclick", "fill", "type", "press", "pressSequentially",
        "check", "uncheck", "setChecked", "hover", "tap", "focus", "blur",
        "clear", "selectOption", "setInputFiles", "dragTo", "dragAndDrop",
        "dispatchEvent", "evaluate",
        "waitForURL", "waitForLoadState", "waitForResponse", "waitForRequest",
        "scrollIntoViewIfNeeded",
    )

    /** page/frame methods that take a selector as their first argument. */
    private val PAGE_TARGETED_ACTIONS = setOf(
        "click", "dblclick", "fill", "type", "press", "check", "uncheck", "setChecked",
        "hover", "tap", "focus", "selectOption", "setInputFiles",
        "textContent", "innerText", "innerHTML", "inputValue", "getAttribute",
        "isVisible", "isHidden", "isChecked", "isEnabled", "isDisabled", "isEditable",
        "dispatchEvent", "dragAndDrop",
    )

    /**
     * Receivers for which a selector string as first argument is refused.
     */
    private val PAGE_ROOTS = setOf("page", "frame")

    /**
     * The Kotlin escapes make these the names $, $$, $eval and $$eval.
     */
    private val SELECTOR_QUERIES = setOf("\$", "\$\$", "\$eval", "\$\$eval")

    /** Calls that run script inside the page. */
    private val EVALUATE_METHODS =
        setOf("evaluate", "evaluateHandle", "evaluateAll", "\$eval", "\$\$eval")

    private val POSITIONAL_PICKERS = setOf("nth", "first", "last")

    /**
     * Method names that count as acting on the page inside evaluated script, on any receiver.
     */
    private val EVENT_DISPATCH_METHODS = setOf(
        "click", "dblclick", "dispatchEvent", "submit", "requestSubmit",
        "focus", "blur", "select",
    )

    /**
     * Member properties whose assignment inside evaluated script counts as changing the page.
     */
    private val FORM_PROPERTIES = setOf(
        "value", "checked", "selected", "selectedIndex", "innerHTML", "innerText", "textContent",
    )

    /**
     * Any run of whitespace, replaced one run at a time by normalize.
     */
    private val whitespace = Regex("\\s+")
}
