package no.calvadex.mobile.payment;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.api.PaymentAgreementApi;
import no.calvadex.mobile.db.CacheSnapshot;
import no.calvadex.mobile.db.dao.PaymentDao;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.CursorTypeReader;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.util.Logger;

/**
 * Service class handling the local payment references
 */
public class PaymentStore {
    private static final String TAG = PaymentStore.class.getName();

    /**
     * Static-only class: every instantiation fails.
     */
    PaymentStore() {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends the given reference to the payment agreement service and counts the matching local payment references.
     *
     * @param context   the context to use
     * @param reference the reference
     * @return the service result holding the number of matching references
     */
    protected static Holder<Integer> saveReference(Context context, PaymentReference reference) {
        // The remote call runs before the local count, and the count can reschedule the alarms as
        // a side effect.
        final Holder response = PaymentAgreementApi.deletePaymentAgreement(ClientInfo.create(context), reference);
        final int count = countReferenceMatches(context, reference);

        return new Holder<>(response, Integer.valueOf(count));
    }

    /**
     * Runs the local payment reference query for the given reference
     *
     * @param context   the context to use
     * @param reference a payment reference to use as a query filter, or {@code null} for all references
     * @return the number of matching payment references
     */
    public static int countReferenceMatches(Context context, PaymentReference reference) {
        final TicketFilter query = new TicketFilter();

        // A null reference leaves the filter empty, so all local references are counted.
        if (reference != null) {
            query.setId(reference.id);
        }

        return countMatchingPayments(context, query);
    }

    /**
     * Runs the given query on the local payment references and reschedules the alarms when any matched
     *
     * @param context the context to use
     * @param query   the query to execute
     * @return the number of matching payment references
     */
    public static int countMatchingPayments(Context context, TicketFilter query) {
        final int matchCount = PaymentDao.countPayments(context, query);

        // Alarms are only rescheduled when at least one reference matches; a zero count changes
        // nothing.
        if (matchCount > 0) {
            PaymentAlarms.rescheduleAlarms(context);
        }

        return matchCount;
    }

    /**
     * Saves multiple payment references to the local storage.
     *
     * @param context    the context to use for loading the cache
     * @param references the references to add
     * @return the number of saved payment references
     */
    public static int saveReferences(Context context, PaymentReference... references) {
        // When the payment card is blocked, a count over all references runs first; its result is
        // not used.
        if (PasswordPrefs.isPaymentCardBlocked(context)) {
            PaymentDao.countPayments(context, new TicketFilter());
        }

        // Makes sure the payment types are cached
        CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED), null);

        int total = 0;

        for (PaymentReference reference : references) {
            // Only saves that return true are counted; an empty argument list returns 0.
            if (PaymentDao.savePayment(context, reference)) {
                total++;
            }
        }

        // Runs even when nothing was saved.
        PaymentAlarms.rescheduleAlarms(context);
        Logger.logInfo(TAG, "Ref saved");

        return total;
    }

    /**
     * Query local payment reference data
     *
     * @param context the context to use for loading the cache
     * @param query   the query to execute
     * @return the matching payment references
     */
    public static Holder<CacheSnapshot> queryPayments(Context context, TicketFilter query) {
        // This query waits for an updated payment type cache rather than accepting an expired one.
        final Holder typeCacheHolder = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), null);
        final PaymentTypeCache typeCache = (PaymentTypeCache) typeCacheHolder.value;

        // For accepted queries, any types already on the query are replaced by the methods that
        // allow recurring payments. If none allow it the type list is empty. On failure the query
        // keeps its original types.
        if (query.accepted) {
            try {
                List<Integer> validPaymentTypes = new ArrayList<>();

                for (PaymentMethod method : typeCache.paymentTypes.values()) {
                    if (method.isRecurringAllowed()) {
                        validPaymentTypes.add(method.getMethodId());
                    }
                }

                final int[] types = new int[validPaymentTypes.size()];
                for (int i = 0; i < types.length; i++) {
                    types[i] = validPaymentTypes.get(i);
                }
                query.types = types;
            } catch (Exception e) {
                Logger.logThrowable(TAG, "Setting valid payment types for last used failed.", e);
            }
        }

        final CursorTypeReader references = PaymentDao.queryPayments(query, typeCache);
        final CacheSnapshot accountData = new CacheSnapshot(references, typeCache);

        return new Holder<>(accountData, typeCacheHolder.label);
    }

    /**
     * Query local payment reference data
     *
     * @param query        the query to execute
     * @param paymentTypes the cached payment types
     * @return the matching payment references
     */
    public static CursorTypeReader queryPaymentDetails(TicketFilter query, PaymentTypeCache paymentTypes) {
        return PaymentDao.queryPayments(query, paymentTypes);
    }

    /**
     * Query payment data and return the first match, or {@code null} if no payment matches the query
     *
     * @param context   the context to load the cache from
     * @param query     the query to execute
     * @param fetchMode the cache fetch mode to use
     * @return the first queried payment
     */
    public static Holder<PaymentReference> queryFirstPayment(Context context, TicketFilter query, CacheServiceManager.FetchPolicy fetchMode) {
        final Holder typeCacheHolder = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PAYMENT_TYPES, fetchMode), null);
        final PaymentTypeCache typeCache = (PaymentTypeCache) typeCacheHolder.value;
        // The cursor is closed in the finally block on every path, including the no-match return.
        final Cursor paymentCursor = PaymentDao.queryPayments(query, typeCache).cursor;

        try {
            if (!paymentCursor.moveToFirst()) {
                // Returns null itself, not a Holder wrapping null, when nothing matches.
                return null;
            }

            final PaymentReference entry = new PaymentReference(paymentCursor, typeCache);

            return new Holder<PaymentReference>(entry, typeCacheHolder.label);
        } finally {
            paymentCursor.close();
        }
    }
}
