/*
 * Builds a PushRegistration from the instance id and whether a stored payment exists for a payment
 * type that allows a payment agreement. It reads the payment-type cache and keeps the keys of
 * agreement-capable methods. It puts those keys in a TicketFilter and asks PaymentStore for the
 * first matching payment. It fails if no instance id is available.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.payment.PaymentStore;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.PushRegistration;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.PaymentMethod;

public final class PaymentTypesLoader extends Lambda<PushRegistration> implements Function1<Context, PushRegistration> {

    /**
     * The function holds no state, so one shared instance serves every call.
     */
    public static final PaymentTypesLoader INSTANCE = new PaymentTypesLoader();

    PaymentTypesLoader() {
        super(1);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public PushRegistration invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        CacheKey cacheRequest = new CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED);

        // value may be null; it is checked below together with the payment-type map.
        PaymentTypeCache paymentTypes = (PaymentTypeCache) CacheServiceManager.getCache(context, cacheRequest, null).value;

        Set value = null;
        Map allTypes;
        LinkedHashMap agreementTypes;

        // If either the cache value or its map is null, value stays null and becomes an empty set
        // below.
        if (paymentTypes != null && (allTypes = paymentTypes.paymentTypes) != null) {
            // Keep the payment types that allow a payment agreement
            agreementTypes = new LinkedHashMap();
            Iterator iterator = allTypes.entrySet().iterator();

            // Map order is kept. For types 1 (allowed), 2 (not allowed) and 3 (allowed), the key
            // set is {1, 3}.
            while (iterator.hasNext()) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                if (((PaymentMethod) entry.getValue()).allowsPaymentAgreement) {
                    agreementTypes.put(entry.getKey(), entry.getValue());
                }
            }

            value = agreementTypes.keySet();
        }

        if (value == null) {
            value = EmptySet.INSTANCE;
        }

        TicketFilter filter = new TicketFilter();
        // The keys are cast to Integer, so the payment-type map must be keyed by Integer ids.
        int[] typeIds = CollectionsKt.toIntArray((Collection<Integer>) value);
        filter.types = Arrays.copyOf(typeIds, typeIds.length);

        // An empty set skips the query, so hasPers is false when no type allows an agreement.
        Holder first = value.isEmpty() ? null : PaymentStore.queryFirstPayment(context, filter, CacheServiceManager.FetchPolicy.NORMAL_UPDATED);
        PaymentReference reference = first != null ? (PaymentReference) first.value : null;

        boolean hasPers = reference != null;

        String instanceId = (String) SecurityServiceManager.getInstanceId(context).value;

        // Thrown only after the payment check has run. No registration is built without an
        // instance id.
        if (instanceId == null) {
            throw new IllegalStateException();
        }

        return new PushRegistration(instanceId, hasPers);
    }
}
