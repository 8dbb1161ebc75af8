/*
 * Maps each zone id to a number of valid minutes and converts that map to and from JSON and a
 * Parcel. JSON is an array of objects with keys "z" and "m", which Companion.parse reads back
 * through ZoneMinuteMapper. The Parcel form is the entry count followed by key and value ints,
 * which ZoneCreator reads back into a LinkedHashMap. Both readers keep the order in which entries
 * were written.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition that for each zone id -> valid-for-minutes
 */
public final class ValidMinutesPerZoneDef implements Parcelable {

    public static final Parcelable.Creator<ValidMinutesPerZoneDef> CREATOR;
    public static final Companion Companion = new Companion();
    public final Map<Integer, Integer> zoneToMinutes;

    static {
        CREATOR = (Parcelable.Creator) new ValidMinutesPerZoneDef.ZoneCreator();
    }

    /**
     * Writes one object per entry in the map's iteration order; for example {5→30, 7→60} becomes
     * [{"z":5,"m":30},{"z":7,"m":60}].
     */
    public final String toJson() throws JSONException {
        JSONArray jsonRootArray = new JSONArray();
        Iterator<Entry<Integer, Integer>> iterator = (zoneToMinutes.entrySet()).iterator();

        while (iterator.hasNext()) {
            Entry<Integer, Integer> entry = iterator.next();
            JSONObject e = new JSONObject();
            e.put("z", entry.getKey().intValue());
            e.put("m", entry.getValue().intValue());
            jsonRootArray.put((Object) e);
        }

        String json = jsonRootArray.toString();
        Intrinsics.checkNotNullExpressionValue(json, "jsonRootArray.toString()");
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the entry count first, then the key and value of each entry, in the same order that
     * createFromParcel reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        Map<Integer, Integer> map = this.zoneToMinutes;
        out.writeInt(map.size());
        Iterator<Entry<Integer, Integer>> iterator = (map.entrySet()).iterator();

        while (iterator.hasNext()) {
            Entry<Integer, Integer> entry = iterator.next();
            int value = entry.getKey().intValue();
            out.writeInt(value);
            value = entry.getValue().intValue();
            out.writeInt(value);
        }

    }

    public ValidMinutesPerZoneDef(Map<Integer, Integer> zoneToMinutes) {
        Intrinsics.checkNotNullParameter(zoneToMinutes, "zoneToMinutes");
        this.zoneToMinutes = zoneToMinutes;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Reads the JSON array that toJson writes. */
        public final ValidMinutesPerZoneDef parse(String json) throws JSONException {
            // Turns each array element into a zone-to-minutes pair with ZoneMinuteMapper and
            // copies the result into a LinkedHashMap, which keeps the array's order.
            return new ValidMinutesPerZoneDef(new LinkedHashMap<Integer, Integer>(no.calvadex.mobile.i.datetime.JsonUtilsKt.toMap(new JSONArray(json), ZoneMinuteMapper.INSTANCE)));
        }
    }

    private static final class ZoneCreator implements Parcelable.Creator {

        @Override
        public Object[] newArray(int size) {
            return (Object[]) (new ValidMinutesPerZoneDef[size]);
        }

        @Override
        public ValidMinutesPerZoneDef createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            int size = parcel.readInt();
            // The count written first sizes the map, and the LinkedHashMap keeps entries in the
            // order they were written.
            LinkedHashMap zoneToMinutes = new LinkedHashMap(size);

            for (int i = 0; i != size; ++i) {
                // Java evaluates arguments left to right, so the first readInt is the zone key and
                // the second is its minutes, matching writeToParcel.
                zoneToMinutes.put(parcel.readInt(), parcel.readInt());
            }

            Map m = (Map) zoneToMinutes;
            ValidMinutesPerZoneDef def = new ValidMinutesPerZoneDef(m);
            return def;
        }
    }
}
