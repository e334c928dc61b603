package com.altatix.client.request

/** A project to add or rename: its name and the subfolder of the open folder it sits in ("" for the root). */
data class TestProjectRequest(val name: String, val path: String = "")
