package no.calvadex.mobile.model.cache;

import android.content.Context;
import android.os.Bundle;

/**
 * Json cached data
 * No strong typed binding to IO objects, stored in Json format
 *
 * For simple persistent information.
 */
public class JsonCachedData extends CachedData {
    public String json;

    /**
     * create() looks up this (Context, DataType) constructor by reflection, so handler subclasses
     * need a public one. json starts null.
     */
    public JsonCachedData(final Context c, final DataType dataType) {
        super(c, dataType);
    }

    public JsonCachedData(final Context c, final Bundle b) {
        super(c, b);

        json = b.getString("json");
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();
        // Stored under the same "json" key that the bundle constructor reads back.
        b.putString("json", json);

        return b;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
