/*
 * Tests the projects HTTP endpoints through ServerFixture, using a temp workspace with an apps/web
 * subfolder. Listing and adding go through a query that carries the parent folder URL-encoded. The
 * tests cover path normalising on add, several refusals, reading by id, renaming while createdAt
 * is kept, and deleting together with the project's folder. The refusals are a blank name, an
 * escaping or missing path, a missing parent, bad JSON and a name clash that ignores case.
 */
package app.explore

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProjectsTest {
    private val server = ServerFixture()
    private val parent = Files.createTempDirectory("workspace").also { it.resolve("apps/web").createDirectories() }
    /**
     * Shared by list and add, so both act on the same parent.
     */
    private val projects = "projects?parent=${encode(parent)}"

    @AfterTest
    fun close() {
        server.close()
        parent.toFile().deleteRecursively()
    }

    private fun add(name: String, path: String = "") = server.call("POST", projects, mapOf("name" to name, "path" to path))

    @Test
    fun `a project is added from a subfolder and listed under its parent`() {
        // "./apps//web/" is stored as "apps/web": the leading ./, the doubled slash and the
        // trailing slash are dropped.
        val added = add("Web", "./apps//web/")
        assertEquals(200, added.code, added.text)
        assertEquals("apps/web", added.json["path"].asString())
        val listed = server.call("GET", projects).json
        assertEquals(1, listed.size())
        assertEquals("Web", listed[0]["name"].asString())
        // The root is compared with toRealPath, so symlinks in the temp path are resolved.
        assertEquals(parent.toRealPath().toString(), listed[0]["root"].asString())
    }

    @Test
    fun `adding refuses a blank name, a bad path and a name clash`() {
        assertEquals(400, add("  ").code)
        // ../ leaves the parent folder, so the path is refused.
        assertEquals(400, add("Web", "../elsewhere").code)
        // The subfolder does not exist.
        assertEquals(400, add("Web", "missing").code)
        // The parent folder itself does not exist.
        assertEquals(400, server.call("GET", "projects?parent=${encode(parent.resolve("nope"))}").code)
        // The body does not parse as JSON.
        assertEquals(400, server.call("POST", projects, "{not json").code)
        assertEquals(200, add("Web").code)
        // "web" clashes with "Web", so names are compared without regard to case.
        val clash = add("web")
        assertEquals(409, clash.code)
        assertTrue(clash.json["error"].asString().contains("already"))
    }

    @Test
    fun `a project is read by id and an unknown one is 404`() {
        val id = add("Web").json["id"].asString()
        assertEquals("Web", server.call("GET", "projects/$id").json["name"].asString())
        assertEquals(404, server.call("GET", "projects/unknown").code)
    }

    @Test
    fun `a project is renamed and moved, keeping its creation time`() {
        val added = add("Web").json
        val id = added["id"].asString()
        // Renaming "Api" to "WEB" clashes with "Web" in the same way, so it gives 409.
        assertEquals(409, server.call("PUT", "projects/${add("Api").json["id"].asString()}", mapOf("name" to "WEB")).code)
        val renamed = server.call("PUT", "projects/$id", mapOf("name" to "Shop", "path" to "apps/web")).json
        assertEquals("Shop", renamed["name"].asString())
        assertEquals("apps/web", renamed["path"].asString())
        assertEquals(added["createdAt"].asLong(), server.call("GET", "projects/$id").json["createdAt"].asLong())
    }

    @Test
    fun `a deleted project is gone with its folder`() {
        val id = add("Web").json["id"].asString()
        // The test creates the project's folder itself, so that the delete has a folder to remove.
        val folder = server.backend.folders.projectDir(id).createDirectories()
        assertEquals(204, server.call("DELETE", "projects/$id").code)
        assertEquals(404, server.call("GET", "projects/$id").code)
        assertFalse(Files.exists(folder))
        // A second delete of the same id finds nothing and gives 404.
        assertEquals(404, server.call("DELETE", "projects/$id").code)
    }
}
