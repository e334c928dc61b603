package app.explore

/** Returns this source itself for an empty prefix, else a view limited to files under [prefix]. */
fun ScenarioSource.scoped(prefix: String): ScenarioSource =
    if (prefix.trim('/').isEmpty()) this else PrefixFilteredSource(this, prefix)
