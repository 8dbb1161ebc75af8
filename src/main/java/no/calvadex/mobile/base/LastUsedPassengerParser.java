/*
 * Function object that turns one JSON passenger entry into a pair of its "pi" and "c" integers.
 * PassengersPrefs applies it to each array element when building its map of last used passengers.
 */
package no.calvadex.mobile.base;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LastUsedPassengerParser extends Lambda implements Function1 {
    public static final LastUsedPassengerParser INSTANCE = new LastUsedPassengerParser();

    LastUsedPassengerParser() {
        // Arity 1 tells the Kotlin Lambda base class that the function takes one argument.
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        try {
            // An argument that is not a JSONObject fails this cast. A missing or non-integer "pi"
            // or "c" makes getInt throw JSONException, which reaches the caller unwrapped.
            JSONObject json = (JSONObject) o;
            Intrinsics.checkNotNullParameter(json, "it");
            return kotlin.TuplesKt.to(Integer.valueOf(json.getInt("pi")), Integer.valueOf(json.getInt("c")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged through the unchecked function interface
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
