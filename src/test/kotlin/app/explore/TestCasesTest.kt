package app.explore

import com.altatix.client.Json
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestStepResultResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.ModelStandIn

class TestCasesTest {
    /** The app under test: a page, a JSON list of items, and an answer that takes its time. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every path not matched by a longer context lands here and gets a page whose h1 heading
        // is Items, which the web and Playwright cases look for.
        createContext("/") { it.answer("<html><body><h1>Items</h1></body></html>") }
        createContext("/api/items") { it.answer("""{"items":[{"id":1}]}""") }
        // Five seconds keeps this answer pending long enough for the stop test to delete the run.
        createContext("/api/slow") { Thread.sleep(5_000); it.answer("{}") }
        // A login that hands out a new token each time, and an answer for the newest token only.
        createContext("/api/auth/login") { it.answer("""{"token":"t-${++logins}"}""") }
        // Only the token from the latest login passes; any earlier token gets 401.
        createContext("/api/private") { it.answer("{}", if (it.requestHeaders.getFirst("Authorization") == "Bearer t-$logins") 200 else 401) }
        // A cached pool lets the slow answer run beside other requests rather than holding up
        // every handler on one thread.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    /**
     * The handlers read logins only when a request arrives, after this initialiser has run. The
     * expired-token test bumps it so that a kept token stops matching.
     */
    private var logins = 0
    private val origin = "http://127.0.0.1:${app.address.port}"
    private val script = Files.createTempFile("script", ".jsonl")
    private val model = ModelStandIn(script, 0).start()
    private val server = ServerFixture(Settings(aiBaseUrl = model.baseUrl, aiKey = "key", aiModel = "stand-in"))
    private val folder = Files.createTempDirectory("workspace").also {
        // Items.kt holds "class Items", while every case records its source as "old"; the listing
        // test expects the file reported as changed.
        it.resolve("src").createDirectories().resolve("Items.kt").writeText("class Items")
    }
    /**
     * A project whose one api target needs no sign-in.
     */
    private val project = server.project(folder, mapOf("kind" to "api", "origin" to origin, "signIn" to "none"))

    @AfterTest
    fun close() {
        server.close()
        model.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /**
     * Two JSON checks on the items answer: an equality on the first id, and presence, type and a
     * contained key on the list.
     */
    private val checks = listOf(mapOf("path" to "\$.items[0].id", "equalTo" to 1), mapOf("path" to "\$.items", "present" to true, "type" to "array", "contains" to "id"))

    /**
     * Builds an API case with one GET step. Each parameter makes a variant fail or be refused,
     * such as a status the app does not answer, a wrong type check or a kind of mobile.
     */
    private fun case(title: String = "Items", status: Int = 200, path: String = "/api/items", kind: String = "api", json: List<Map<String, Any>> = checks) = mapOf(
        "title" to title, "kind" to kind, "origin" to origin, "sources" to mapOf("src/Items.kt" to "old"),
        "steps" to listOf(mapOf("name" to "list", "method" to "GET", "path" to path,
            "expect" to mapOf("status" to status, "json" to json))),
    )

    /**
     * Creates a new case each time; a PUT on cases/<id> changes one in place.
     */
    private fun save(body: Any) = server.call("POST", "cases?project=$project", body)

    @Test
    fun `a case is saved, changed under its id, read and listed with its changed sources, and refused when invalid`() {
        // An empty title with an unknown kind is refused with 422.
        assertEquals(422, save(case(title = "", kind = "mobile")).code)
        val id = save(case()).json["id"].asString()
        val changed = server.call("PUT", "cases/$id?project=$project", case(title = "All items"))
        assertEquals(id, changed.json["id"].asString(), changed.text)
        assertEquals("All items", server.call("GET", "cases/$id").json["definition"]["title"].asString())
        val listed = server.call("GET", "cases?project=$project").json
        assertEquals(1, listed.size())
        assertEquals("src/Items.kt", listed[0]["changedSources"][0].asString())
        assertEquals(404, server.call("GET", "cases/nothing").code)
    }

    @Test
    fun `plans are edited in bulk, and the edit is refused whole when one is invalid or unknown`() {
        val id = save(case()).json["id"].asString()
        val planned = mapOf("title" to "Add an item", "kind" to "api", "origin" to origin, "intents" to listOf("add one"))
        // One bulk edit adds a planned case and removes the saved one, so the answer lists only
        // the new plan.
        val edited = server.call("POST", "cases/plan-edits?project=$project", mapOf("saved" to listOf(mapOf("definition" to planned)), "removed" to listOf(id)))
        assertEquals(listOf("Add an item"), (0 until edited.json.size()).map { edited.json[it]["definition"]["title"].asString() }, edited.text)
        // The plan's intents turn into a basis pointing at intent index 0.
        assertEquals(0, edited.json[0]["definition"]["basis"][0]["intent"].asInt())
        // One invalid plan refuses the whole edit with 422, and removing an id already removed
        // above is 404.
        assertEquals(422, server.call("POST", "cases/plan-edits?project=$project", mapOf("saved" to listOf(mapOf("definition" to planned + ("title" to ""))))).code)
        assertEquals(404, server.call("POST", "cases/plan-edits?project=$project", mapOf("removed" to listOf(id))).code)
    }

    @Test
    fun `a saved API case runs over HTTP, passing and failing, its runs are listed and deleted with it`() {
        val id = save(case()).json["id"].asString()
        val passed = server.call("POST", "cases/$id/run")
        assertEquals("passed", passed.json["state"].asString(), passed.text)
        assertEquals(200, passed.json["steps"][0]["status"].asInt())
        val failing = save(case(status = 201)).json["id"].asString()
        val failed = server.call("POST", "cases/$failing/run").json
        assertEquals("failed", failed["state"].asString())
        // The case expects 201 while the app answers 200, giving this failure text.
        assertEquals("Expected status 201, got 200.", failed["steps"][0]["failures"][0].asString())
        val mistyped = save(case(json = listOf(mapOf("path" to "\$.items[0].id", "type" to "string")))).json["id"].asString()
        // A type check on an integer reports the value's actual type.
        assertEquals("\$.items[0].id is integer, not string.", server.call("POST", "cases/$mistyped/run").json["steps"][0]["failures"][0].asString())
        // Only the passing run belongs to this id; the failing runs were made under other cases.
        assertEquals(1, server.call("GET", "cases/$id/runs").json.size())
        assertEquals(passed.json["id"], server.call("GET", "cases?project=$project").json[0]["lastRun"]["id"])
        // A case with intents and no steps is a plan and cannot be run, so it gets 409.
        val planned = save(mapOf("title" to "Later", "kind" to "api", "origin" to origin, "intents" to listOf("add one"))).json["id"].asString()
        assertEquals(409, server.call("POST", "cases/$planned/run").code)

        assertEquals(204, server.call("DELETE", "cases/$id").code)
        assertEquals(404, server.call("GET", "cases/$id").code)
        // Deleting the case also removed its runs from the store.
        assertTrue(server.backend.store.listTestRuns(id, 10).isEmpty())
    }

    @Test
    fun `a run is summed up by its state, a failed one at its last failed step`() {
        // Builds a run whose step results pass or fail as given, with stepCount 2 and the error
        // text "no" only on failing steps.
        fun run(state: String, vararg passed: Boolean) = TestRunResponse("r", null, project, "Items", origin, state, 0, 0,
            steps = passed.mapIndexed { i, ok -> TestStepResultResponse(i, "step $i", passed = ok, error = "no".takeUnless { ok }) }, stepCount = 2)
        // An error run with no step results reads 0 of 2.
        assertEquals("Could not run: 0 of 2 steps passed.", TestCaseMapper.summarize(run("error")))
        // Steps are counted from 1 in the summary, so the failed result at index 0, named "step
        // 0", is shown as step 1.
        assertEquals("Failed at step 1 (step 0): no", TestCaseMapper.summarize(run("failed", false, true)))
        // The passed state alone decides this summary, and the count of 2 comes from stepCount.
        assertEquals("Passed: 2 of 2 steps.", TestCaseMapper.summarize(run("passed", false, true)))
    }

    @Test
    fun `an unsaved API case runs, also in a project with no setup, and an unsaved web case is refused`() {
        val run = server.call("POST", "cases/run?project=$project", case()).json
        assertEquals("passed", run["state"].asString(), run.toString())
        // An unsaved case runs from the request body, and its run carries no caseId.
        assertTrue(run["caseId"].isNull)
        // A second project with no setup still runs the case against the origin given in it.
        val bare = server.call("POST", "projects?parent=${encode(folder)}", mapOf("name" to "Bare")).json["id"].asString()
        assertEquals("passed", server.call("POST", "cases/run?project=$bare", case()).json["state"].asString())
        // An unsaved web case is refused with 422 even with web steps given.
        assertEquals(422, server.call("POST", "cases/run?project=$project", case(kind = "web") + ("web" to listOf(mapOf("action" to "see text", "value" to "Items")))).code)
    }

    @Test
    fun `an API case whose kept token has expired logs in anew, keeps the new token and passes`() {
        val target = mapOf("kind" to "api", "origin" to origin, "signIn" to "api-login", "username" to "ann", "secret" to "pw", "apiAuth" to mapOf("loginPath" to "/api/auth/login"))
        server.call("PUT", "setup/$project", mapOf("targets" to listOf(target)))
        // This sign-in is the app's first login, so the kept token is t-1.
        assertEquals(200, server.call("POST", "setup/$project/api-1/sign-in").code)
        // Bumping the counter makes the app accept only t-2, so the kept t-1 now gets 401.
        logins++
        val id = save(case(path = "/api/private", json = emptyList())).json["id"].asString()
        val run = server.call("POST", "cases/$id/run").json
        assertEquals("passed", run["state"].asString(), run.toString())
        // The run's fresh login is the app's third, so the session file now holds t-3.
        assertTrue("t-3" in Files.readString(server.backend.folders.sessionFile(project, "api-1")))
    }

    @Test
    fun `a run in flight is stopped`() {
        val id = save(case(path = "/api/slow")).json["id"].asString()
        var code = 0
        // The thread writes code, and the test reads it only after join.
        val running = thread { code = server.call("POST", "cases/$id/run").code }
        // Half a second lets the run reach the slow answer before it is stopped.
        Thread.sleep(500)
        // The run is stopped by its case id.
        assertEquals(204, server.call("DELETE", "runs/$id").code)
        running.join(3_000)
        // The stopped run's own request answers 409.
        assertEquals(409, code)
    }

    @Test
    fun `a case is proven by three replays, and a planned one is refused`() {
        val id = save(case()).json["id"].asString()
        val proven = server.call("POST", "cases/$id/prove").json
        assertEquals("proven", proven["proof"]["verdict"].asString(), proven.toString())
        val runs = server.call("GET", "cases/$id/runs").json
        // Of the case's runs, exactly three are marked as proof runs.
        assertEquals(3, (0 until runs.size()).count { runs[it]["proof"].asBoolean() })
        val planned = save(mapOf("title" to "Later", "kind" to "api", "origin" to origin, "intents" to listOf("add one"))).json["id"].asString()
        assertEquals(409, server.call("POST", "cases/$planned/prove").code)
    }

    @Test
    fun `the live runs are watched as a stream`() {
        val live = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server.server.address.port}${HttpApi.PREFIX}runs/live")).build(), HttpResponse.BodyHandlers.ofLines(),
        )
        // The first line of the live stream is an empty data event.
        assertEquals("data: {}", live.body().findFirst().get())
    }

    @Test
    fun `a saved web case replays in the browser, and its step pictures are fetched`() {
        val web = listOf(mapOf("action" to "see text", "value" to "Items"))
        val id = save(mapOf("title" to "Shop", "kind" to "web", "origin" to origin, "web" to web)).json["id"].asString()
        val run = server.call("POST", "cases/$id/run").json
        assertEquals("passed", run["state"].asString(), run.toString())
        // The picture link already carries the API prefix, which call adds again, so the prefix is
        // stripped first.
        val picture = server.call("GET", run["steps"][0]["picture"].asString().removePrefix(HttpApi.PREFIX))
        assertEquals(200, picture.code)
        // A random run id has no pictures.
        assertEquals(404, server.call("GET", "runs/${UUID.randomUUID()}/pictures/step-001.jpg").code)
    }

    @Test
    fun `an API test is drafted from a conversation and run, and a planned API case is written by the model`() {
        val drafted = mapOf("reply" to "It lists the items.", "case" to case() - "sources")
        // The script holds two identical replies, one per line, each a reply text with the case
        // minus its sources.
        Files.writeString(script, List(2) { Json.write(mapOf("text" to drafted)) }.joinToString("\n"))
        val draft = server.call("POST", "cases/draft?project=$project", mapOf("origin" to origin, "messages" to listOf(mapOf("role" to "person", "text" to "List the items."))))
        assertEquals("passed", draft.json["run"]["state"].asString(), draft.text)
        // A draft with no messages is refused with 400.
        assertEquals(400, server.call("POST", "cases/draft?project=$project", mapOf("origin" to origin, "messages" to emptyList<Any>())).code)

        val planned = save(mapOf("title" to "Items are listed", "kind" to "api", "origin" to origin, "intents" to listOf("list the items"))).json["id"].asString()
        val written = server.call("POST", "cases/$planned/write").json
        assertEquals("list", written["definition"]["steps"][0]["name"].asString(), written.toString())
        assertEquals("Items are listed", written["definition"]["title"].asString())
        // A second write of the same case is refused with 409.
        assertEquals(409, server.call("POST", "cases/$planned/write").code)
    }

    @Test
    fun `a case kept as Playwright code runs through npm's runner, passing and failing`() {
        // Saves a web case as a Playwright spec whose second step expects a heading. With Items it
        // matches the app's page; with Orders it fails within the 1000 ms timeout.
        fun spec(heading: String) = save(mapOf("title" to "Shop", "kind" to "web", "origin" to origin, "spec" to """
            import { test, expect } from '@playwright/test';

            test('the shop opens', async ({ page }) => {
              await test.step('open the shop', async () => {
                await page.goto('/');
              });
              await test.step('see the items', async () => {
                await expect(page.getByRole('heading', { name: '$heading' })).toBeVisible({ timeout: 1000 });
              });
            });
        """.trimIndent())).json["id"].asString()
        val passed = server.call("POST", "cases/${spec("Items")}/run").json
        // Step names come from the test.step titles, and index 1 is the second step.
        assertEquals(listOf("passed", "see the items"), listOf(passed["state"].asString(), passed["steps"][1]["name"].asString()), passed.toString())
        val failed = server.call("POST", "cases/${spec("Orders")}/run").json
        assertEquals("failed", failed["state"].asString(), failed.toString())
        assertTrue("toBeVisible" in failed["steps"][1]["error"].asString(), failed.toString())
    }

    @Test
    fun `a planned web case is written by the model driving the browser`() {
        // The single scripted reply names intent 1, one see text step and done.
        Files.writeString(script, Json.write(mapOf("text" to mapOf("intent" to 1, "steps" to listOf(mapOf("action" to "see text", "value" to "Items")), "done" to true))))
        val planned = save(mapOf("title" to "The shop opens", "kind" to "web", "origin" to origin, "intents" to listOf("see the items"))).json["id"].asString()
        val written = server.call("POST", "cases/$planned/write").json
        assertEquals("see text", written["definition"]["web"][0]["action"].asString(), written.toString())
        // Writing also ran the case, and that run passed.
        assertEquals("passed", written["lastRun"]["state"].asString())
    }
}
