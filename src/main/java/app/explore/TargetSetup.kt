package app.explore

import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestTargetRequest
import com.altatix.client.response.TestApiAuth
import com.altatix.client.response.TestSetupResponse
import com.altatix.client.response.TestTarget
import java.net.URI

/**
 * Converts between the setup form, the requests it sends and the stored targets,
 * and checks a set of target requests before it is saved.
 */
object TargetSetup {
    // Ways to sign in to a web app.
    private val signIns = listOf("none", "account", "session")
    private val apiSignIns = listOf("none", "token", "api-login", "browser-token")
    /**
     * The ways to sign in that may keep a password.
     */
    private val credIns = setOf("account", "token", "api-login", "browser-token")
    // Kinds that mean the target holds a token.
    private val tokenIns = setOf("token", "api-login", "browser-token")

    /**
     * Exposed read-only so callers can tell which sign-ins keep a password.
     */
    val credentialSignIns: Set<String> = credIns

    /**
     * Returns the stored targets, or builds them from the older single web/api address
     * form, binding the given password to the first target that signs in with a
     * credential. Stored targets are returned with the secrets as they are.
     */
    fun buildTargets(
        setup: TestSetupResponse,
        password: String?,
        secrets: Map<String, String>,
    ): Pair<List<TestTarget>, Map<String, String>> {
        // Stored targets win, and the given password is not bound to any of them.
        if (setup.targets.isNotEmpty()) return setup.targets to secrets

        val web =
            setup.web?.let { url ->
                TestTarget(
                    id = "web-1",
                    kind = "web",
                    name = hostAndPort(url),
                    origin = url,
                    runner = setup.runner,
                    signIn = setup.signIn.takeIf { it in signIns } ?: "none",
                    username = if (setup.signIn == "account") setup.username else null,
                )
            }
        val api =
            setup.api?.let { url ->
                TestTarget(
                    id = "api-1",
                    kind = "api",
                    name = hostAndPort(url),
                    origin = url,
                    runner = if (setup.web == null) setup.runner else null,
                    signIn = setup.signIn.takeIf { it in apiSignIns } ?: "none",
                    username = if (setup.signIn == "api-login") setup.username else null,
                    apiAuth = setup.apiAuth,
                    apiDocs = setup.apiDocs,
                )
            }
        val targets = listOfNotNull(web, api)
        // Both targets take setup.signIn, and no value is both a web and an API credential
        // sign-in, so at most one target here signs in with a credential.
        val bound = targets.firstOrNull { it.signIn in credIns }
        // With no credential target, or no password, no password is bound.
        val boundPasswords = if (bound != null && password != null) mapOf(bound.id to password) else emptyMap()
        return targets to boundPasswords
    }

    fun buildTargetRequests(
        form: TestSetupRequest,
        existing: List<TestTarget>,
    ): List<TestTargetRequest> {
        // Targets sent by the form replace everything; the stored targets and the single-address
        // fields are ignored.
        form.targets?.let { return it }

        // The form's web and api addresses take over the id and name of the first
        // stored target of the same kind.
        val prior = existing.firstOrNull { it.kind == "web" }
        val priorApi = existing.firstOrNull { it.kind == "api" }
        val web =
            form.web
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { origin ->
                    TestTargetRequest(
                        id = prior?.id,
                        kind = "web",
                        name = prior?.name,
                        origin = origin,
                        signIn = form.signIn.takeIf { it in signIns } ?: "none",
                        runner = form.runner,
                        username = if (form.signIn == "account") form.username else null,
                        secret = if (form.signIn == "account") form.password else null,
                    )
                }
        val api =
            form.api
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { origin ->
                    // The form's own API sign-in, else the stored one while a web address
                    // is given, else none.
                    val signIn =
                        form.signIn.takeIf { it in apiSignIns && it != "none" }
                            ?: (if (form.web != null) priorApi?.signIn else null)
                            ?: "none"
                    // Fields the form leaves empty fall back to the stored API target.
                    TestTargetRequest(
                        id = priorApi?.id,
                        kind = "api",
                        name = priorApi?.name,
                        origin = origin,
                        signIn = signIn,
                        // The form's runner belongs to the API only when no web address is given.
                        runner =
                            (
                                form.runner.takeIf {
                                    // A blank web address counts as none here, so the form's
                                    // runner goes to the API.
                                    form.web == null ||
                                        form.web.isNullOrBlank()
                                }
                            )
                                ?: priorApi?.runner,
                        username = if (signIn == "api-login") form.username.takeIf { form.signIn == "api-login" } ?: priorApi?.username else null,
                        apiAuth = form.apiAuth ?: priorApi?.apiAuth,
                        apiDocs = form.apiDocs ?: priorApi?.apiDocs,
                        secret = if (form.signIn in tokenIns) form.password else null,
                    )
                }
        // Every other stored target is carried over as it is, without a password.
        val others =
            existing
                .filter { it != prior && it != priorApi }
                .map { TestTargetRequest(it.id, it.kind, it.name, it.origin, it.runner, it.signIn, it.username, secret = null, apiAuth = it.apiAuth, apiDocs = it.apiDocs) }
        // Web first, then api, then the rest, so these two become the first of their kind that
        // mergeIntoResponse reads.
        return listOfNotNull(web, api) + others
    }

    /**
     * Lists what is wrong with the given targets: the kind, the address, the way to sign
     * in and what it needs, the API docs, and addresses used by more than one target.
     */
    fun validateRequests(
        targets: List<TestTargetRequest>,
        persistenceProblem: (String?) -> String?,
    ): List<String> {
        val problems = mutableListOf<String>()
        targets.forEach { t ->
            val label = t.name?.trim()?.takeIf { it.isNotEmpty() } ?: t.origin.trim().ifEmpty { if (t.kind == "api") "The API" else "The app" }
            if (t.kind != "web" && t.kind != "api") problems += "$label: ${t.kind} is not a kind of target; use web or api."
            // The id names the target's kept session file, so it keeps to the store's rule.
            t.id?.trim()?.takeIf { it.isNotEmpty() && !it.matches(ExploreStore.ID_PATTERN) }?.let { problems += "$label: $it is not an id: an id is letters, digits and dashes." }
            if (t.origin.isBlank()) {
                problems += "$label: say where it answers on this machine."
            } else {
                // The address is checked in the same trimmed, slash-stripped form that is stored.
                runCatching { OriginParser.parse(t.origin.trim().trimEnd('/')) }.onFailure { problems += "$label: ${it.message ?: ""}" }
            }
            // A web app and an API allow different ways to sign in.
            val allowed = if (t.kind == "api") apiSignIns else signIns
            // The message lists the kinds the target's own kind allows.
            if (t.signIn !in allowed) problems += "$label: ${t.signIn} is not a way to sign in to " + "${if (t.kind == "api") "an API" else "a web app"}; use ${allowed.joinToString()}."
            if (t.signIn == "account" || t.signIn == "api-login") {
                if (t.username.isNullOrBlank()) problems += "$label: signing in needs a username."
            }
            if (t.signIn == "api-login") {
                if (t.apiAuth?.loginPath.isNullOrBlank()) problems += "$label: signing in through the API needs its login endpoint: /api/auth/login."
            }
            if (t.signIn == "token" || t.signIn == "api-login") {
                if (t.apiAuth?.header.isNullOrBlank()) {
                    problems += "$label: say which header carries the token: Authorization."
                }
            }
            if (t.kind == "api") persistenceProblem(t.apiDocs)?.let { problems += "$label: $it" }
        }
        val addresses = targets.map { it.origin.trim().trimEnd('/') }
        addresses.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach {
            problems += "$it is set up twice: one target per address."
        }
        return problems
    }

    /** Requests -> targets + which ids carry a password to store (possibly in secrets). */
    fun resolveTargets(
        requests: List<TestTargetRequest>,
        secrets: Map<String, String>,
        normaliseApiDocs: (String?) -> String?,
    ): Pair<List<TestTarget>, Map<String, String>> {
        // Every explicit id is collected before any id is generated, so a generated id never
        // repeats one given later in the list. For example, ids [null, "web-1"] on two web
        // requests give the first one "web-2".
        val usedIds = requests.mapNotNull { it.id?.trim()?.takeIf(String::isNotEmpty) }.toMutableSet()
        val newSecrets = mutableMapOf<String, String>()
        val targets =
            requests.map { req ->
                val id =
                    req.id?.trim()?.takeIf { it.isNotEmpty() }
                        ?: generateSequence(1) { it + 1 }
                            .map { "${req.kind}-$it" }
                            .first { it !in usedIds }
                            .also { usedIds += it }
                // Trimming and dropping the trailing slash matches the keys used to find a target
                // by origin and to spot duplicates.
                val origin = req.origin.trim().trimEnd('/')
                // A blank password keeps the one already stored under this id, so resaving a
                // target without retyping its password keeps it.
                val password = req.secret.takeIf { !it.isNullOrBlank() } ?: secrets[id]
                // The password is kept only under a way to sign in that can use it.
                val hasPassword = req.signIn in credIns && password != null
                // hasPassword is true only when password is non-null.
                if (hasPassword) newSecrets[id] = password!!
                TestTarget(
                    id = id,
                    kind = req.kind,
                    name = req.name?.trim()?.takeIf { it.isNotEmpty() } ?: hostAndPort(origin),
                    origin = origin,
                    runner = req.runner?.takeIf { it.isNotBlank() },
                    signIn = req.signIn,
                    username = req.username?.trim()?.takeIf { it.isNotEmpty() }?.takeIf { req.signIn == "account" || req.signIn == "api-login" },
                    hasSecret = hasPassword,
                    apiAuth = req.apiAuth?.takeIf { req.signIn in tokenIns }?.withFieldDefaults(),
                    apiDocs = if (req.kind == "api") normaliseApiDocs(req.apiDocs) else null,
                )
            }
        return targets to newSecrets
    }

    /**
     * Copies the targets into the response, together with the older single-address
     * fields taken from the first web and the first api target.
     */
    fun mergeIntoResponse(
        setup: TestSetupResponse,
        targets: List<TestTarget>,
    ): TestSetupResponse {
        val web = targets.firstOrNull { it.kind == "web" }
        val api = targets.firstOrNull { it.kind == "api" }
        // The single-address sign-in fields describe one target: the first web target, else the
        // first api target.
        val signedInAs = web ?: api
        return setup.copy(
            targets = targets,
            web = web?.origin,
            api = api?.origin,
            runner = web?.runner ?: api?.runner,
            signIn = signedInAs?.signIn ?: "none",
            username = signedInAs?.username,
            hasPassword = signedInAs?.hasSecret ?: false,
            sessionKept = web?.sessionKept ?: false,
            apiAuth = api?.apiAuth,
            apiDocs = api?.apiDocs ?: setup.apiDocs,
        )
    }

    /** The target at an origin, else the first web target, else the first target. */
    fun findTargetByOrigin(
        targets: List<TestTarget>,
        origin: String?,
    ): TestTarget? {
        val key = origin?.trim()?.trimEnd('/')
        // Stored origins are trimmed and have no trailing slash, so the key is shaped the same way
        // before the exact match.
        return targets.firstOrNull { it.origin == key }
            ?: targets.firstOrNull { it.kind == "web" }
            ?: targets.firstOrNull()
    }

    /** "https://app.example:8080" -> "app.example:8080"; the URL itself when it has no host. */
    fun hostAndPort(url: String): String =
        runCatching {
            val uri = URI(url)
            "${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
        }.getOrNull()?.takeIf { it != "null" } ?: url

    /**
     * Trims the fields, drops an empty login path and fills blank field names with
     * email, password and token.
     */
    private fun TestApiAuth.withFieldDefaults(): TestApiAuth =
        copy(
            header = header.trim(),
            loginPath = loginPath?.trim()?.takeIf { it.isNotEmpty() },
            userField = userField.trim().ifEmpty { "email" },
            passwordField = passwordField.trim().ifEmpty { "password" },
            tokenPath = tokenPath.trim().ifEmpty { "token" },
        )
}
