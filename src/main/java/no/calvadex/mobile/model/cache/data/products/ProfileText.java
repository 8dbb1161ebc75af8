/*
 * Holds a profile text id with singular and plural names, read from a JSON object with keys ID,
 * NameS and NameP (a missing key throws JSONException) or from its own Bundle form. Equality and
 * hash use the id only.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.util.Locales;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileText implements BundleSerializable {

    public final int      id;
    private final String nameSingular;
    private final String namePlural;

    public ProfileText(JSONObject o) throws JSONException {
        id = o.getInt("ID");
        nameSingular = o.getString("NameS");
        namePlural = o.getString("NameP");
    }

    public ProfileText(Bundle bundle) {
        id = bundle.getInt("1");
        nameSingular = bundle.getString("2");
        namePlural = bundle.getString("3");
    }

    /**
     * The singular is chosen only for exactly 1, so 0 and 2 both take the plural; mid-sentence use
     * lowercases the name with Locales.NO_LOCALE.
     */
    public String getName(boolean beginningOfSentence, int numberOfProfiles) {
        String name = (numberOfProfiles == 1) ? nameSingular : namePlural;
        return beginningOfSentence ? name : name.toLowerCase(Locales.NO_LOCALE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfileText that = (ProfileText) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("1", id);
        b.putString("2", nameSingular);
        b.putString("3", namePlural);
        return b;
    }
}
