package app.explore

import com.altatix.testpilot.facts.ScreenOutline
import com.altatix.testpilot.scenario.AppPage

/** The page's element outline, read from the page's file. */
private suspend fun loadPageOutline(outline: OutlineCache, page: AppPage): ScreenOutline =
  outline.collectOutline(page.file)

/** The outline of [page]'s file, as the explorer asks for it. */
internal suspend fun OutlineCache.outlineOf(page: AppPage): ScreenOutline = loadPageOutline(this, page)
