package app.explore

import account.Account
import com.altatix.automator.scan.ScanConfig
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.scan.UseCaseCoverage
import com.altatix.automator.web.ExploreMove
import com.altatix.automator.web.PageElement
import com.altatix.automator.web.WebLook
import com.altatix.automator.web.WebOutcome
import com.altatix.automator.web.WebStep
import com.altatix.testpilot.agent.webexplore.ReplayOutcome
import com.microsoft.playwright.BrowserContext
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Locator
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.PlaywrightException
import com.microsoft.playwright.Request
import com.microsoft.playwright.TimeoutError
import com.microsoft.playwright.options.AriaRole
import com.microsoft.playwright.options.LoadState
import com.microsoft.playwright.options.ScreenshotType
import com.microsoft.playwright.options.WaitForSelectorState
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import com.microsoft.playwright.Browser as Chromium

/**
 * The program's browser: one headless Debian chromium, driven by Playwright for Java, on one page
 * of the app at [origin]. It runs web steps and explore moves, reads the page (address, title and
 * Playwright's aria snapshot), notes the page's requests and keeps a picture of each step in
 * [folder]. Playwright for Java is not thread-safe, so every call runs on the browser's own thread.
 */
class Browser private constructor(
    private val origin: String,
    private val folder: Path,
) : AutoCloseable {
    /** What the page sent since the last read: its [requests], the writes [blocked] by a read-only browser, and the [status] of the last page load. */
    data class Traffic(
        val requests: List<ScreenRequest>,
        val blocked: List<ScreenRequest>,
        val status: Int?,
    )

    private val thread = Executors.newSingleThreadExecutor { Thread(it, "browser").apply { isDaemon = true } }
    private val onThread = thread.asCoroutineDispatcher()
    private var playwright: Playwright? = null
    private lateinit var chromium: Chromium
    private lateinit var context: BrowserContext
    private lateinit var page: Page
    private val requests = mutableListOf<ScreenRequest>()
    private val blocked = mutableListOf<ScreenRequest>()
    private var status: Int? = null
    private var pictures = 0

    /**
     * Replays a walked [useCase] here: its passed steps, as the test written from them runs; the
     * outcome, with each step's picture (a file of this browser's folder), none for an unwritable one.
     */
    suspend fun replay(useCase: UseCaseCoverage): ReplayOutcome {
        val request = UseCaseCollector.buildRequest(useCase, null, origin = origin) ?: return ReplayOutcome(null)
        val result = WebRunner.runSteps(this, request, "replay-${useCase.id}")
        return ReplayOutcome(result.state == "passed", result.steps.map { it.picture?.substringAfterLast('/') })
    }

    /** Runs one step (navigate, click, fill, select, press, see, see text, url) and pictures the page after it. */
    suspend fun perform(step: WebStep): WebOutcome = onPage {
        outcome {
            val value = step.value.orEmpty()
            step.problem() ?: when (step.action) {
                "navigate" -> go(value)?.takeIf { it >= 400 }?.let { "the app answered $it" }
                "click" -> {
                    locate(step.role, step.name, step.testId).click()
                    settle()
                }
                "fill" -> {
                    locate(step.role, step.name, step.testId).fill(value)
                    null
                }
                "select" -> {
                    locate(step.role, step.name, step.testId).selectOption(value)
                    null
                }
                "press" -> {
                    if (step.testId != null || step.role != null) locate(step.role, step.name, step.testId).press(value)
                    else page.keyboard().press(value)
                    settle()
                }
                "see" -> shown(locate(step.role, step.name, step.testId), "it is not shown")
                "see text" -> shown(page.getByText(value), "the text is not shown")
                // "url": the address must come to contain the value.
                else -> try {
                    page.waitForURL({ it.contains(value) }, Page.WaitForURLOptions().setTimeout(WAIT_MS))
                    null
                } catch (e: TimeoutError) {
                    "the address is ${page.url()}"
                }
            }
        }
    }

    // The explorer's names for [perform].
    suspend fun send(step: WebStep): WebOutcome = perform(step)
    suspend fun executeStep(step: WebStep): WebOutcome = perform(step)
    suspend fun run(step: WebStep): WebOutcome = perform(step)

    /**
     * Runs one explore move: check, uncheck, scroll (a named container, else the page, to its end a
     * few times), upload [ExploreMove.file] through the element's file chooser, back, forward,
     * reload, hover, or viewport (its name is the size, `390x844`).
     */
    suspend fun executeMove(move: ExploreMove): WebOutcome = onPage {
        outcome {
            when (move.action) {
                "check" -> locate(move.role, move.name).check()
                "uncheck" -> locate(move.role, move.name).uncheck()
                "scroll" -> repeat(3) {
                    if (move.name != null) locate(move.role, move.name).evaluate("e => e.scrollTo(0, e.scrollHeight)")
                    else page.evaluate("window.scrollTo(0, document.body.scrollHeight)")
                    page.waitForTimeout(300.0)
                }
                "upload" -> page.waitForFileChooser { locate(move.role, move.name).click() }.setFiles(requireNotNull(move.file) { "upload needs a file." })
                "back" -> page.goBack()
                "forward" -> page.goForward()
                "reload" -> page.reload()
                "hover" -> locate(move.role, move.name).hover()
                "viewport" -> {
                    val (width, height) = move.name.orEmpty().split('x', '×').map { it.trim().toInt() }
                    page.setViewportSize(width, height)
                }
                else -> return@outcome "\"${move.action}\" is not a move."
            }
            settle()
        }
    }

    /** The elements on the page now with this role and exactly this name. */
    suspend fun findElements(role: String, name: String): List<PageElement> = onPage {
        locate(role, name).all().map { element(it.evaluate(DESCRIBE), name) }
    }

    /** The page's visible controls and elements with a test id, each named as the page names it. */
    @Suppress("UNCHECKED_CAST")
    suspend fun liveElements(): List<PageElement> = onPage {
        val found = page.evaluate(
            "() => [...document.querySelectorAll('$LIVE')]" +
                ".filter(e => e.getClientRects().length > 0).map($DESCRIBE)",
        ) as List<Any?>
        found.map { element(it, null) }
    }

    /** The page now: its address, title and accessibility outline (Playwright's aria snapshot). */
    suspend fun look(): WebLook = onPage { WebLook(page.url(), page.title(), page.ariaSnapshot()) }

    /** The requests and blocked writes since the last call, and the last page load's status. */
    suspend fun traffic(): Traffic = onPage {
        Traffic(requests.toList(), blocked.toList(), status).also {
            requests.clear()
            blocked.clear()
        }
    }

    /** Writes a picture of the page to [path] (JPEG for .jpg, else PNG); null when none could be taken. */
    suspend fun screenshot(path: Path): Path? = onPage { picture(path) }

    /** Closes chromium and its driver, then the browser's thread. */
    override fun close() {
        try {
            thread.submit { playwright?.close() }.get()
        } finally {
            thread.shutdown()
        }
    }

    private suspend fun <T> onPage(block: () -> T): T = withContext(onThread) { block() }

    private fun start(startPath: String, sessionFile: Path?, account: Account?, readOnly: Boolean) {
        Files.createDirectories(folder)
        val driver = Playwright.create(Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")))
        playwright = driver
        chromium = driver.chromium().launch(
            BrowserType.LaunchOptions()
                .setExecutablePath(Path.of(chromiumPath))
                .setHeadless(true)
                .setArgs(listOf("--no-sandbox", "--disable-background-networking")),
        )
        val kept = sessionFile != null && Files.isRegularFile(sessionFile)
        context = chromium.newContext(Chromium.NewContextOptions().apply { if (kept) setStorageStatePath(sessionFile) })
        context.setDefaultTimeout(WAIT_MS)
        context.setDefaultNavigationTimeout(LOAD_MS)
        page = context.newPage()
        page.onResponse { response ->
            val request = response.request()
            if (request.isNavigationRequest && response.frame() == page.mainFrame()) status = response.status()
            if (counts(request)) requests += ScreenRequest(request.method(), pathOf(request.url()), response.status())
        }
        page.onRequestFailed { request ->
            if (counts(request) && request.failure()?.contains("BLOCKED_BY_CLIENT") != true) {
                requests += ScreenRequest(request.method(), pathOf(request.url()))
            }
        }
        go(startPath)
        if (account != null) signIn(account, sessionFile, kept, startPath)
        if (readOnly) {
            context.route("**/*") { route ->
                val request = route.request()
                if (request.method() == "GET") {
                    route.resume()
                } else {
                    blocked += ScreenRequest(request.method(), pathOf(request.url()))
                    route.abort("blockedbyclient")
                }
            }
        }
        requests.clear()
    }

    /**
     * Signs in through the app's login form when the page shows one (after following a "Sign in" or
     * "Log in" link when it does not and no session was kept): the form's first user-name or e-mail
     * field, its password field and its submit button. The session is then kept in [sessionFile].
     */
    private fun signIn(account: Account, sessionFile: Path?, kept: Boolean, startPath: String) {
        runCatching { page.waitForLoadState(LoadState.NETWORKIDLE, Page.WaitForLoadStateOptions().setTimeout(WAIT_MS)) }
        val password = page.locator("input[type=password]").first()
        if (!password.isVisible && !kept) {
            val link = page.getByRole(AriaRole.LINK, Page.GetByRoleOptions().setName(SIGN_IN))
                .or(page.getByRole(AriaRole.BUTTON, Page.GetByRoleOptions().setName(SIGN_IN))).first()
            if (link.isVisible) {
                link.click()
                runCatching { password.waitFor() }
            }
        }
        if (!password.isVisible) {
            if (kept) return
            throw SignInException("Found no sign-in form (a password field) at ${page.url()}.")
        }
        val form = password.locator("xpath=ancestor::form[1]")
        val scope = if (form.count() > 0) form else page.locator("body")
        scope.locator("input[type=email], input[autocomplete=username], input[type=text], input:not([type])").first()
            .fill(account.userName)
        password.fill(account.password)
        val submit = scope.locator("button[type=submit], input[type=submit], button:not([type])").first()
        if (submit.count() > 0) submit.click() else password.press("Enter")
        try {
            password.waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.HIDDEN).setTimeout(SIGN_IN_MS))
        } catch (e: TimeoutError) {
            throw SignInException("The app still shows its sign-in form after signing in as ${account.displayName()}: check the user name and password.")
        }
        settle()
        if (sessionFile != null) {
            sessionFile.parent?.let { Files.createDirectories(it) }
            context.storageState(BrowserContext.StorageStateOptions().setPath(sessionFile))
        }
        if (page.url() != address(startPath)) go(startPath)
    }

    /** Opens [path] (a path of the app, or a whole address) and gives the status it answered. */
    private fun go(path: String): Int? = page.navigate(address(path))?.status()

    private fun address(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else origin + if (path.startsWith("/")) path else "/$path"

    /** The element by its test id, else by its role and exact name. */
    private fun locate(role: String?, name: String?, testId: String? = null): Locator =
        if (testId != null) page.getByTestId(testId)
        else page.getByRole(
            AriaRole.entries.firstOrNull { it.name == role.orEmpty().uppercase() } ?: throw IllegalArgumentException("\"$role\" is not a role."),
            Page.GetByRoleOptions().apply { if (name != null) setName(name).setExact(true) },
        )

    /** Waits until one of [found] is visible; [missing] when none shows in time. */
    private fun shown(found: Locator, missing: String): String? = try {
        found.filter(Locator.FilterOptions().setVisible(true)).first().waitFor()
        null
    } catch (e: TimeoutError) {
        missing
    }

    /** Waits for the page a click or key may have opened to load; never a problem. */
    private fun settle(): String? {
        page.waitForLoadState()
        return null
    }

    /** Runs [act] (which gives a problem or null), then pictures the page; a thrown error is the problem. */
    private fun outcome(act: () -> String?): WebOutcome {
        val started = System.currentTimeMillis()
        var broken = false
        val problem = try {
            act()
        } catch (e: PlaywrightException) {
            broken = !chromium.isConnected || page.isClosed
            said(e)
        } catch (e: IllegalArgumentException) {
            e.message ?: "bad step"
        }
        val elapsed = System.currentTimeMillis() - started
        val picture = if (broken) null else picture(folder.resolve("step-%03d.jpg".format(++pictures)))
        return WebOutcome(page.url(), problem == null, broken, problem, elapsed, picture)
    }

    private fun picture(path: Path): Path? = try {
        path.parent?.let { Files.createDirectories(it) }
        val jpeg = path.fileName.toString().lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
        page.screenshot(Page.ScreenshotOptions().setPath(path).setType(if (jpeg) ScreenshotType.JPEG else ScreenshotType.PNG))
        path
    } catch (e: PlaywrightException) {
        null
    }

    /** Playwright's message, cut to its first line and, after a wait, the last thing it waited for. */
    private fun said(e: PlaywrightException): String {
        val lines = e.message.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("===") }
        val first = lines.firstOrNull()?.removePrefix("Error: ") ?: e::class.simpleName.orEmpty()
        return if (e is TimeoutError && lines.size > 1) "$first (${lines.last().removePrefix("- ")})" else first
    }

    /** A fetch or XHR, or any write: what counts as a request the screen made. */
    private fun counts(request: Request): Boolean =
        request.resourceType() in setOf("fetch", "xhr") || request.method() != "GET"

    /** The path of a same-origin address; another origin's address without its query. */
    private fun pathOf(url: String): String {
        val bare = url.substringBefore('?').substringBefore('#')
        return if (bare.startsWith("$origin/")) bare.removePrefix(origin) else bare
    }

    private fun element(found: Any?, name: String?): PageElement {
        val e = found as Map<*, *>
        return PageElement(
            role = e["role"] as String?,
            name = name ?: (e["name"] as String?).orEmpty(),
            testId = e["testId"] as String?,
            tag = e["tag"] as String?,
            href = e["href"] as String?,
            disabled = e["disabled"] == true,
            submits = e["submits"] == true,
            hasPopup = e["hasPopup"] as String?,
            expanded = e["expanded"] as Boolean?,
            controls = e["controls"] as String?,
            around = e["around"] as String?,
        )
    }

    companion object {
        /** Debian's chromium binary; the start sets it from [Settings.chromiumPath]. */
        @Volatile
        var chromiumPath: String = "/usr/bin/chromium"

        private const val WAIT_MS = 5_000.0
        private const val LOAD_MS = 30_000.0
        private const val SIGN_IN_MS = 10_000.0
        private val SIGN_IN = Pattern.compile("^\\s*(sign|log)\\s*-?\\s*in\\b", Pattern.CASE_INSENSITIVE)

        /** The controls and test-id elements [liveElements] reads. */
        private const val LIVE = "a[href], button, input:not([type=hidden]), select, textarea, summary, [role], [data-testid]"

        /** Reads one element in the page: its explicit role, name, test id, link, state and the text around it. */
        private const val DESCRIBE = """e => {
            const clean = s => (s || '').replace(/\s+/g, ' ').trim();
            const type = (e.getAttribute('type') || '').toLowerCase();
            const form = e.form || e.closest('form');
            const byId = (e.getAttribute('aria-labelledby') || '').split(/\s+/)
                .map(id => document.getElementById(id)).filter(x => x).map(x => x.innerText).join(' ');
            const label = e.labels && e.labels.length ? e.labels[0].innerText : '';
            const box = e.closest('tr, [role=row], li, article, [role=dialog], dialog, form, section');
            const expanded = e.getAttribute('aria-expanded');
            return {
                role: e.getAttribute('role'),
                name: clean(e.getAttribute('aria-label') || byId || label || e.innerText || e.getAttribute('placeholder')
                    || e.getAttribute('title') || e.getAttribute('alt') || (type === 'submit' || type === 'button' ? e.value : '')),
                testId: e.getAttribute('data-testid'),
                tag: e.tagName.toLowerCase(),
                href: e.getAttribute('href'),
                disabled: e.disabled === true || e.getAttribute('aria-disabled') === 'true',
                submits: !!form && ((e.tagName === 'BUTTON' && (type === '' || type === 'submit'))
                    || (e.tagName === 'INPUT' && (type === 'submit' || type === 'image'))),
                hasPopup: e.getAttribute('aria-haspopup'),
                expanded: expanded === null ? null : expanded === 'true',
                controls: e.getAttribute('aria-controls'),
                around: box ? clean(box.innerText).slice(0, 300) : null,
            };
        }"""

        /**
         * Opens chromium on [startPath] of [origin], keeping pictures in [folder]. A kept [sessionFile]
         * is loaded first; with an [account] it signs in through the app's login form and keeps the
         * session in [sessionFile]. A [readOnly] browser holds back the page's writes (every request
         * but GET) and reports them in [traffic].
         */
        suspend fun open(
            origin: String,
            startPath: String,
            folder: Path,
            sessionFile: Path?,
            account: Account? = null,
            readOnly: Boolean = false,
        ): Browser {
            val browser = Browser(origin.trimEnd('/'), folder)
            try {
                browser.onPage { browser.start(startPath, sessionFile, account, readOnly) }
            } catch (e: Throwable) {
                browser.close()
                throw e
            }
            return browser
        }

        /** Opens the scanned app in the scan's folder, signed in as it is; writes only where the scan may create data. */
        suspend fun open(config: ScanConfig): Browser =
            open(config.origin, "/", config.folder, config.session, config.account, readOnly = !config.mayCreate)

        /** Opens the app to replay steps on it, writes allowed: the browser that signs in and runs tests. */
        suspend fun replay(origin: String, startPath: String, folder: Path, sessionFile: Path?, account: Account? = null): Browser =
            open(origin, startPath, folder, sessionFile, account)
    }
}
