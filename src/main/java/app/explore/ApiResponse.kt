package app.explore

/** What an [HttpSession] got back: the status, the body's bytes, the headers (one value each) and how long it took. */
class ApiResponse(
    val statusCode: Int,
    val body: ByteArray,
    val headers: Map<String, String>,
    val ms: Long,
)
