/*
 * Drives the setup endpoints of an in-process server against a small app under test on a loopback
 * HttpServer, covering saved targets and their validation, API token and browser sign-in, and API
 * docs joined to the code. Each test gets a fresh app, a ServerFixture with its own data folder,
 * and a workspace folder holding one Kotlin controller. It also gets a project over that folder,
 * and close tears all of these down after the test. Targets are built by web or api and saved by
 * save, then the sign-in, check, access and docs routes under setup/<project>/<target> are called.
 * The default passwords match what the app accepts, so passing another one makes sign-in fail.
 */
package app.explore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SetupTest {
    /** The app under test: a login form page, a JSON login answering a token, and its openapi.json. */
    private val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The root answers the home page only to a request carrying the sid=ok cookie that a
        // successful form login sets; every other request gets the login form, which is how a
        // browser sign-in can tell that it failed.
        createContext("/") { it.answer(if (it.requestHeaders["Cookie"].orEmpty().any { c -> "sid=ok" in c }) HOME else LOGIN) }
        // Decodes the url-encoded form body into a map, splitting on & and then each pair at its
        // first = sign.
        createContext("/login") { exchange ->
            val form = exchange.requestBody.readAllBytes().decodeToString().split('&')
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            // Only the expected email and password earn the session cookie; either way the answer
            // is a 303 back to /, so a wrong password lands on the login form again.
            if (form["email"] == "ann@example.com" && form["password"] == "secret") exchange.responseHeaders.add("Set-Cookie", "sid=ok; Path=/")
            exchange.responseHeaders.add("Location", "/")
            // A length of -1 tells HttpServer there is no response body, and close then ends the
            // exchange since nothing is written.
            exchange.sendResponseHeaders(303, -1)
            exchange.close()
        }
        createContext("/api/auth/login") { exchange ->
            val body = exchange.requestBody.readAllBytes().decodeToString()
            // The credentials are matched by searching the raw body for their quoted values rather
            // than by parsing it. A match answers the token under data.token, where the api
            // target's tokenPath $.data.token points; anything else gets 401.
            if ("\"ann@example.com\"" in body && "\"secret\"" in body) exchange.answer("""{"data":{"token":"t-123"}}""") else exchange.answer("{}", 401)
        }
        // A minimal OpenAPI document with one operation, GET /api/items; the docs check test
        // expects exactly that one operation.
        createContext("/openapi.json") { it.answer("""{"openapi":"3.0.3","info":{"title":"Shop","version":"1"},"paths":{"/api/items":{"get":{"summary":"List items"}}}}""") }
        start()
    }
    /**
     * The web target's origin; the api target uses localhost with a trailing slash instead, and
     * the access test expects it given back without the slash.
     */
    private val origin = "http://127.0.0.1:${app.address.port}"
    private val server = ServerFixture()
    private val folder = Files.createTempDirectory("workspace").also {
        it.resolve("src").createDirectories().resolve("ItemsController.kt").writeText(
            """
            @RestController
            @RequestMapping("/api")
            class ItemsController {
                @GetMapping("/items")
                fun list(): List<String> = emptyList()

                @PostMapping("/items")
                fun add(@RequestBody name: String) {}
            }
            """.trimIndent(),
        )
    }
    /**
     * Created at construction without targets, so each test starts from an empty setup.
     */
    private val project = server.call("POST", "projects?parent=${encode(folder)}", mapOf("name" to "Shop")).json["id"].asString()

    @AfterTest
    fun close() {
        // Stops the fixture first, which also deletes its data folder, then the app, then the
        // workspace.
        server.close()
        app.stop(0)
        folder.toFile().deleteRecursively()
    }

    /**
     * Replaces the project's whole target list in one PUT and returns the raw answer, so tests can
     * check refused codes as well as saved ones.
     */
    private fun save(vararg targets: Map<String, Any?>) = server.call("PUT", "setup/$project", mapOf("targets" to targets.toList()))

    /**
     * A web target signing in with an account; the password defaults to the one the app accepts.
     */
    private fun web(password: String = "secret") =
        mapOf("kind" to "web", "origin" to origin, "signIn" to "account", "username" to "ann@example.com", "secret" to password)

    /**
     * An api target signing in through the JSON login, with the token read at $.data.token. Its
     * docs path defaults to the served openapi.json and can be pointed at one the app lacks.
     */
    private fun api(password: String = "secret", docs: String = "/openapi.json") = mapOf(
        "kind" to "api", "origin" to "http://localhost:${app.address.port}/", "signIn" to "api-login", "username" to "ann@example.com", "secret" to password,
        "apiAuth" to mapOf("loginPath" to "/api/auth/login", "tokenPath" to "$.data.token"), "apiDocs" to docs,
    )

    @Test
    fun `a setup is read, saved with its secrets apart, and refused with its problems`() {
        // A new project reads back with zero targets, while an unknown project id is 404.
        assertEquals(0, server.call("GET", "setup/$project").json["targets"].size())
        assertEquals(404, server.call("GET", "setup/unknown").code)
        val saved = save(web(), api())
        assertEquals(200, saved.code, saved.text)
        // Ids are assigned per kind and numbered from 1 in list order, so the web target is web-1
        // and the api target api-1.
        assertEquals(listOf("web-1", "api-1"), (0..1).map { saved.json["targets"][it]["id"].asString() })
        assertTrue(saved.json["targets"][1]["hasSecret"].asBoolean())
        // The stored setup holds no password text, while the separate secrets store maps each
        // target id to its password.
        assertFalse("secret" in server.backend.store.getSetup(project).toString())
        assertEquals(mapOf("web-1" to "secret", "api-1" to "secret"), server.backend.store.getSecrets(project))

        // This one target breaks three rules at once: a non-local origin, api-login without a
        // username, and an id with a space. All three messages come back in a single 422.
        val refused = save(mapOf("kind" to "api", "origin" to "http://example.com", "signIn" to "api-login", "id" to "my api"))
        assertEquals(422, refused.code)
        assertTrue("not on this machine" in refused.text && "needs a username" in refused.text && "letters, digits and dashes" in refused.text, refused.text)
        // The refused save left the earlier setup readable.
        assertEquals(200, server.call("GET", "setup/$project").code)
        // An id that names no target is not another target.
        assertEquals(listOf(404, 404), listOf("POST" to "web-9/sign-in/redo", "GET" to "api-9/access").map { (method, path) -> server.call(method, "setup/$project/$path").code })
        // The form's single API address, signed in with a browser token, keeps the password typed with it.
        val form = server.call("PUT", "setup/$project", mapOf("api" to "http://localhost:${app.address.port}", "signIn" to "browser-token", "password" to "new"))
        // The api target's id is looked up from the answer rather than assumed before its stored
        // secret is checked.
        assertEquals("new", server.backend.store.getSecrets(project)[form.json["targets"].first { it["kind"].asString() == "api" }["id"].asString()], form.text)
    }

    @Test
    fun `an API login gets a token, kept for the access and redone on request`() {
        // The api target signs in against the app's JSON login, and the answer marks its session
        // as kept.
        save(api())
        val started = server.call("POST", "setup/$project/api-1/sign-in")
        assertEquals(200, started.code, started.text)
        assertTrue(started.json["targets"][0]["sessionKept"].asBoolean())
        val access = server.call("GET", "setup/$project/api-1/access").json
        // Access gives back the origin without its trailing slash, together with the token the app
        // answered.
        assertEquals("http://localhost:${app.address.port}", access["origin"].asString())
        assertEquals("t-123", access["api"]["token"].asString())
        assertTrue(server.call("GET", "setup/$project/api-1/sign-in/check").json["signedIn"].asBoolean())

        // Saving a wrong password leaves the earlier token kept, so the failing check and redo
        // below show that the new password is the one used.
        save(api(password = "wrong"))
        // The check signs in afresh, not with the kept token.
        assertFalse(server.call("GET", "setup/$project/api-1/sign-in/check").json["signedIn"].asBoolean())
        val redone = server.call("POST", "setup/$project/api-1/sign-in/redo")
        // Redoing the sign-in reports the app's 401 as a 422 whose text carries that status.
        assertEquals(422, redone.code)
        assertTrue("answered 401" in redone.text, redone.text)
        // After the failed redo the check still fails.
        assertFalse(server.call("GET", "setup/$project/api-1/sign-in/check").json["signedIn"].asBoolean())
    }

    @Test
    fun `a web account signs in through the browser and its session is kept`() {
        save(web())
        // Browser sign-in of the web target: the form login sets sid=ok, and the session file for
        // web-1 ends up holding that cookie.
        val started = server.call("POST", "setup/$project/web-1/sign-in")
        assertEquals(200, started.code, started.text)
        assertTrue(started.json["sessionKept"].asBoolean())
        assertTrue("sid" in Files.readString(server.backend.folders.sessionFile(project, "web-1")))
        // Here the target is named by its URL-encoded origin rather than its id, and the check is
        // expected to resolve it to the web target all the same.
        val check = server.call("GET", "setup/$project/$origin/sign-in/check".replace(origin, encode(origin))).json
        assertTrue(check["signedIn"].asBoolean(), check.toString())

        save(web(password = "wrong"))
        // The check signs in afresh, not with the kept session, and keeps that session as it was.
        assertFalse(server.call("GET", "setup/$project/web-1/sign-in/check").json["signedIn"].asBoolean())
        // The session file still holds the cookie after the failing check.
        assertTrue("sid" in Files.readString(server.backend.folders.sessionFile(project, "web-1")))
        val failed = server.call("POST", "setup/$project/web-1/sign-in/redo")
        assertEquals(422, failed.code)
        // A failed browser login shows up as the login form still being on the page after
        // submitting.
        assertTrue("still shows its sign-in form" in failed.text, failed.text)
    }

    @Test
    fun `API docs are fetched and checked, and the document and contract join the code`() {
        save(api())
        // The docs text is fetched from the app's /openapi.json.
        assertTrue("List items" in server.call("GET", "setup/$project/api-1/api-docs").json["text"].asString())
        // The check reports the document as found and counts its single operation.
        val check = server.call("GET", "setup/$project/api-1/api-docs/check").json
        assertTrue(check["found"].asBoolean())
        assertEquals(1, check["operations"].asInt())

        // The joined document marks the documented GET with the source line of its mapping, and
        // the POST found only in code as undocumented.
        val paths = server.call("GET", "setup/$project/api-1/api-document").json["document"]["paths"]["/api/items"]
        assertEquals("src/ItemsController.kt:4", paths["get"]["x-source"].asString())
        assertTrue(paths["post"]["x-undocumented"].asBoolean())
        val contract = server.call("GET", "setup/$project/api-contract").json
        // The contract counts both endpoints, documented or not.
        assertEquals(2, contract["endpoints"].size())

        // /missing.json falls to the app's root context, which answers the HTML login page, so the
        // check reports no docs found.
        save(api(docs = "/missing.json"))
        val missing = server.call("GET", "setup/$project/api-1/api-docs/check")
        assertFalse(missing.json["found"].asBoolean(), missing.text)
    }

    private companion object {
        /**
         * The root handler chooses between HOME and LOGIN by the cookie. LOGIN's form posts the
         * email and password fields, the names the /login handler reads.
         */
        const val HOME = "<html><body><h1>Shop</h1><p>Welcome back</p></body></html>"
        const val LOGIN = """<html><body><form method="post" action="/login"><input type="email" name="email">
            <input type="password" name="password"><button type="submit">Sign in</button></form></body></html>"""
    }
}
