package app.explore

/** One request an [HttpSession] sends: [url] is absolute, [body] null for none. */
class ApiRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val timeoutMs: Long,
)
