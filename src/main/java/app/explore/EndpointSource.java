package app.explore;

import com.altatix.testpilot.scenario.ApiEndpoint;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * A source of the app's API surface and the data its calls need. By default a source knows no
 * base URL and lists no stored names or ids; a source that can read them overrides:
 *
 * <ul>
 *   <li>{@link #listNamesFor} — names stored for a type;
 *   <li>{@link #listIdsInRange} — ids inside a numeric range.
 * </ul>
 */
public interface EndpointSource {

    /** The endpoints to scan. */
    Object fetchEndpoints(Continuation<? super List<ApiEndpoint>> $completion);

    /** The app's base URL, or {@code null} when the source knows none. */
    default Object fetchBaseUrl(Continuation<? super String> $completion) {
        // Goes through the static helper, so an implementation that overrides this method can
        // still fall back to the default by calling defaultBaseUrl.
        return defaultBaseUrl(this, $completion);
    }

    /** Default for {@link #fetchBaseUrl}: no base URL. */
    static Object defaultBaseUrl(EndpointSource source, Continuation<? super String> $completion) {
        // Returns null at once without suspending, so the caller gets "no base URL" as the result
        // and the continuation is never resumed.
        return null;
    }

    /** Names actually stored for a type. */
    default Object listNamesFor(String typeFqn, Continuation<? super List<String>> $completion) {
        // Goes through the static helper so an override can still reach the default.
        return defaultNamesFor(this, typeFqn, $completion);
    }

    /** Default for {@link #listNamesFor}: no names. */
    static Object defaultNamesFor(EndpointSource source, String typeFqn, Continuation<? super List<String>> $completion) {
        // Returns an empty list, never null, and ignores typeFqn, so callers can iterate the
        // result without a null check.
        return CollectionsKt.emptyList();
    }

    /** Candidate ids in a range, for a typed numeric adjustable. */
    default Object listIdsInRange(long from, long to, Continuation<? super List<String>> $completion) {
        return defaultIdsInRange(this, from, to, $completion);
    }

    /** Default for {@link #listIdsInRange}: no ids. */
    static Object defaultIdsInRange(EndpointSource source, long from, long to, Continuation<? super List<String>> $completion) {
        // Neither from nor to is checked, so even an inverted range such as 10 to 1 yields an
        // empty list here.
        return CollectionsKt.emptyList();
    }
}
