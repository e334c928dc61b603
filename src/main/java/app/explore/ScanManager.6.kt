package app.explore

import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestScreenLinkResponse
import com.altatix.client.response.TestScreenResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.testpilot.plan.PlanBrief
import com.altatix.testpilot.scenario.ApiContract
import com.altatix.testpilot.scenario.SourceExcerpt

/** Turns a scanned project, its screens, links and setup into a [PlanBrief]. */
internal class ScanManager(
    private val store: ProjectStore,
    private val contracts: ContractStore,
    private val functionSource: FunctionSource?,
    private val factSource: FactSource?,
) : ScanService {
    /**
     * Context files are read through the unscoped function source, while implementation excerpts
     * use the client scoped to project.path.
     */
    private suspend fun buildPlan(
        project: TestProjectResponse,
        path: String,
        screens: List<TestScreenResponse>,
        flows: List<TestScreenLinkResponse>,
        setting: TestSetupResponse,
    ): PlanBrief {
        // Scope function clients to this project's path.
        val scopedFunctions = functionSource?.let { scopedFunctionSource(it, project.path) }
        // Endpoints from the scoped function source; any failure yields an empty list.
        val endpoints = runCatching { scopedFunctions?.listEndpoints().orEmpty() }.getOrDefault(emptyList())

        // Best-effort contract: a failed fetch yields null.
        val contract: ApiContract? = runCatching { contracts.fetch(project.id) }.getOrNull()
        // With a contract, the result of its `with` replaces the raw endpoint list, so the API
        // hints, screen mapping and fallback fact targets below all use it; without one, the raw
        // list is used.
        val apiEndpoints = contract?.with(endpoints) ?: endpoints

        // API index keyed `METHOD path`. Only endpoints the contract could resolve
        // a value for are included.
        val apiHints: Map<String, String> = contract?.let { c ->
            apiEndpoints.mapNotNull { e ->
                c.of(e)?.let { p -> "${e.method.uppercase()} ${e.path}" to p }
            }.toMap()
        }.orEmpty()

        // Which files implement each screen.
        val implFiles = ScanMapping.screenImplFiles(screens, apiEndpoints)

        // Source excerpts of those implementation files, read through the scoped client.
        val excerpts: List<SourceExcerpt> = scopedFunctions?.let { fn ->
            ScanMapping.buildExcerpts(implFiles) { file -> fn.readFile(file) }
        }.orEmpty()

        // Whole-file excerpts for every file listed in the setup's context; files
        // that cannot be read are skipped.
        val contextExcerpts = setting.context.mapNotNull { rel ->
            functionSource?.readFile(rel)?.let { body ->
                SourceExcerpt(rel, 1, body.lines().size, body)
            }
        }

        // Fact targets are the mapped implementation files; with none mapped, fall
        // back to up to 12 distinct endpoint files.
        val targets = implFiles.keys.ifEmpty {
            // distinct() runs before take(12), so repeated files don't use up slots; e.g. 30
            // endpoints spread over 5 files give 5 targets.
            apiEndpoints.map { it.file }.distinct().take(12)
        }
        // With no fact source, both the facts and the hashes are empty.
        val loadedFacts = factSource?.loadAll(targets).orEmpty()
        // Facts from all files go into one table; if a file comes back twice, the hash map keeps
        // the later entry.
        val facts = FactTable(loadedFacts.flatMap { it.facts })
        // Content hash per file.
        val factHashes = loadedFacts.associate { it.file to it.hash }

        // contextSource is null when no contract was fetched.
        return PlanBrief(
            project = path,
            api = setting.api,
            screens = screens,
            flows = flows,
            endpoints = apiEndpoints,
            implementations = excerpts,
            pageModels = contextExcerpts,
            facts = facts,
            factHashes = factHashes,
            contextSource = contract?.source,
            apiHints = apiHints,
            root = project.root,
        )
    }

    companion object
}
