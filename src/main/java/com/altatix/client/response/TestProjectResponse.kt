package com.altatix.client.response

/** A recorded project: the folder it was recorded for ([root]), its name and subfolder. */
data class TestProjectResponse(
    val id: String,
    val root: String,
    val name: String,
    val path: String,
    val createdAt: Long,
    val updatedAt: Long,
)
