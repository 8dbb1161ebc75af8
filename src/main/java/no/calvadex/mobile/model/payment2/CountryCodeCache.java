/*
 * Keeps a cached JSON list of mobile phone country codes. Each time JSON is set, it parses the
 * list into two parallel arrays, so index i of the codes matches index i of the names. Restoring
 * from a bundle parses the stored JSON again, while building from a data type leaves the arrays
 * unset until JSON arrives.
 */
package no.calvadex.mobile.model.payment2;

import android.content.Context;
import android.os.Bundle;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CountryCodeCache
        extends JsonCachedData {

    /**
     * Both arrays are sized from the same JSON array, so each index pairs a code with its country
     * name; a two-element array gives both a length of 2.
     */
    private String[] countryCodes;
    private String[] countryNames;


    @Override
    public void setJson(@Nullable String json) {
        super.setJson(json);

        try {
            final JSONArray jsonArray = (new JSONObject(json)).getJSONArray("MobilePhoneNumberCountryCodes");
            final int arraySize = jsonArray.length();

            this.countryCodes = new String[arraySize];
            this.countryNames = new String[arraySize];

            for (int idx = 0; idx < arraySize; idx++) {
                final JSONObject currentObject = jsonArray.getJSONObject(idx);
                this.countryCodes[idx] = currentObject.getString("CountryCode");
                this.countryNames[idx] = currentObject.getString("CountryName");
            }
        } catch (Exception e) {
            // Any parse error, such as a missing key or an element that is not an object, is
            // rethrown as an EndpointException with code 5013.
            throw new EndpointException(e, 5013, CachedData.DataType.PICKUP_CODE
                    .endpoint);
        }
    }

    public CountryCodeCache(@NotNull Context context, @NotNull Bundle savedState) {
        super(context, savedState);
        setJson(this.json);
    }

    public CountryCodeCache(@NotNull Context context, @NotNull CachedData.DataType dt) {
        super(context, dt);
    }
}
