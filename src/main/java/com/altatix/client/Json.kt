package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper of the HTTP API and the stored records (Jackson 3 with its Kotlin module). */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /** [value] as a JSON string. */
    fun write(value: Any): String = mapper.writeValueAsString(value)
}
