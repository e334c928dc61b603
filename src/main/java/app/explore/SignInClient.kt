/*
 * Produces the header name and value used to authorize calls to an API, signing in only when no
 * token is kept. authorize takes the stored token or calls login, which joins the base URL and
 * configured login path, posts the user and password under the configured field names, and reads
 * the token from the answer by a dotted path. Every failure of the sign-in, from missing setup to
 * an unreachable host, a rejected status or an absent token, surfaces as an ApiRequestException.
 */
package app.explore

import com.altatix.client.Json
import com.altatix.testpilot.ApiAccess
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** The API explore's name for the sign-in client. */
typealias LoginClient = SignInClient

class SignInClient(
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    /**
     * A kept token skips the network entirely; the pair is ready to pass as a request header.
     */
    suspend fun authorize(url: String, api: ApiAccess): Pair<String, String> {
        val token = api.token ?: login(url, api)
        return api.auth.header to buildAuthorizationHeader(api.auth.header, token)
    }

    /** [authorize], as the API explore calls it. */
    suspend fun signIn(url: String, api: ApiAccess): Pair<String, String> = authorize(url, api)

    suspend fun login(baseUrl: String, api: ApiAccess): String {
        val creds = api.login ?: throw ApiRequestException(
            "No token is kept, and no account to sign in with: give one in Set up.",
        )
        val endpoint = api.auth.loginPath.orEmpty().trim().takeIf { it.isNotEmpty() }
            ?: throw ApiRequestException("Set up names no login endpoint to sign in at.")
        val url = baseUrl.trimEnd('/') + "/" + endpoint.removePrefix("/")

        val body = Json.mapper.writeValueAsString(
            mapOf(api.auth.userField to creds.userName, api.auth.passwordField to creds.password),
        )
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()

        val response = try {
            // Runs the blocking send on the IO dispatcher, so cancelling the coroutine interrupts
            // the waiting thread.
            runInterruptible(Dispatchers.IO) {
                client.send(request, HttpResponse.BodyHandlers.ofString())
            }
        } catch (e: IOException) {
            throw ApiRequestException("Could not reach POST $endpoint at $baseUrl: ${e.message ?: e::class.simpleName}")
        }

        if (response.statusCode() !in 200..299) {
            throw ApiRequestException(
                "POST $endpoint answered ${response.statusCode()}: the account was not taken" +
                    describeBody(response.body()),
            )
        }
        return extractToken(response.body(), api.auth.tokenPath)
            ?: throw ApiRequestException(
                "POST $endpoint answered ${response.statusCode()}, but no token is at " +
                    "\"${api.auth.tokenPath}\" in its answer" + describeBody(response.body()),
            )
    }

    companion object AuthHelpers {
        /** Keeps an API login's [token] in the target's [session] file, where the setup reads it. */
        fun keepToken(session: Path, token: String) {
            Files.createDirectories(session.parent)
            Files.writeString(session, Json.write(mapOf("token" to token)))
        }

        /**
         * A bare token for an Authorization header gets a Bearer prefix; a value already holding a
         * space, such as "Basic abc", or any other header name is sent trimmed as is.
         */
        fun buildAuthorizationHeader(header: String, value: String): String =
            if (header.equals("Authorization", ignoreCase = true) && !value.trim().contains(' ')) {
                "Bearer ${value.trim()}"
            } else {
                value.trim()
            }

        // Follows a dotted path (an optional leading "$" is ignored) to a non-blank string node.
        fun extractToken(body: String, path: String): String? {
            // Unparsable JSON yields null rather than an exception, so login reports it as a
            // missing token.
            var node: JsonNode = runCatching { Json.mapper.readTree(body) }.getOrNull() ?: return null
            // E.g. "$.data.token" becomes the segments data and token; a blank path leaves the
            // root node, which then must itself be a string.
            for (segment in path.trim().removePrefix("$").trim('.').split('.').filter { it.isNotEmpty() }) {
                node = node[segment] ?: return null
            }
            if (!node.isString) return null
            return node.asString().trim().takeIf { it.isNotEmpty() }
        }

        private fun describeBody(body: String): String {
            // Looks only at the first line, so a body starting with an empty line gives just "."
            // to end the error sentence.
            val first = body.lineSequence().firstOrNull()?.trim().orEmpty()
                .takeIf { it.isNotEmpty() } ?: return "."
            return ": $first"
        }
    }
}
