package app.explore;

import com.altatix.testpilot.scenario.ApiEndpoint;
import com.altatix.testpilot.scenario.AppPage;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * A source of the API surface an LLM may plan flows from: the contract as {@link ApiEndpoint}s and,
 * for a UI target, the app's screens as {@link AppPage}s.
 */
public interface ScenarioSource {

    /**
     * The deployment root every relative endpoint resolves against, or null when none is known.
     */
    public default String getRoot() {
        // Null by default, so callers must cope with relative endpoints that have no root to
        // resolve against.
        return null;
    }

    /** The contract to plan from. */
    public Object fetchEndpoints(Continuation<? super List<ApiEndpoint>> continuation);

    /**
     * The rendered text of an app page, for an LLM planner to read.
     */
    public Object fetchPage(String page, Continuation<? super String> continuation);

    /** The app's pages the target exposes; none by default. */
    public default Object listAppPages(Continuation<? super List<AppPage>> continuation) {
        // Delegates to the static helper so an override can still fall back to the default.
        return defaultAppPages(this, continuation);
    }

    /** Default for {@link #listAppPages}: no pages. */
    public static Object defaultAppPages(ScenarioSource source, Continuation<? super List<AppPage>> continuation) {
        // Empty list, not null, returned without suspending, so a target with no UI simply lists
        // no pages.
        return CollectionsKt.emptyList();
    }

    /** The screen/module names an app exposes; none by default. */
    public default Object listPageNames(Continuation<? super List<String>> continuation) {
        // Delegates to the static helper so an override can still fall back to the default.
        return defaultPageNames(this, continuation);
    }

    /** Default for {@link #listPageNames}: no names. */
    public static Object defaultPageNames(ScenarioSource source, Continuation<? super List<String>> continuation) {
        // Empty list, not null, so callers can iterate without a null check.
        return CollectionsKt.emptyList();
    }
}
