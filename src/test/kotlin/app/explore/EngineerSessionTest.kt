/*
 * Drives EngineerSession through a three-turn scripted model against a loopback app that answers
 * every path with 200 and "{}". The script calls api_get, then read_endpoint_code for E2, then
 * done, whose summary becomes the return value of answer(). The test checks that the API call
 * marked the ledger's first endpoint as answered by "api" with status 200. It also checks that E
 * numbering counts the duplicated GET once, so E2 names the POST.
 */
package app.explore

import com.altatix.automator.scan.ScanConfig
import com.altatix.testpilot.scenario.ApiEndpoint
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.ModelStandIn
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EngineerSessionTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `api_get marks the endpoint answered with its status, and E numbers follow list_endpoints`() = runBlocking {
        val app = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The content length of 2 matches the two bytes of "{}".
        app.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        app.start()
        val script = Files.writeString(
            dir.resolve("script.jsonl"),
            """
            {"tool_calls": [{"name": "api_get", "arguments": {"path": "/api/clients/7"}}]}
            {"tool_calls": [{"name": "read_endpoint_code", "arguments": {"id": "E2"}}]}
            {"tool_calls": [{"name": "done", "arguments": {"summary": "Read."}}]}
            """.trimIndent(),
        )
        ModelStandIn(script, 0).start().use { model ->
            val context = AgentContext(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
            // The first endpoint is found twice: the ledger lists it once, so E2 is the POST.
            val get = ApiEndpoint("GET", "/api/clients/:id", "Clients.kt", 1, "ktor")
            val endpoints = listOf(get, get, ApiEndpoint("POST", "/api/clients", "Clients.kt", 3, "ktor"))
            val ledger = CoverageTracker(emptyList(), endpoints)
            // Both session suppliers give FileSession(null).
            val api = ApiClient("http://127.0.0.1:${app.address.port}", { FileSession(null) }, { FileSession(null) })
            // The code lambda returns a text whose third line is "fun add() {", the line the POST
            // endpoint points at with Clients.kt:3.
            val engineer = EngineerSession(
                context, context, ScanConfig("http://127.0.0.1", dir), emptyList(), endpoints, ledger,
                { "fun show() = 1\n\nfun add() {\n    save()\n}" }, {}, null, null, api, null, null, null, System::currentTimeMillis,
            )
            assertEquals("Read.", engineer.answer("Which clients are there?"))
            assertEquals(200 to "api", ledger.getCoverage().endpoints.first().let { it.status to it.by })
            // requests[2] is the third call to the model, the one sent after read_endpoint_code,
            // so it carries that tool's result for E2.
            assertTrue(model.requests[2].contains("POST /api/clients (ktor) is handled at Clients.kt:3."))
            api.close()
        }
        app.stop(0)
    }
}
