/*
 * Keeps each project's target setup and, stored apart from it, the targets' secrets, and turns
 * them into sign-in access, sign-in checks and API documents. getSetup is the common read: the
 * stored setup, or an empty one, merged with flags for kept secrets and session files on disk. The
 * other methods re-read it and pick a target with requireTarget. Browser sign-in writes the
 * target's session file, and API login stores its token in that same file, where getAccess later
 * reads it back. Every store, file or network call runs through io on the IO dispatcher.
 */
package app.explore

import account.Account
import com.altatix.client.Json
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.response.TestApiDocsCheckResponse
import com.altatix.client.response.TestApiDocsResponse
import com.altatix.client.response.TestApiDocumentResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestSignInCheckResponse
import com.altatix.client.response.TestTarget
import com.altatix.testpilot.ApiAccess
import com.altatix.testpilot.TestAccess
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.OpenApiOperations
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * [TestSetupService] made of its parts: the store keeps a project's setup and, apart from it, the
 * secrets of its targets; [TargetSetup] converts and checks them. A web target signs in through
 * the browser ([signIn]), which keeps the session file, and its check signs in the same way; an API
 * login gets its token through [client] and keeps it in the same place. API documents come from the
 * docs or from the code.
 */
class SetupService(
    private val store: TestStore,
    private val projects: TestProjectService,
    private val folders: ExploreStore,
    private val signIn: suspend (TestAccess) -> Unit,
    /** The code of a project's app: its folder, narrowed to the project's subfolder. */
    private val source: (TestProjectResponse) -> ScenarioSource = { FolderSource { it.root }.scoped(it.path) },
    private val client: SignInClient = SignInClient(),
    private val http: HttpClient = HttpClient.newHttpClient(),
) : TestSetupService {

    // A project with no stored setup starts from an empty TestSetupResponse for its id. hasSecret
    // is true when buildTargets reports a kept secret for the target, and sessionKept reflects the
    // session file on disk right now.
    override suspend fun getSetup(target: String): TestSetupResponse {
        val project = projects.getProject(target)
        val (setup, secrets) = io { (store.getSetup(project.id) ?: TestSetupResponse(project.id)) to store.getSecrets(project.id) }
        val (targets, kept) = TargetSetup.buildTargets(setup, null, secrets)
        return TargetSetup.mergeIntoResponse(
            setup,
            targets.map { it.copy(hasSecret = it.id in kept, sessionKept = Files.exists(folders.sessionFile(project.id, it.id))) },
        )
    }

    // Validation runs before anything is written, and all problems are joined into one 422
    // message. The returned setup is read again, so its flags match what was just stored.
    override suspend fun saveSetup(target: String, request: TestSetupRequest): TestSetupResponse {
        val current = getSetup(target)
        val requests = TargetSetup.buildTargetRequests(request, current.targets)
        val problems = TargetSetup.validateRequests(requests, ::apiDocsProblem)
        if (problems.isNotEmpty()) throw TestRunException(422, problems.joinToString(" "))
        val (targets, secrets) = TargetSetup.resolveTargets(requests, io { store.getSecrets(current.project) }, ::normaliseApiDocs)
        io {
            // Secrets go to their own store before the setup that names their targets.
            store.saveSecrets(current.project, secrets)
            store.saveSetup(TargetSetup.mergeIntoResponse(current, targets))
        }
        return getSetup(target)
    }

    // Used as a guard: an unknown instance throws 404, and otherwise the whole setup is returned.
    override suspend fun getSetupStatus(target: String, instance: String): TestSetupResponse {
        requireTarget(getSetup(target), instance)
        return getSetup(target)
    }

    // Three cases. A target with no API signs in through the browser, which keeps the session. An
    // API with a login endpoint stores the token it gets. An API without login does nothing here.
    // A target whose signIn is "none" has no access and gets 409. API errors keep their HTTP code,
    // and browser sign-in failures become 422.
    override suspend fun startSetup(target: String, instance: String): TestSetupResponse {
        val access = getAccess(target, instance)
            ?: throw TestRunException(409, "Set up names no way to sign in to $instance.")
        val api = access.api
        try {
            if (api == null) {
                signIn(access)
            } else if (api.login != null) {
                val token = client.login(access.origin, api)
                io { SignInClient.keepToken(access.session, token) }
            }
        } catch (e: ApiRequestException) {
            throw TestRunException(e.code, e.message ?: "")
        } catch (e: SignInException) {
            throw TestRunException(422, e.message ?: "")
        }
        return getSetupStatus(target, instance)
    }

    // The session file is deleted first, so startSetup cannot reuse it. When there is no access
    // nothing is deleted, and startSetup then answers 409.
    override suspend fun resetSetup(target: String, instance: String): TestSetupResponse {
        getAccess(target, instance)?.let { access -> io { Files.deleteIfExists(access.session) } }
        return startSetup(target, instance)
    }

    // Never throws for a failed sign-in. The failure's message goes into the response with ok
    // false, and an unknown target still throws 404 from requireTarget.
    override suspend fun getSignInCheck(target: String, instance: String): TestSignInCheckResponse {
        val origin = requireTarget(getSetup(target), instance).origin
        val access = getAccess(target, instance)
            ?: return TestSignInCheckResponse(origin, false, "Set up names no way to sign in.")
        // Signs in afresh, keeping nothing: the browser with no kept session, the login endpoint.
        val failure = runCatching {
            val api = access.api
            when {
                // The browser signs in into a throwaway folder, deleted afterwards even on
                // failure, so the kept session is neither used nor overwritten.
                api == null -> io { Files.createTempDirectory("testpilot-check") }.let { dir ->
                    try { signIn(access.copy(session = dir.resolve("session.json"))) } finally { io { dir.toFile().deleteRecursively() } }
                }
                // The token is discarded; only whether login succeeds matters.
                api.login != null -> client.login(access.origin, api)
                else -> client.authorize(access.origin, api)
            }
        }.exceptionOrNull()
        return TestSignInCheckResponse(origin, failure == null, failure?.message)
    }

    /** Null when the target signs in with nothing. */
    override suspend fun getAccess(target: String, instance: String): TestAccess? {
        // The login is built only when both a username and a secret exist, and it is passed on
        // only for signIn "account". An API target with apiAuth gets ApiAccess. For "api-login"
        // that holds the kept token plus the login, for example the token from the session file
        // with Account(user, secret). Otherwise the secret itself is the credential.
        val setup = getSetup(target)
        val found = requireTarget(setup, instance).takeIf { it.signIn != "none" } ?: return null
        val secret = io { store.getSecrets(setup.project) }[found.id]
        val session = folders.sessionFile(setup.project, found.id)
        val login = found.username?.let { user -> secret?.let { Account(user, it) } }
        val api = found.apiAuth?.takeIf { found.kind == "api" }?.let { auth ->
            if (found.signIn == "api-login") ApiAccess(auth, keptToken(session), login) else ApiAccess(auth, secret)
        }
        return TestAccess(found.origin, session, login.takeIf { found.signIn == "account" }, api)
    }

    // A docs setting of "code", or none, means there is no document to fetch, so this answers 404.
    override suspend fun getApiDocs(target: String, instance: String): TestApiDocsResponse {
        val project = projects.getProject(target)
        val found = requireTarget(getSetup(target), instance)
        val docs = found.apiDocs?.takeIf { it != CODE }
            ?: throw TestRunException(404, "Set up names no API docs for ${found.name}.")
        return TestApiDocsResponse(docs, fetchDocs(project, found, docs))
    }

    // Counts operations as path-item keys that are HTTP verbs, so {"/a": {"get", "post",
    // "parameters"}} counts 2. Any failure, including 404 or unparsable text, becomes ok false
    // with its message and the raw docs setting as source.
    override suspend fun getApiDocsCheck(target: String, instance: String): TestApiDocsCheckResponse {
        val found = requireTarget(getSetup(target), instance)
        return runCatching {
            val docs = getApiDocs(target, instance)
            val operations = (parseDocs(docs.text)["paths"] as? Map<*, *>)?.values
                ?.sumOf { ops -> (ops as? Map<*, *>)?.keys?.count { it in VERBS } ?: 0 } ?: 0
            TestApiDocsCheckResponse(docs.source, true, operations)
        }.getOrElse { TestApiDocsCheckResponse(found.apiDocs, false, problem = it.message) }
    }

    // Uses the first API target only; null when the project has none.
    override suspend fun getApiContract(target: String): ApiContract? {
        val api = getSetup(target).targets.firstOrNull { it.kind == "api" } ?: return null
        val document = getApiDocument(target, api.id)
        return OpenApiOperations.buildContract(document.source, document.document)
    }

    // The endpoints are always read from the code, and the spec is added only when docs other than
    // "code" are set. The source reports "code" when no docs are set.
    override suspend fun getApiDocument(target: String, instance: String): TestApiDocumentResponse {
        val project = projects.getProject(target)
        val found = requireTarget(getSetup(target), instance)
        val docs = found.apiDocs?.takeIf { it != CODE }
        val spec = docs?.let { parseDocs(fetchDocs(project, found, it)) }
        val endpoints = source(project).fetchEndpoints()
        return TestApiDocumentResponse(OpenApiDocument.buildDocument(spec, endpoints, found.name), docs ?: CODE)
    }

    /** The target by id, else by origin (else the first web target, else the first one); 404 for an unknown id. */
    private fun requireTarget(setup: TestSetupResponse, instance: String): TestTarget =
        setup.targets.firstOrNull { it.id == instance }
            ?: instance.takeIf { "://" in it }?.let { TargetSetup.findTargetByOrigin(setup.targets, it) }
            ?: throw TestRunException(404, "The project has no target $instance: set one up first.")

    // Reads the "token" field of the session JSON; null when the file is absent.
    private suspend fun keptToken(session: Path): String? = io {
        if (Files.exists(session)) Json.mapper.readTree(Files.readString(session))["token"]?.asString() else null
    }

    /**
     * The docs' text: an address on this machine, a path on the API's own origin ("/openapi.json"),
     * or a file in the project's folder.
     */
    private suspend fun fetchDocs(project: TestProjectResponse, target: TestTarget, docs: String): String {
        // Neither "/" at the start nor "://" means a path relative to the project, such as
        // "docs/api.json" read from root/path/docs/api.json.
        if (!docs.startsWith("/") && !docs.contains("://")) {
            val file = Path.of(project.root, project.path, docs)
            return io { if (Files.isRegularFile(file)) Files.readString(file) else null }
                ?: throw TestRunException(422, "There is no file $docs in the project's folder.")
        }
        val url = if (docs.startsWith("/")) target.origin + docs else docs
        val response = try {
            io { http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString()) }
        } catch (e: IOException) {
            throw TestRunException(422, "Could not reach $url: ${e.message ?: e::class.simpleName}")
        }
        // Any status outside 2xx is reported as 422, not passed through.
        if (response.statusCode() !in 200..299) throw TestRunException(422, "GET $url answered ${response.statusCode()}.")
        return response.body()
    }

    // Only a JSON object parses; YAML or any other text becomes 422.
    @Suppress("UNCHECKED_CAST")
    private fun parseDocs(text: String): Map<String, Any> =
        runCatching { Json.mapper.readValue(text, Map::class.java) as Map<String, Any> }
            .getOrElse { throw TestRunException(422, "The API docs are not an OpenAPI document in JSON.") }

    // Blank or whitespace-only docs count as none.
    private fun normaliseApiDocs(docs: String?): String? = docs?.trim()?.takeIf { it.isNotEmpty() }

    /** An address for the docs must be on this machine too. */
    private fun apiDocsProblem(docs: String?): String? =
        normaliseApiDocs(docs)?.takeIf { it.contains("://") }?.let { runCatching { OriginParser.parse(it) }.exceptionOrNull()?.message }

    // runInterruptible interrupts the blocking call when the coroutine is cancelled.
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    // VERBS are the lowercase operation keys of an OpenAPI path item; keys such as "parameters"
    // are not counted.
    private companion object {
        /** The docs of an API read from its code. */
        const val CODE = "code"
        val VERBS = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
    }
}
