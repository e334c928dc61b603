package app.explore

import com.altatix.automator.scan.CoverageChanged
import com.altatix.automator.scan.EndpointCoverage
import com.altatix.automator.scan.Persona
import com.altatix.automator.scan.RouteCoverage
import com.altatix.automator.scan.ScanCoverage
import com.altatix.automator.scan.ScanFinding
import com.altatix.automator.scan.SessionNote
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.testpilot.agent.webexplore.AnsweredQuestion
import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import com.altatix.testpilot.usecase.UseCaseKey
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks one run's [ScanCoverage]. Routes and endpoints come from the code's
 * pages and API endpoints at construction and start not reached; use cases,
 * personas, findings, sessions and purposes are added as the run goes. Also
 * keeps the questions asked to the engineer and the recorded time ranges.
 */
class CoverageTracker(
    private val pages: List<AppPage>,
    private val endpoints: List<ApiEndpoint>,
) {
    /**
     * Every route and endpoint starts with reached = false.
     */
    private val coverageState = MutableStateFlow(
        ScanCoverage(
            // a path listed by several pages is kept once
            routes = pages.map { it.path }.distinct().map { path ->
                val page = pages.first { it.path == path }
                // File and line come from the first page that lists this path.
                RouteCoverage(route = page.path, file = page.file, line = page.line, reached = false)
            },
            // an endpoint listed more than once is kept once
            endpoints = endpoints.distinctBy { "${it.method.uppercase()} ${it.path}" }.map { endpoint ->
                EndpointCoverage(
                    method = endpoint.method.uppercase(),
                    path = endpoint.path,
                    file = endpoint.file,
                    line = endpoint.line,
                    reached = false,
                )
            },
        ),
    )

    /**
     * Question and answer pairs in asking order. A null answer is shown as not answered yet.
     */
    private val answeredQuestions = MutableStateFlow<List<Pair<String, String?>>>(emptyList())

    /**
     * Keyed by step name. A later call with the same name replaces the range.
     */
    private val timeRanges = MutableStateFlow<Map<String, LongRange>>(emptyMap())

    fun getCoverage(): ScanCoverage = coverageState.value

    /** The coverage as it stands: [getCoverage], as the scan's producer reads it. */
    fun snapshot(): ScanCoverage = getCoverage()

    /** Sends the coverage to [scope] each time it changes, until the sender is cancelled. */
    suspend fun publishTo(scope: SendChannel<ScanEvent>) {
        coverageState.collect { scope.send(CoverageChanged(it)) }
    }

    /**
     * StateFlow skips values equal to the current one, so an update that returns the coverage
     * unchanged, such as a duplicate finding, emits nothing.
     */
    fun coverageFlow(): StateFlow<ScanCoverage> = coverageState

    /**
     * Query and fragment are dropped before matching a page. A URL that matches no page is
     * ignored.
     */
    fun markRouteReached(url: String) {
        val page = RouteMatcher.findPage(
            UrlPathNormalizer.stripFragment(url).substringBefore('?'),
            pages,
        ) ?: return
        coverageState.update { coverage ->
            coverage.copy(
                routes = coverage.routes.map {
                    // Only an unreached entry is updated, so screen keeps the first URL that reached
                    // the route, with its query and without its fragment.
                    if (it.route == page.path && !it.reached) {
                        it.copy(
                            reached = true,
                            screen = UrlPathNormalizer.stripFragment(url),
                            why = null,
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * Unlike routes, a later call overwrites status even when the endpoint was already reached.
     */
    fun markEndpointReached(method: String, path: String, status: Int, by: String) {
        val matchedEndpoint = findEndpoint(method, path) ?: return
        coverageState.update { coverage ->
            coverage.copy(
                endpoints = coverage.endpoints.map {
                    // Stored methods are uppercase, so the matched endpoint's method is uppercased
                    // before comparing.
                    if (it.method == matchedEndpoint.method.uppercase() && it.path == matchedEndpoint.path) {
                        it.copy(
                            reached = true,
                            status = status,
                            // a "page" sighting is not overwritten
                            by = if (it.by == "page") it.by else by,
                            why = null,
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * Sets what an endpoint answers, in a few words. Returns false when no endpoint matches.
     */
    fun attachNote(method: String, path: String, note: String): Boolean {
        val matchedEndpoint = findEndpoint(method, path) ?: return false
        coverageState.update { coverage ->
            coverage.copy(
                endpoints = coverage.endpoints.map {
                    if (it.method == matchedEndpoint.method.uppercase() && it.path == matchedEndpoint.path) it.copy(note = note) else it
                },
            )
        }
        return true
    }

    /**
     * Sets only the blocked text. Reached and why are left as they are.
     */
    fun markEndpointBlocked(method: String, path: String, blocked: String) {
        val matchedEndpoint = findEndpoint(method, path) ?: return
        coverageState.update { coverage ->
            coverage.copy(
                endpoints = coverage.endpoints.map {
                    if (it.method == matchedEndpoint.method.uppercase() && it.path == matchedEndpoint.path) {
                        it.copy(blocked = blocked)
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * Matches the method ignoring case, then reuses RouteMatcher by wrapping each endpoint as a
     * page. The query is dropped but a fragment is not. Returns null when nothing matches.
     */
    fun findEndpoint(method: String, path: String): ApiEndpoint? {
        val matchingMethodEndpoints = endpoints.filter { it.method.equals(method, ignoreCase = true) }
        val endpointPages = matchingMethodEndpoints.map { endpoint ->
            AppPage(endpoint.path, endpoint.file, endpoint.line, endpoint.framework) to endpoint
        }
        // an ellipsis in the path is read as "x" before matching
        val normalizedPath = path.substringBefore('?').replace("…", "x")
        val page = RouteMatcher.findPage(normalizedPath, endpointPages.map { it.first })
        // Returns the endpoint paired with the matched page.
        return if (page != null) endpointPages.first { it.first == page }.second else null
    }

    /**
     * Records a use case and returns its id. A case with the same normalized
     * title, a matching start and a matching persona is not added again; its id
     * is returned instead. A new case gets the next free "UC" id.
     */
    fun recordUseCase(useCase: UseCaseCoverage): String {
        // MutableStateFlow.update may run its lambda more than once. Both branches assign
        // recordedId, so it reflects the attempt that was applied.
        var recordedId = ""
        coverageState.update { coverage ->
            val existing = coverage.useCases.firstOrNull {
                // A null start or a blank persona on either side counts as a match, so a case
                // without a persona folds into one that has a persona.
                normalizeText(it.title) == normalizeText(useCase.title) &&
                    startsMatch(it.start, useCase.start) &&
                    personasMatch(it.persona, useCase.persona)
            }
            if (existing != null) {
                recordedId = existing.id
                coverage
            } else {
                // Ids not of the form UC followed by a number are skipped. For example, UC1, UC4
                // and "X" give UC5. An id freed by a merge is handed out again if it was the
                // highest.
                val nextId = (coverage.useCases.mapNotNull { it.id.removePrefix("UC").toIntOrNull() }.maxOrNull() ?: 0) + 1
                recordedId = "UC$nextId"
                coverage.copy(useCases = coverage.useCases + useCase.copy(id = recordedId))
            }
        }
        return recordedId
    }

    /**
     * Folds duplicate use cases into one. Cases with changes or controls in
     * their signature are grouped by the signature's key; the others by their
     * normalized title and persona. In each group the surviving id is one in
     * [preferredIds] if the group has it, then a person-found case, then the
     * most complete case, whose fields the merged case takes along with the
     * group's former keys, screens, traces and requests.
     * Returns how many cases were dropped.
     */
    fun mergeDuplicateUseCases(preferredIds: Set<String>): Int {
        var merged = 0
        coverageState.update { coverage ->
            val sigById = coverage.useCases.associate { it.id to UseCaseKey.buildSignature(it, pages) }
            // cases with changes or controls are grouped by their signature key
            val controlledCases = coverage.useCases.filter { case ->
                val sig = sigById.getValue(case.id)
                sig.changes.isNotEmpty() || sig.controls.isNotEmpty()
            }
            val unmatchedControlled = coverage.useCases.filter { it !in controlledCases }
            val byKey = controlledCases.groupBy { UseCaseKey.hashSignature(sigById.getValue(it.id)) }
            // Merge groups: (1) controlled cases with the same signature key,
            // (2) the other cases with the same title and persona.
            val titleGroups = unmatchedControlled.groupBy {
                normalizeText(it.title) to normalizeText(it.persona.orEmpty())
            }
            // A group of one is left alone. The two kinds of group do not overlap, so a case sits
            // in at most one group.
            val mergeGroups = (byKey.values.filter { it.size > 1 } + titleGroups.values.filter { it.size > 1 })
            if (mergeGroups.isEmpty()) return@update coverage
            val drop = mutableSetOf<String>()
            val rewritten = mutableMapOf<String, UseCaseCoverage>()
            // Compared in this order, larger is better: state (walked 5, reached-to-commit 4,
            // blocked 3, not-in-ui 2, not-tried 1, any other -1), then confirmed, then replayed,
            // then step count.
            val rank: List<(UseCaseCoverage) -> Comparable<*>?> = listOf(
                { usecase: UseCaseCoverage -> stateRank(usecase) },
                { usecase: UseCaseCoverage -> isConfirmed(usecase) },
                { usecase: UseCaseCoverage -> isReplayed(usecase) },
                { usecase: UseCaseCoverage -> stepCount(usecase) },
            )
            for (group in mergeGroups) {
                // On a tie, maxWith keeps the earlier case in the list.
                val keeper = group.maxWith(compareBy(*rank.toTypedArray()))
                val preferredKeep = group.firstOrNull { it.foundBy == "person" }
                val preferred = group.firstOrNull { it.id in preferredIds }
                // The survivor gives the id, title and finder. The keeper gives every other field
                // not overwritten below.
                val survivor = preferred ?: preferredKeep ?: keeper
                // Identity, not equality, so exactly the other members are dropped even if one
                // equals the survivor.
                drop += group.filter { it !== survivor }.map { it.id }
                // The trace keeps the keeper's steps first, then adds new ones from the other
                // cases in group order.
                rewritten[survivor.id] = keeper.copy(
                    id = survivor.id,
                    title = survivor.title,
                    foundBy = survivor.foundBy,
                    asked = survivor.asked ?: preferredKeep?.asked ?: keeper.asked,
                    formerKeys = group.flatMap { it.formerKeys }.distinct(),
                    // screens are accumulated across the cases this merge folds together
                    screens = group.flatMap { it.screens }.distinct(),
                    trace = (keeper.trace + group.flatMap { it.trace }).distinct(),
                    requests = group.flatMap { it.requests }.distinct(),
                )
            }
            // Dropped ids are not counted twice, since the groups do not overlap.
            merged = drop.size
            coverage.copy(
                useCases = coverage.useCases
                    .filter { it.id !in drop }
                    .map { rewritten[it.id] ?: it },
            )
        }
        return merged
    }

    /**
     * Adds a use case the person named, or rewrites the one with the same id.
     * The rewritten case keeps its id, finder, condition and commits, takes the
     * new title, persona, start and question where given, keeps only the
     * evidence lines of its trace and adds its current key to its former keys;
     * everything else starts over.
     */
    fun upsertUseCase(useCase: UseCaseCoverage) {
        coverageState.update { coverage ->
            val existing = coverage.useCases.firstOrNull { it.id == useCase.id }
            if (existing == null) {
                // A new case keeps the id it was given. No UC id is assigned here.
                coverage.copy(useCases = coverage.useCases + useCase.copy(foundBy = "person"))
            } else {
                coverage.copy(
                    useCases = coverage.useCases.map {
                        if (it.id != useCase.id) {
                            it
                        } else {
                            // Fields not passed here take the constructor defaults. The former key
                            // is computed from the existing case before the rewrite, so the old
                            // key stays recorded.
                            UseCaseCoverage(
                                id = existing.id,
                                title = useCase.title,
                                foundBy = existing.foundBy,
                                persona = useCase.persona ?: existing.persona,
                                start = useCase.start ?: existing.start,
                                condition = existing.condition,
                                commits = existing.commits,
                                asked = useCase.asked ?: existing.asked,
                                trace = existing.trace.filter { step -> step.startsWith("evidence ") },
                                formerKeys = (existing.formerKeys + UseCaseKey.computeKey(existing, pages)).distinct(),
                            )
                        }
                    },
                )
            }
        }
    }

    // Removes each listed case's current key from its former keys.
    fun dropFormerKeys(ids: Collection<String>) {
        coverageState.update { coverage ->
            coverage.copy(
                useCases = coverage.useCases.map {
                    if (it.id !in ids) {
                        it
                    } else {
                        // The key is computed from the case as it is now, so keys from earlier
                        // rewrites stay.
                        val current = UseCaseKey.computeKey(it, pages)
                        it.copy(formerKeys = it.formerKeys.filter { key -> key != current })
                    }
                },
            )
        }
    }

    /**
     * The id is trimmed and compared ignoring case, so " uc3" finds "UC3".
     */
    fun findUseCase(id: String): UseCaseCoverage? =
        coverageState.value.useCases.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }

    // The scan's producer's names for these.
    fun useCase(id: String): UseCaseCoverage? = findUseCase(id)
    fun putUseCase(useCase: UseCaseCoverage) = upsertUseCase(useCase)
    fun restore(previous: ScanCoverage, questions: List<AnsweredQuestion>) = restoreFrom(previous, questions)
    fun finish(stopReason: String?, budgetExhausted: Boolean): ScanCoverage = finalizeCoverage(stopReason, budgetExhausted)

    /** [updateUseCase], as the scan's producer calls it. */
    fun update(id: String, transform: (UseCaseCoverage) -> UseCaseCoverage): Boolean = updateUseCase(id, transform)

    /**
     * Keeps the use cases the person asked for ([ids]) under their own ids: a duplicate found in
     * the scan folds into them, and they keep no former key of their own.
     */
    fun pinCharters(ids: Set<String>) {
        mergeDuplicateUseCases(ids)
        dropFormerKeys(ids)
    }

    /** The use cases the person asked for ([ids]) rank first, in the order asked. */
    fun rankCharters(ids: List<String>) {
        ids.forEach { id -> updateUseCase(id) { it.copy(rank = 1) } }
    }

    /** Transforms one use case in place. Returns whether the id matched a case. */
    fun updateUseCase(id: String, transform: (UseCaseCoverage) -> UseCaseCoverage): Boolean {
        // transform may run more than once if update retries. It runs on every case whose id
        // matches ignoring case.
        var matched = false
        coverageState.update { coverage ->
            coverage.copy(
                useCases = coverage.useCases.map {
                    if (it.id.equals(id.trim(), ignoreCase = true)) {
                        matched = true
                        transform(it)
                    } else {
                        it
                    }
                },
            )
        }
        return matched
    }

    /** Adds a persona, replacing one of the same name. */
    fun addPersona(persona: Persona) {
        coverageState.update { coverage ->
            val others = coverage.personas.filterNot { normalizeText(it.name) == normalizeText(persona.name) }
            coverage.copy(personas = others + persona)
        }
    }

    /** Adds a finding unless an equal one is already recorded. */
    fun addFinding(finding: ScanFinding) {
        coverageState.update { coverage ->
            if (finding in coverage.findings) {
                coverage
            } else {
                coverage.copy(findings = coverage.findings + finding)
            }
        }
    }

    /** Appends a session note. */
    fun addSession(session: SessionNote) {
        coverageState.update { coverage -> coverage.copy(sessions = coverage.sessions + session) }
    }

    fun addPurpose(screenId: String, purpose: String) {
        coverageState.update { coverage ->
            coverage.copy(purposes = coverage.purposes + (screenId to purpose))
        }
    }

    fun addQuestion(question: String, answer: String?) {
        answeredQuestions.update { list -> list + (question to answer) }
    }

    /** Records the range from [fromMillis] to [untilMillis] under [walkId]. */
    fun setTimeRange(walkId: String, fromMillis: Long, untilMillis: Long) {
        // An untilMillis below fromMillis gives an empty range.
        timeRanges.update { map -> map + (walkId to (fromMillis..untilMillis)) }
    }

    /** Returns the [LongRange] passed to the most recent [setTimeRange] for [stepName], or null. */
    fun getTimeRange(stepName: String): LongRange? = timeRanges.value[stepName]

    fun getAnsweredQuestions(): List<AnsweredQuestion> =
        answeredQuestions.value.map { (question, answer) -> AnsweredQuestion(question, answer) }

    // Applies a loaded run's routes and endpoints over this tracker's own, matched
    // by route and by method and path, and takes its answered questions. Entries
    // the loaded run lacks stay as they are.
    fun restoreFrom(previous: ScanCoverage, questions: List<AnsweredQuestion>) {
        // A loaded entry replaces the whole entry, file and line included. Loaded entries with no
        // match here are dropped.
        val reachedByRoute = previous.routes.associateBy { it.route }
        val reachedByEndpoint = previous.endpoints.associateBy { "${it.method} ${it.path}" }
        // Use cases, personas, findings and sessions of the loaded run are not taken.
        coverageState.update { coverage ->
            coverage.copy(
                routes = coverage.routes.map { reachedByRoute[it.route] ?: it },
                endpoints = coverage.endpoints.map { reachedByEndpoint["${it.method} ${it.path}"] ?: it },
            )
        }
        // Replaces the questions asked so far rather than appending to them.
        answeredQuestions.value = questions.map { it.question to it.answer }
    }

    /**
     * Builds a text summary: the use cases, open ones first (see [UseCaseOrder])
     * and capped at [useCaseLimit], the personas, the routes not reached yet
     * capped at [unreachedRouteLimit], the count of endpoints not called yet,
     * and the last ten questions to the engineer.
     */
    fun summarize(useCaseLimit: Int = 40, unreachedRouteLimit: Int = 30): String {
        val out = StringBuilder()
        val coverage = coverageState.value

        out.appendLine("Use cases (${coverage.useCases.size}):")
        if (coverage.useCases.isEmpty()) out.appendLine("- none yet")
        // sortedWith is stable, so recorded order holds within each group. Cases walked to a
        // verdict sort last and are the first cut by the cap.
        coverage.useCases.sortedWith(UseCaseOrder()).take(useCaseLimit).forEach {
            val persona = when { it.persona != null -> ", as ${it.persona}" else -> "" }
            val verdict = when { it.verdict != null -> ", ${it.verdict}" else -> "" }
            val reason = it.why?.let { w -> ": $w" }.orEmpty()
            val start = it.start?.let { s -> " (starts at $s)" }.orEmpty()
            val condition = it.condition?.let { c -> " (needs $c)" }.orEmpty()
            out.appendLine("- ${it.id} \"${it.title}\" [${it.foundBy}$persona] ${it.state}$verdict$reason$start$condition")
        }
        if (coverage.useCases.size > useCaseLimit) {
            out.appendLine("- … ${coverage.useCases.size - useCaseLimit} more, walked and confirmed, not listed")
        }

        if (coverage.personas.isNotEmpty()) {
            out.appendLine("Personas: " + coverage.personas.joinToString("; ") { persona ->
                val role = when { persona.role != null -> " (${persona.role})"; else -> "" }
                val blocked = when { persona.blocked != null -> ", blocked: ${persona.blocked}"; else -> "" }
                "${persona.name}$role$blocked"
            })
        }

        val unreachedRoutes = coverage.routes.filterNot { it.reached }
        if (unreachedRoutes.isNotEmpty()) {
            out.appendLine("Routes in the code not reached yet (${unreachedRoutes.size} of ${coverage.routes.size}):")
            unreachedRoutes.take(unreachedRouteLimit).forEach {
                val reason = it.why?.let { w -> ": $w" }.orEmpty()
                out.appendLine("- ${it.route} (${it.file}:${it.line})$reason")
            }
            if (unreachedRoutes.size > unreachedRouteLimit) {
                out.appendLine("- … ${unreachedRoutes.size - unreachedRouteLimit} more")
            }
        }

        val unreachedEndpoints = coverage.endpoints.filterNot { it.reached }
        if (unreachedEndpoints.isNotEmpty()) {
            out.appendLine("Endpoints not called yet: ${unreachedEndpoints.size} of ${coverage.endpoints.size}.")
        }

        val recentAnswers = answeredQuestions.value
        if (recentAnswers.isNotEmpty()) {
            out.appendLine("Questions to the engineer:")
            // Shows the last ten questions, in asking order.
            recentAnswers.takeLast(10).forEach { (question, answer) ->
                out.appendLine("- Q: $question\n  A: ${answer ?: "(not answered yet)"}")
            }
        }

        // Drops the trailing newline left by the last appendLine.
        return out.toString().trimEnd()
    }

    /**
     * Returns the final coverage without changing the tracked state: every
     * route and endpoint not reached, and every untried use case without a
     * reason, gets one, and [stopReason] is recorded.
     */
    fun finalizeCoverage(stopReason: String?, budgetExhausted: Boolean): ScanCoverage {
        val coverage = coverageState.value
        // The first rule that applies wins. Endpoints never get the record-id reason.
        fun reason(existing: String?, routefulRecordId: Boolean): String = when {
            // a reason already recorded is kept
            existing != null -> existing
            // a route that is not static needs a record's id to be opened
            routefulRecordId -> "needs a record's id: no list led to one"
            budgetExhausted -> "not tried: the budget ran out"
            else -> "not reached"
        }
        // Reached entries are returned unchanged, including any why they carry.
        return coverage.copy(
            routes = coverage.routes.map { route ->
                route.takeIf { it.reached }
                    ?: route.copy(
                        why = reason(
                            existing = route.why,
                            routefulRecordId = !RouteMatcher.isStaticPath(route.route),
                        ),
                    )
            },
            endpoints = coverage.endpoints.map { endpoint ->
                endpoint.takeIf { it.reached } ?: endpoint.copy(why = reason(endpoint.why, false))
            },
            useCases = coverage.useCases.map { useCase ->
                when {
                    // Only untried cases without a reason get one. Every other case keeps its why.
                    useCase.state == "not-tried" && useCase.why == null -> useCase.copy(
                        why = when {
                            budgetExhausted -> "not tried: the budget ran out"
                            else -> "not tried"
                        },
                    )
                    else -> useCase
                }
            },
            summary = stopReason,
        )
    }

    /**
     * Lowercases the text, turns each run of other characters into one space and trims, so
     * "Sign-Up!" gives "sign up". Letters outside a-z, accented ones included, become spaces.
     */
    private fun normalizeText(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * A blank persona on either side matches any persona.
     */
    private fun personasMatch(first: String?, second: String?): Boolean =
        first.isNullOrBlank() || second.isNullOrBlank() || normalizeText(first) == normalizeText(second)

    /**
     * Only null counts as unknown here. A blank start is normalized and compared.
     */
    private fun startsMatch(first: String?, second: String?): Boolean =
        first == null || second == null ||
            UrlPathNormalizer.normalize(first, pages) == UrlPathNormalizer.normalize(second, pages)

    private fun stateOrder(lhs: UseCaseCoverage) = listOf("walked", "reached-to-commit", "blocked", "not-in-ui", "not-tried").indexOf(lhs.state)

    /**
     * Earlier states rank higher. A state not in the list ranks -1, below not-tried.
     */
    private fun stateRank(lhs: UseCaseCoverage) = if (stateOrder(lhs) < 0) -1 else listOf("walked", "reached-to-commit", "blocked", "not-in-ui", "not-tried").size - stateOrder(lhs)

    private fun isConfirmed(lhs: UseCaseCoverage) = lhs.verdict == "confirmed"

    private fun isReplayed(lhs: UseCaseCoverage) = lhs.replayed == true

    private fun stepCount(lhs: UseCaseCoverage) = lhs.steps.size
}
