package app.explore

import com.altatix.testpilot.scenario.AppPage

/**
 * The keys and paths of the screens a scan keeps: a screen is its route ([UrlPathNormalizer]), and
 * a state reached in place on it (a dialog, a tab) its route with the kind and label after a "#".
 */
object ScreenPaths {
    fun screenKey(url: String, pages: List<AppPage>, kind: String? = null, label: String? = null): String =
        UrlPathNormalizer.normalizeLabeled(url, pages, kind, label)

    fun screenPath(url: String, kind: String, label: String): String = UrlPathNormalizer.labelKey(url, kind, label)

    /** The code's route of [url]. */
    fun route(url: String, pages: List<AppPage>): String = UrlPathNormalizer.normalize(url, pages)

    /** A screen path as a person reads it: "/clients (Dialog: New client)". */
    fun describe(path: String): String =
        if ('#' in path) "${path.substringBefore('#')} (${path.substringAfter('#')})" else path
}
