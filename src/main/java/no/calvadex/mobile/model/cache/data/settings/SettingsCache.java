/*
 * Cached JSON for the receipt settings. setJson reads a default key and a list of SettingOption
 * from the server text. The selected option is the one whose key equals the stored auto-receipt
 * preference, else the server default, else the last option. Names and indexes follow list order,
 * so getNames()[getSelectedIndex()] is the selected option's name.
 */
package no.calvadex.mobile.model.cache.data.settings;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import no.calvadex.mobile.cloudbackup.EmailAutoReceiptPreferences;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsCache extends JsonCachedData
{
    public List<SettingOption> options = new ArrayList<>();

    private String defaultKey;

    public SettingsCache(Context context, CachedData.DataType dataType)
    {
        super(context, dataType);
    }

    @Override
    public final void setJson(String json)
    {
        super.setJson(json);

        // Cleared before parsing, so after a failure the list holds only the options parsed before
        // the error.
        options.clear();

        try {
            JSONObject obj = new JSONObject(json);

            defaultKey = obj.getString("Default");

            JSONArray settings = obj.getJSONArray("Settings");

            for (int i = 0; i < settings.length(); i++)
                options.add(createOption(settings.getJSONObject(i)));
        }
        catch (Exception e) {
            // Any parse failure becomes an EndpointException with code 5013 for the
            // RECEIPT_SETTINGS endpoint.
            throw new EndpointException(e, 5013, CachedData.DataType.RECEIPT_SETTINGS.endpoint);
        }
    }

    private static SettingOption createOption(JSONObject obj) throws JSONException
    {
        String key = obj.getString("Key");
        String name = obj.getString("Name");

        HashSet<Integer> ptIds = new HashSet<>();

        // isNull is true for a missing key as well as for JSON null, so either one leaves the id
        // set empty.
        if (!obj.isNull("PtID"))
            JsonUtils.toMap(obj.getJSONArray("PtID"), ptIds);

        return new SettingOption(key, name, ptIds);
    }

    public final String[] getNames()
    {
        String[] names = new String[options.size()];

        int i=0;

        for (SettingOption option : options)
            names[i++] = option.name;

        return names;
    }

    /**
     * With options [A, B, All], no stored key and default "B", the result is 1. If neither key
     * matches, the result is 2, the last index.
     */
    public final int getSelectedIndex()
    {
        String key = EmailAutoReceiptPreferences.getAutoReceipt(context);

        if (key != null) {
            for (int i=0; i < options.size(); i++) {
                if (options.get(i).key.equals(key)) return i;
            }
        }

        for (int i=0; i < options.size(); i++) {
            if (options.get(i).key.equals(defaultKey)) return i;
        }

        return options.size() - 1;
    }

    /**
     * This uses the same lookup as getSelectedIndex. With an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public final SettingOption getSelected()
    {
        return options.get(getSelectedIndex());
    }

    /** The receipt screen's name for getNames. */
    public final String[] getReceiptAlternatives()
    {
        return getNames();
    }

    /** The receipt screen's name for getSelectedIndex. */
    public final int getSelectedOrDefaultIndex()
    {
        return getSelectedIndex();
    }

    /**
     * Runs the full lookup on each call and then asks the chosen option whether it covers the
     * purchase.
     */
    public final boolean appliesTo(PurchaseWrapper cPurchase)
    {
        return getSelected().matches(cPurchase);
    }

}
