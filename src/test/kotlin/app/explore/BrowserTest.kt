/*
 * Tests the Browser wrapper against an in-process HTTP server on a loopback port, with a temp
 * folder for session files and screenshots, and stops both after each test. The server's handler
 * plays a tiny shop: a login POST sets a session cookie when the credentials match, the home page
 * redirects to the login form without that cookie, and a notes page has one button that changes
 * the page's text and another that fires a fetch POST. Two counters record sign-ins and API posts,
 * so the tests check what actually reached the server and not only what the browser reports.
 */
package app.explore

import account.Account
import com.altatix.automator.scan.ScreenRequest
import com.altatix.automator.web.WebStep
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The browser against a small app served on loopback: a login form, a signed-in home and a notes page. */
class BrowserTest {
    /**
     * Counts POSTs to /login. The session test expects exactly one, which shows the replayed open
     * reused the saved cookie instead of signing in again.
     */
    private val signIns = AtomicInteger()
    /**
     * Counts hits on /api/notes. The read-only test expects zero.
     */
    private val posts = AtomicInteger()
    /**
     * Port 0 lets the OS choose a free port, read back through server.address. start() runs inside
     * apply, so the server is live before origin is built from it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { page(it) }
        start()
    }
    /**
     * Depends on server being initialised first, so this field has to stay below it.
     */
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val folder = Files.createTempDirectory("browser-test")

    @AfterTest
    fun close() {
        server.stop(0)
        folder.toFile().deleteRecursively()
    }

    private fun page(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // A missing Cookie header gives null, hence orEmpty. Any Cookie value containing sid=ok
        // counts as signed in.
        val signedIn = exchange.requestHeaders["Cookie"].orEmpty().any { "sid=ok" in it }
        // Every reply, redirects included, carries the same HTML shell titled Shop, so
        // look().title is "Shop" on any page. Location and Content-Type are added before
        // sendResponseHeaders because headers are sent at that call.
        fun answer(code: Int, html: String = "", location: String? = null) {
            location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", "text/html")
            val body = "<!doctype html><html><head><title>Shop</title></head><body>$html</body></html>".toByteArray()
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        when {
            // The form is checked by substring on its URL-encoded body, so the e-mail's @ arrives
            // as %40. A wrong login is sent back to the form with 303, so the browser follows it
            // with a GET.
            path == "/login" && exchange.requestMethod == "POST" -> {
                signIns.incrementAndGet()
                val form = exchange.requestBody.readAllBytes().decodeToString()
                if ("email=ann%40shop.test" in form && "password=secret" in form) {
                    exchange.responseHeaders.add("Set-Cookie", "sid=ok; Path=/")
                    answer(303, location = "/")
                } else answer(303, location = "/login")
            }
            path == "/login" -> answer(
                200,
                """<form method="post" action="/login"><label>E-mail <input type="email" name="email"></label>
                <label>Password <input type="password" name="password"></label><button>Sign in</button></form>""",
            )
            // Without the cookie the home page redirects to /login, so a fresh browser is shown
            // the login form.
            path == "/" && !signedIn -> answer(302, location = "/login")
            path == "/" -> answer(200, "<h1>Welcome back</h1>")
            // Only counts the call and answers 201 with the empty shell.
            path == "/api/notes" -> {
                posts.incrementAndGet()
                answer(201)
            }
            else -> answer(
                200,
                """<h1>Notes</h1><label>Note <input id="note"></label>
                <button onclick="document.getElementById('said').textContent = 'Saved: ' + document.getElementById('note').value">Save</button>
                <button onclick="fetch('/api/notes', {method: 'POST'})">Send</button><p id="said"></p>""",
            )
        }
    }

    @Test
    fun `signs in through the login form and keeps the session for the next open`() = runBlocking {
        val session = folder.resolve("session/state.json")
        Browser.open(origin, "/", folder, session, Account("ann@shop.test", "secret")).use { signed ->
            assertTrue("heading \"Welcome back\"" in signed.look().outline)
        }
        assertTrue(session.exists())
        Browser.replay(origin, "/", folder, session).use { again ->
            assertEquals("$origin/", again.look().url)
        }
        assertEquals(1, signIns.get())
    }

    @Test
    fun `runs steps, reads the outline and writes a screenshot`() = runBlocking {
        Browser.open(origin, "/notes", folder, null).use { browser ->
            assertTrue(browser.perform(WebStep("fill", "textbox", "Note", "milk")).passed)
            val clicked = browser.perform(WebStep("click", "button", "Save"))
            assertTrue(clicked.passed, clicked.problem)
            // A click step returns the path of a picture that has already been written.
            assertTrue(clicked.picture!!.exists())
            assertTrue(browser.perform(WebStep("see text", value = "Saved: milk")).passed)
            val look = browser.look()
            assertEquals("Shop", look.title)
            // The outline lists elements as "- role \"name\"" with attributes in brackets, such as
            // the h1's level=1.
            assertTrue("- heading \"Notes\" [level=1]" in look.outline, look.outline)
            assertTrue(browser.screenshot(folder.resolve("shot.png"))!!.exists())
        }
    }

    @Test
    fun `a read-only browser holds back the page's POST and reports it`() = runBlocking {
        Browser.open(origin, "/notes", folder, null, readOnly = true).use { browser ->
            assertTrue(browser.perform(WebStep("click", "button", "Send")).passed)
            browser.look()
            assertEquals(listOf(ScreenRequest("POST", "/api/notes")), browser.traffic().blocked)
        }
        // The server's counter confirms that the held POST never arrived.
        assertEquals(0, posts.get())
    }
}
