/*
 * Checks what is read out of a workspace folder through FolderSource: facts, outlines, endpoints,
 * pages, citation proofs and excerpts. Before each test the init block writes a small React login
 * page, its api module, a router file and a Spring-style controller into a temporary folder, and
 * clean deletes that folder after the test. The line numbers the tests assert count lines after
 * trimIndent, so editing the written text shifts them. Each test runs inside runTest, which gives
 * its calls a coroutine scope.
 */
package app.explore

import com.altatix.client.request.TestFact
import com.altatix.testpilot.scenario.ApiEndpoint
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class SourceReadingTest {
    private val dir: Path = Files.createTempDirectory("app")
    /**
     * Paths handed to the source resolve against dir through this lambda.
     */
    private val source = FolderSource { dir.toString() }
    private val controller = "server/src/UserController.kt"

    private fun write(path: String, text: String) =
        dir.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())

    init {
        write("web/src/Login.tsx", """
            import { z } from "zod";
            import { api } from "./api";

            const schema = z.object({ email: z.string().email("Enter a valid email") });

            export function Login() {
              if (loading) return <p>Loading your account</p>;
              return (
                <form>
                  <label htmlFor="email">Email address</label>
                  <input id="email" type="email" required data-testid="email" />
                  <button onClick={() => navigate("/home")}>Sign in</button>
                </form>
              );
            }
        """)
        write("web/src/api.ts", """export const api = { load: () => fetch("/api/users") };""")
        // A nested route: the child path login under / gives the pages / and /login.
        write("web/src/routes.tsx", """
            const router = createBrowserRouter([{ path: "/", element: <Home />, children: [{ path: "login", element: <Login /> }] }]);
        """)
        write(controller, """
            package demo

            @RestController
            @RequestMapping("/api/users")
            class UserController(private val repo: Repo) {
                @PostMapping
                fun create(@Valid @RequestBody body: NewUser): User {
                    require(body.age >= 18) { "You must be an adult" }
                    if (repo.exists(body.email)) throw ResponseStatusException(HttpStatus.CONFLICT, "Email already taken")
                    return repo.save(body)
                }

                @GetMapping("/{id}")
                fun get(@PathVariable id: Long) = repo.find(id)
            }

            data class NewUser(@field:NotBlank(message = "Name is required") val name: String, val age: Int)
        """)
    }

    @AfterTest
    fun clean() {
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `facts and an outline are read from a TSX page and a Kotlin controller`() = runTest {
        val loader = FactsLoader(source)
        val page = loader.loadAll(listOf("web/src/Login.tsx"))
        // Loading the page also loads api.ts, which it imports, listed after the page.
        assertEquals(listOf("web/src/Login.tsx", "web/src/api.ts"), page.map { it.file })
        val pageFacts = page.first().facts
        assertTrue(TestFact("rule", "web/src/Login.tsx", 4, "Enter a valid email", "email: email") in pageFacts)
        assertTrue(pageFacts.any { it.kind == "field" && it.text == "Email address" && it.line == 11 })
        assertTrue(TestFact("testid", "web/src/Login.tsx", 11, "email", "input") in pageFacts)
        assertEquals(
            listOf("You must be an adult" to 8, "Email already taken" to 9, "Name is required" to 17),
            loader.loadFacts(controller)!!.facts.map { it.text to it.line },
        )

        val outline = OutlineCache(source).collectOutline("web/src/Login.tsx")
        assertTrue(outline.nodes.any { it.role == "button" && it.name == "Sign in" && it.leadsTo == "/home" })
        assertEquals("loading: when loading shows \"Loading your account\" web/src/Login.tsx:7", outline.states.single().said())
        assertEquals("GET /api/users web/src/api.ts:1", outline.calls.single().said())
    }

    @Test
    fun `the folder yields the endpoints and pages its code declares, scoped to a subfolder`() = runTest {
        // Each endpoint path joins the class prefix with the method path and is reported at its
        // mapping annotation's line.
        val endpoints = listOf("POST /api/users $controller:6", "GET /api/users/{id} $controller:13")
        assertEquals(endpoints, source.fetchEndpoints().map { "${it.method} ${it.path} ${it.file}:${it.line}" })
        assertEquals(listOf("/", "/login"), source.listAppPages().map { it.path })
        // Scoping to server keeps both endpoints but drops the pages, which live under web.
        assertEquals(endpoints.size, source.scoped("server").fetchEndpoints().size)
        assertEquals(emptyList(), source.scoped("server").listAppPages())
        // A path climbing out of the folder reads as null.
        assertEquals(null, source.fetchPage("../outside.kt"))
    }

    @Test
    fun `a cited handler line proves the handler's declaration inside its class`() = runTest {
        val proof = CitationChecker(source::fetchPage) { listOf(controller) }.checkCitations(listOf("UserController.kt:8")).single()
        assertEquals(listOf("create", "6", "11"), listOf(proof.symbol, "${proof.from}", "${proof.to}"))
    }

    @Test
    fun `open and closed operations, and lines past a file's end, read as the code stands`() = runTest {
        write("server/src/Admin.kt", """
            class Admin {
                @PermitAll
                fun ping() = 1

                @DenyAll
                fun purge() = 2
            }
        """)
        // PermitAll and DenyAll each yield one fact, in declaration order.
        assertEquals(listOf("Needs no sign-in (PermitAll)", "Refused to everyone (DenyAll)"), FactsLoader(source).loadFacts("server/src/Admin.kt")!!.facts.map { it.text })
        dir.resolve("server/src/Job.kt").writeText("fun job() = 1\n")
        val refused = assertFailsWith<ToolError> { CitationChecker(source::fetchPage) { emptyList() }.checkCitations(listOf("server/src/Job.kt:5")) }
        assertTrue("has 1 lines" in refused.message.orEmpty(), refused.message)
        // A line recorded before the file shrank to 320 lines.
        val shrunk = (1..320).joinToString("\n") { "val v$it = $it" }
        // A line past the end gives no excerpt rather than an error, for both excerpt builders.
        assertEquals(emptyList(), ScenarioSourceMapper.buildExcerpts(mapOf("Long.kt" to listOf(400))) { shrunk })
        assertEquals(emptyList(), EndpointRanker.buildExcerpts(listOf(ApiEndpoint("GET", "/long", "Long.kt", 400, "code"))) { shrunk })
    }

    @Test
    fun `a file that does not parse degrades to no facts, a bare outline and lines around`() = runTest {
        write("tools/job.py", "def handler():\n    return \"ok\"")
        // A Python file gets a hash but no facts, an outline naming only the file, and a proof
        // built from the lines around the cited one.
        val facts = FactsLoader(source).loadFacts("tools/job.py")!!
        assertEquals("c8980c976c0f338f871bfbc5db57b294a101ca3f" to emptyList(), facts.hash to facts.facts)
        assertEquals(listOf("tools/job.py") to emptyList(), OutlineCache(source).fetchOutline("tools/job.py")!!.let { it.files to it.nodes })
        val proof = CitationChecker(source::fetchPage) { emptyList() }.checkCitations(listOf("tools/job.py:2")).single()
        assertTrue(proof.excerpt.startsWith("(no syntax tree for this file: lines 1–2 around line 2)"))
        // An unclosed test call is reported under the syntax rule and no other.
        assertEquals(listOf("syntax"), SpecLinter.lint("test('x', async ({ page }) => {").map { it.rule })
    }
}
