/*
 * Reads values with JSON nulls taken as defaults, or reads them directly, and copies between
 * org.json arrays and Java arrays or collections. All methods are static and keep no state.
 */
package no.calvadex.mobile.util;

import android.util.JsonReader;
import android.util.JsonToken;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.Collection;

/**
 * Static helpers for reading JSON: the streaming JsonReader values of the cache loaders (a JSON
 * null reads as "", 0 or false) and conversions between JSONArray and plain arrays.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String readString(JsonReader reader) throws IOException {
        // Consuming the null with nextNull moves the reader past it, so the caller's next read
        // sees the following token.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    public static int readInt(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0;
        }
        // nextInt throws NumberFormatException for a number that is not a whole int, such as 1.5.
        return reader.nextInt();
    }

    public static boolean readBoolean(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return false;
        }
        return reader.nextBoolean();
    }

    public static double readDouble(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0.0;
        }
        return reader.nextDouble();
    }

    /**
     * Unlike readString, a JSON null here throws instead of giving an empty string.
     */
    public static String getNextString(JsonReader reader) throws IOException {
        return reader.nextString();
    }

    public static double getNextDouble(JsonReader reader) throws IOException {
        return reader.nextDouble();
    }

    public static int[] toIntArray(JSONArray array) throws JSONException {
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        // A null array gives an empty result here, while toIntArray calls length on it directly.
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /** Adds the array's int items to the given collection. */
    public static void toMap(JSONArray array, Collection<Integer> target) throws JSONException {
        // Items are added one by one, so a set target drops duplicates: [3, 3, 5] leaves 3 and 5
        // in a set, while a list keeps all three.
        for (int i = 0; i < array.length(); i++) {
            target.add(array.getInt(i));
        }
    }
}
