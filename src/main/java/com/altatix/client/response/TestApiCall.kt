package com.altatix.client.response

/**
 * One call an API explore made: its id ("c1", "c2"...), method and path, the status it got, how long
 * it took ([ms]) and how many bytes came back ([answered]), the answer's content type, and the
 * described operation it matched with where the code declares it.
 */
data class TestApiCall(
    val id: String,
    val method: String,
    val path: String,
    val status: Int,
    val ms: Long,
    val answered: Int,
    val contentType: String? = null,
    val operation: String? = null,
    val source: String? = null,
)
