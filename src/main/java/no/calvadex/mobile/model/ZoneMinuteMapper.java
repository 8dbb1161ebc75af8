/*
 * Converts one JSON object of the zone array into a Kotlin pair of its "z" zone id and its "m"
 * minutes, for use by ValidMinutesPerZoneDef's parse. Checked JSON errors are rethrown unchanged
 * through sneakyThrow.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class ZoneMinuteMapper extends Lambda implements Function1 {
    public static final ZoneMinuteMapper INSTANCE = new ZoneMinuteMapper();

    @Override
    public final Object invoke(Object obj) {
        // getInt throws the checked JSONException when a key is missing or not numeric, which
        // invoke cannot declare, so the catch passes it on through sneakyThrow.
        try {
            JSONObject item = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(item, "it");
            return kotlin.TuplesKt.to(Integer.valueOf(item.getInt("z")), Integer.valueOf(item.getInt("m")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    ZoneMinuteMapper() {
        super(1);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is; the
        // RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
