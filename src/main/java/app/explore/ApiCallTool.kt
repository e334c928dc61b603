package app.explore

import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiCallBodies
import com.altatix.testpilot.apiexplore.ApiCallMade
import java.io.IOException
import tools.jackson.databind.JsonNode

/**
 * The call_api tool of an API explore: fills in the run token, lets [ExploreRequestGuard] refuse what an explore
 * must not send, sends the rest, records the call with the ids it answered and the earlier ids it used, and tells
 * the run.
 */
internal class ApiCallTool(private val run: ApiExploreAgent.ExploreRun) {
    /** Sends the call the model asked for and answers what came back, or refuses it with a [ToolError]. */
    suspend fun callApi(args: JsonNode): String {
        val method = ArgReader.requireString(args, "method").uppercase()
        val path = ArgReader.requireString(args, "path").replace("{run}", run.runTag)
        val body = ArgReader.optionalString(args, "body")?.replace("{run}", run.runTag)
        ExploreRequestGuard.checkRequest(method, path, body, run.brief.writes, run.runTag, run.seenIds)
            ?.let { throw ToolError(it) }
        val result = try {
            run.session.request(method, path, body)
        } catch (e: IllegalArgumentException) {
            throw ToolError(e.message.orEmpty())
        } catch (e: IOException) {
            throw ToolError("$method $path did not reach the API at ${run.brief.origin}: ${e.message ?: e::class.simpleName}")
        }
        val response = result.response
        val text = response.body.decodeToString()
        val operation = run.brief.operations.firstOrNull { it.matches(method, path) }
        val call = TestApiCall(
            id = "c${run.calls.size + 1}",
            method = method,
            path = path,
            status = response.statusCode,
            ms = response.ms,
            answered = response.body.size,
            contentType = response.headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                ?.value?.substringBefore(';')?.trim(),
            operation = operation?.key,
            source = operation?.source,
        )
        val ids = JsonShapeSummary.collectIdValues(text)
        // Read before this call's own ids are indexed, so a call never links to itself.
        val used = run.parseLinks(call.id, path, body)
        ids.forEach { (name, values) -> values.forEach { value -> run.linkIndex[value] = call.id to name } }
        // What a POST made may be changed or deleted later in the run: the made record's own id, not the ids it names.
        if (method == "POST" && response.statusCode in 200..299) ids.filterKeys { it.lowercase() in OWN_IDS }.values.firstOrNull()?.firstOrNull()?.let { run.seenIds += it }
        run.calls += call
        run.links += used
        run.callback(ApiCallMade(call, TestApiCallBodies(result.headers, body, response.headers, text), used))
        return run.formatCallResult(call, text, ids, used)
    }

    private companion object {
        /** The fields that hold a record's own id; the other id-like ones (ownerId…) name other records. */
        val OWN_IDS = setOf("id", "uuid")
    }
}
