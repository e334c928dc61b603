package com.altatix.client.request

/**
 * A test case as written or sent: what it is ([title], [kind] "api" or "web", [mode] "test" or
 * "observe", the app's [origin]), how it is filed ([group], [priority], [category], [module],
 * [useCase]), the [intents] it checks with their [basis], the [screens] it goes through, and its
 * body: API [steps] with shared [headers], recorded [web] steps, or a Playwright [spec].
 * [sources] maps each source file it relies on to the hash it had.
 */
data class TestCaseRequest(
    val title: String,
    val kind: String,
    val origin: String,
    val mode: String = "test",
    val runner: String? = null,
    val notes: String? = null,
    val group: String? = null,
    val priority: String? = null,
    val category: String? = null,
    val intents: List<String> = emptyList(),
    val screens: List<String> = emptyList(),
    val basis: List<TestBasis> = emptyList(),
    val sources: Map<String, String> = emptyMap(),
    val steps: List<TestStepRequest> = emptyList(),
    val web: List<TestWebStep> = emptyList(),
    val spec: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val useCase: String? = null,
    val module: String? = null,
)
