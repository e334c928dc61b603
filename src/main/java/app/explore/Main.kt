package app.explore

/** The start: reads the settings, builds the program once and serves it on 127.0.0.1. */
fun main() {
    val settings = Settings.fromEnv()
    val backend = Backend(settings)
    val server = HttpApi(routes(backend)).start(settings.port)
    println("Serving http://127.0.0.1:${server.address.port}${HttpApi.PREFIX} (data in ${settings.dataDir})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(0); backend.close() })
}
