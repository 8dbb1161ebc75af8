/*
 * Parses the PaymentTypes array of an API response into PaymentMethod objects keyed by method ID,
 * keeping response order. Restoring from a Bundle re-parses the stored JSON rather than saving the
 * map itself.
 */
package no.calvadex.mobile.model.cache.data;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashMap;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData.DataType;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.payment.PaymentMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cached API response with info about payment types
 */
public final class PaymentTypeCache extends JsonCachedData
{
    public LinkedHashMap<Integer, PaymentMethod> paymentTypes;

    public PaymentTypeCache(
        Context ctx, DataType type
    )
    {
        super(ctx, type);
    }

    @Override
    public void setJson(String json)
    {
        super.setJson(json);
        try {
            JSONObject root = new JSONObject(json);
            JSONArray paymentTypesArray =
                root.getJSONArray("PaymentTypes");
            // The array length is only a capacity hint; entries that are skipped or share an ID
            // make the map smaller.
            paymentTypes = new LinkedHashMap<Integer, PaymentMethod>(
                paymentTypesArray.length()
            );
            for(int i=0;i<paymentTypesArray.length(); i++){
                JSONObject methodJson = paymentTypesArray.getJSONObject(i);
                PaymentMethod pm = PaymentMethod.fromJson(methodJson);
                // Entries for which fromJson returns null are dropped silently instead of failing
                // the whole response.
                if(pm == null) continue;
                // A repeated ID replaces the earlier method but keeps its original position in
                // iteration order.
                paymentTypes.put(pm.getMethodId(), pm);
            }
        } catch(Exception e) {
            throw new EndpointException(
                e,
                5013,
                DataType.PAYMENT_TYPES.endpoint
            );
        }
    }

    public PaymentTypeCache(Context context, Bundle bundle)
    {
        super(context, bundle);
        // json comes from the parent's Bundle restore; when it is null, paymentTypes stays null.
        if (this.json != null) setJson(this.json);
    }
}
