package app.explore

/** Returns [source] itself for an empty prefix, else a view limited to files under [prefix]. */
fun scoped(source: ScenarioSource, prefix: String): ScenarioSource =
    if (prefix.trim('/').isEmpty()) source else PrefixFilteredSource(source, prefix)
