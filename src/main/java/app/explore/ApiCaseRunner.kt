package app.explore

import com.altatix.automator.api.ApiCase
import com.altatix.automator.api.ApiCaseFinished
import com.altatix.automator.api.ApiCaseResult
import com.altatix.automator.api.ApiStep
import com.altatix.automator.api.ApiStepResult
import com.altatix.automator.api.JsonCheck
import com.altatix.client.Json
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * The API case engine: runs an [ApiCase] step by step over an [HttpSession] from [sessionFactory] (by default one
 * with no kept session).
 */
class ApiCaseRunner(private val sessionFactory: () -> HttpSession = { FileSession(null) }) {

    /**
     * Runs [test] against [baseUrl]: each step's [ApiStepResult] as it ends, then [ApiCaseFinished]. `{name}` in a
     * step takes the value [execution] gives it, or one an earlier step saved. The run stops at the first step that
     * fails (FAILED) or cannot reach the app (ERROR).
     */
    fun streamCase(test: ApiCase, baseUrl: String, execution: Map<String, String>): Flow<Any> = flow {
        val startedAt = System.currentTimeMillis()
        val values = execution.toMutableMap()
        val results = mutableListOf<ApiStepResult>()
        var status = ApiCaseResult.Status.PASSED
        sessionFactory().use { session ->
            for ((index, step) in test.steps.withIndex()) {
                val result = runStep(session, index, step, test.headers, baseUrl, values)
                results += result
                emit(result)
                if (!result.passed) {
                    status = if (result.error != null) ApiCaseResult.Status.ERROR else ApiCaseResult.Status.FAILED
                    break
                }
            }
        }
        emit(ApiCaseFinished(ApiCaseResult(status, startedAt, System.currentTimeMillis(), steps = results)))
    }

    private suspend fun runStep(
        session: HttpSession,
        index: Int,
        step: ApiStep,
        shared: Map<String, String>,
        baseUrl: String,
        values: MutableMap<String, String>,
    ): ApiStepResult {
        fun fill(text: String) = PLACEHOLDER.replace(text) { values[it.groupValues[1]] ?: it.value }
        val query = step.query.entries.joinToString("&") { (name, value) -> "${encode(name)}=${encode(fill(value))}" }
        val url = baseUrl.trimEnd('/') + fill(step.path) + if (query.isEmpty()) "" else "?$query"
        val body = step.json?.let { fill(Json.write(it)) } ?: step.body?.let(::fill)
        val headers = (if (step.json != null) mapOf("Content-Type" to "application/json") else emptyMap()) +
            (shared + step.headers).mapValues { fill(it.value) }
        val response = try {
            runInterruptible(Dispatchers.IO) {
                session.send(ApiRequest(step.method, url, headers, body?.toByteArray(), step.timeoutMs ?: 30_000))
            }
        } catch (e: IOException) {
            return ApiStepResult(
                index, step.name, step.method, url, passed = false, requestHeaders = headers, requestBody = body,
                error = "Could not reach the app: ${e.message ?: e::class.simpleName}",
            )
        }
        val text = response.body.decodeToString()
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull()
        val expect = step.expect
        val failures = buildList {
            val expected = expect.status
            if (expected != null && response.statusCode != expected) add("Expected status $expected, got ${response.statusCode}.")
            if (expected == null && response.statusCode >= 400) add("Expected a success, got ${response.statusCode}.")
            expect.headers.forEach { (name, value) ->
                val got = response.headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
                if (got == null || value !in got) add("Expected header $name: $value, got ${got ?: "none"}.")
            }
            expect.maxMs?.let { if (response.ms > it) add("Took ${response.ms} ms, more than $it ms.") }
            expect.json.forEach { check -> if (json == null) add("${check.path}: the answer is not JSON.") else jsonProblem(json, check) }
        }
        val saved = step.save.mapNotNull { (name, path) ->
            json?.let { at(it, path) }?.takeUnless { it.isMissingNode }?.let { name to if (it.isValueNode) it.asString() else it.toString() }
        }.toMap()
        values += saved
        return ApiStepResult(
            index, step.name, step.method, url, passed = failures.isEmpty(), requestHeaders = headers, requestBody = body,
            status = response.statusCode, responseHeaders = response.headers, responseBody = text, elapsedMs = response.ms,
            saved = saved, failures = failures,
        )
    }

    /** Adds the failure of [check] on the answer [root], if it does not hold. */
    private fun MutableList<String>.jsonProblem(root: JsonNode, check: JsonCheck) {
        val node = at(root, check.path)
        val found = !node.isMissingNode
        when {
            check.present != null && check.present != found -> add(if (found) "${check.path} is there." else "${check.path} is missing.")
            !found -> if (check.present == null) add("${check.path} is missing.")
            // A stored case reads "equalTo": null back as a JSON null: no check, as when it is left out.
            check.equalTo != null && !check.equalTo.isNull && node != check.equalTo -> add("${check.path} is $node, not ${check.equalTo}.")
            check.type != null && typeOf(node) != check.type.lowercase() && !(check.type == "number" && typeOf(node) == "integer") ->
                add("${check.path} is ${typeOf(node)}, not ${check.type}.")
            check.contains != null && check.contains !in (if (node.isValueNode) node.asString() else node.toString()) ->
                add("${check.path} does not contain “${check.contains}”.")
        }
    }

    /** The JSON type of [node] as a check names it; a whole number is an "integer". */
    private fun typeOf(node: JsonNode) = if (node.isIntegralNumber) "integer" else node.nodeType.name.lowercase()

    /** The node at [path] ("$.items[0].id") in [root]; a missing node when there is none. */
    private fun at(root: JsonNode, path: String): JsonNode =
        STEP.findAll(path.removePrefix("$")).fold(root) { node, part ->
            part.groups[1]?.let { node.path(it.value) } ?: node.path(part.groupValues[2].toInt())
        }

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    private companion object {
        val PLACEHOLDER = Regex("""\{(\w+)\}""")
        val STEP = Regex("""\.([^.\[]+)|\[(\d+)\]""")
    }
}
