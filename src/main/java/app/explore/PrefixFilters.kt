package app.explore

/** Returns [source] itself for an empty prefix, else a view limited to files under [prefix]. */
fun scoped(source: ScenarioSource, prefix: String): ScenarioSource =
    if (prefix.trim('/').isEmpty()) source else PrefixFilteredSource(source, prefix)

/** [scoped], called on the source. */
@JvmName("scopedSource")
fun ScenarioSource.scoped(prefix: String): ScenarioSource = scoped(this, prefix)
