/*
 * Turns a JSON array into ZoneOnly entries appended to the given list; the list is not cleared,
 * and an empty array adds nothing.
 */
package no.calvadex.mobile.api;

import java.util.List;

import no.calvadex.mobile.model.zone.ZoneOnly;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonStringList {

    public static void parseStrings(String json, List<ZoneOnly> strings) throws JSONException {
        JSONArray jr = new JSONArray(json);
        for (int i = 0; i < jr.length(); i++) {
            strings.add(new ZoneOnly(jr.getString(i)));
        }
    }
}
