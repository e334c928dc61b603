package com.altatix.client.response

/**
 * A test conversation: its [id], [project] and the app's [origin]; its [phase] ("understand",
 * "planned", "confirmed", "ran") and whether the agent is [running]; the transcript ([entries]);
 * the [plan], the [spec] and its steps ([specSteps]); how runs are watched ([watch]); the [model]
 * in use, the fixes left ([fixesLeft]) and the test's [title].
 */
data class TestChatResponse(
    val id: String,
    val project: String,
    val origin: String,
    val phase: String,
    val running: Boolean,
    val entries: List<TestChatEntry>,
    val plan: TestChatPlan? = null,
    val spec: String? = null,
    val specSteps: List<TestChatSpecStep> = emptyList(),
    val watch: TestChatWatch = TestChatWatch(),
    val model: String? = null,
    val fixesLeft: Int = 2,
    val title: String? = null,
)
