/*
 * Holds the server port, data folder, AI endpoint, key and model names, Chromium binary and
 * Playwright folder. fromEnv builds it from TESTPILOT_* environment variables, and any that is
 * unset or blank keeps the constructor default, which is null for the AI fields.
 */
package app.explore

import java.nio.file.Path

/** The program's settings, each from an environment variable with a default (README lists them). */
data class Settings(
    val port: Int = 8765,
    val dataDir: Path = Path.of(System.getProperty("user.home"), ".testpilot"),
    val aiBaseUrl: String? = null,
    val aiKey: String? = null,
    val aiModel: String? = null,
    val aiLightModel: String? = null,
    val chromiumPath: String = "/usr/bin/chromium",
    val playwrightDir: Path = Path.of("src/main/playwright"),
) {
    /**
     * The only place the environment is read; the constructor alone never looks at it.
     */
    companion object {
        /**
         * Takes the environment as a map, System.getenv() unless one is passed.
         */
        fun fromEnv(env: Map<String, String> = System.getenv()): Settings {
            // A default instance is built only to read its values, so each default is written
            // once, in the constructor.
            val defaults = Settings()
            // A variable set to blanks counts as unset. TESTPILOT_PORT="abc" is not blank, so
            // toInt throws NumberFormatException instead of falling back to 8765.
            fun value(name: String) = env[name]?.takeIf { it.isNotBlank() }
            return Settings(
                port = value("TESTPILOT_PORT")?.toInt() ?: defaults.port,
                dataDir = value("TESTPILOT_DATA")?.let(Path::of) ?: defaults.dataDir,
                aiBaseUrl = value("TESTPILOT_AI_BASE_URL"),
                aiKey = value("TESTPILOT_AI_KEY"),
                aiModel = value("TESTPILOT_AI_MODEL"),
                aiLightModel = value("TESTPILOT_AI_LIGHT_MODEL"),
                chromiumPath = value("TESTPILOT_CHROMIUM") ?: defaults.chromiumPath,
                playwrightDir = value("TESTPILOT_PLAYWRIGHT")?.let(Path::of) ?: defaults.playwrightDir,
            )
        }
    }
}
