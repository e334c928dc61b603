/*
 * Tests scans with AI off, where a scan is a plain link crawl of a loopback app of four pages plus
 * one off-site link. The first test runs one scan to its end and then reads it through the scan
 * endpoints: the watch stream, the list, single reads, screen pictures, use-case files, and the
 * AI-only actions that are refused. The second test covers the lifecycle of stop, resume and
 * project deletion. The third checks two matching rules directly: screen text matches despite a
 * required mark, and endpoints that differ only in the case of their method count once.
 */
package app.explore

import com.altatix.testpilot.facts.ScreenAlignment
import com.altatix.testpilot.scenario.ApiEndpoint
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

/** Scans through the routes, AI off: a plain link crawl of a small app of a few linked pages. */
class ScanTest {
    /**
     * The example.com link is off-site, so the expected screens are only the four local paths.
     */
    private val pages = mapOf(
        "/" to """<h1>Shop</h1><a href="/items">Items</a> <a href="/about">About</a> <a href="https://example.com/">Elsewhere</a>""",
        "/items" to """<h1>Items</h1><a href="/items/1">Pen</a> <a href="/">Home</a>""",
        "/items/1" to """<h1>Pen</h1><a href="/items">Back</a>""",
        "/about" to """<h1>About us</h1>""",
    )
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val html = pages[exchange.requestURI.path]
            // Unknown paths get 404 with "Not here" in the same shell.
            exchange.answer("<!doctype html><html><head><title>Shop</title></head><body>${html ?: "Not here"}</body></html>", if (html == null) 404 else 200)
        }
        start()
    }
    private val server = ServerFixture()
    private val folder = Files.createTempDirectory("workspace")
    private val project = server.project(folder, mapOf("kind" to "web", "origin" to "http://127.0.0.1:${app.address.port}", "signIn" to "none"))

    @AfterTest
    fun close() {
        server.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /**
     * Waits up to 30 seconds for the project's scan to end, through the fixture.
     */
    private fun ended(): JsonNode = server.endedScan(project, seconds = 30)

    @Test
    fun `a crawl scan finds the app's screens and links, is watched, read, listed, and exports its files`() {
        val started = server.call("POST", "scans/$project")
        // The POST returns at once in "starting", and the crawl carries on in the background.
        assertEquals("starting", started.json["state"].asString(), started.text)
        val id = started.json["id"].asString()
        val scan = ended()
        assertEquals("done", scan["state"].asString(), scan.toString())
        assertEquals(setOf("/", "/items", "/about", "/items/1"), scan["screens"].values().map { it["path"].asString() }.toSet())
        assertEquals("Pen", scan["screens"].values().single { it["path"].asString() == "/items/1" }["heading"].asString())
        assertTrue(scan["links"].values().any { it["from"].asString() == "/items" && it["to"].asString() == "/items/1" && it["name"].asString() == "Pen" })
        // Reads only the first "data:" line of the watch stream. The scan has already ended, so
        // that first event carries state "done".
        val watched = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}${HttpApi.PREFIX}scans/$project/watch")).build(),
            HttpResponse.BodyHandlers.ofLines(),
        ).body().use { lines -> lines.filter { it.startsWith("data:") }.findFirst().get() }
        assertTrue("\"id\":\"$id\"" in watched && "\"state\":\"done\"" in watched, watched)
        assertEquals(listOf(id), server.call("GET", "scans/$project/all").json.values().map { it["id"].asString() })
        assertEquals(id, server.call("GET", "scans/$project/$id").json["id"].asString())
        // A reversed id names no scan, so it gives 404.
        assertEquals(404, server.call("GET", "scans/$project/${id.reversed()}").code)
        // A screen's picture, and a use case's file of the scan's folder; nothing outside it.
        val picture = server.call("GET", "scans/$project/$id/screens/0")
        assertEquals(200, picture.code)
        assertTrue(picture.text.isNotEmpty())
        // The crawl found four screens, indexed 0 to 3, so index 9 gives 404.
        assertEquals(404, server.call("GET", "scans/$project/$id/screens/9").code)
        server.backend.folders.exploreDir(project, id).resolve("use-cases").createDirectories().resolve("buy.md").writeText("# Buy a pen")
        assertEquals("# Buy a pen", server.call("GET", "scans/$project/$id/use-cases/buy.md").text)
        // An encoded "../" that would reach outside the scan's folder gives 404.
        assertEquals(404, server.call("GET", "scans/$project/$id/use-cases/${encode("../buy.md")}").code)
        // With AI off no tests are planned, and a use case to confirm needs a title.
        assertEquals(503, server.call("POST", "scans/$project/plan").code)
        assertEquals(400, server.call("POST", "scans/$project/use-cases", mapOf("useCases" to listOf(mapOf("title" to " ")))).code)
    }

    @Test
    fun `a scan is stopped, resumed only when stopped, and stopped when its project is deleted`() {
        val first = server.call("POST", "scans/$project").json["id"].asString()
        // A second start while a scan is running is refused with 409.
        assertEquals(409, server.call("POST", "scans/$project").code)
        assertEquals(204, server.call("DELETE", "scans/$project").code)
        assertEquals("stopped", ended()["state"].asString())
        val resumed = server.call("POST", "scans/$project/resume")
        assertEquals("starting", resumed.json["state"].asString(), resumed.text)
        // Resuming creates a new scan with its own id.
        assertNotEquals(first, resumed.json["id"].asString())
        assertEquals("done", ended()["state"].asString())
        // Resume is refused once the last scan is done rather than stopped.
        assertEquals(409, server.call("POST", "scans/$project/resume").code)
        server.call("POST", "scans/$project")
        // Deleting the project stops its running scan, so the scan ends as "stopped".
        server.call("DELETE", "projects/$project")
        assertEquals("stopped", ended()["state"].asString())
    }

    @Test
    fun `a screen's text and the code's endpoints match as written, a required mark and a method's case aside`() {
        // The trailing " *" required mark is ignored when texts are compared.
        assertTrue(ScreenAlignment.textsMatch("Email", "Email *"))
        val endpoints = listOf(ApiEndpoint("get", "/items", "Items.kt", 3, "code"), ApiEndpoint("GET", "/items", "Items.kt", 3, "openapi"))
        // "get" and "GET" on /items count as one endpoint, listed with the method upper-cased.
        assertEquals(listOf("GET /items"), CoverageTracker(emptyList(), endpoints).getCoverage().endpoints.map { "${it.method} ${it.path}" })
    }
}
