package no.calvadex.mobile.payment;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.api.PaymentAgreementApi;
import no.calvadex.mobile.db.CacheSnapshot;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.CursorTypeReader;
import no.calvadex.mobile.db.dao.PaymentDao;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.PaymentState;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.payment.PaymentOptions;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.util.ArrayUtils;

/**
 * Service class handling all high level functionality related to payments
 */
public class PaymentService extends PaymentStore {
    private static final String TAG = PaymentService.class.getName();

    /**
     * Static-only class: every instantiation fails, and so does the PaymentStore constructor it
     * chains to.
     */
    PaymentService() {
        throw new UnsupportedOperationException();
    }

    public static void loadAgreements(final ContextManagerProvider manager, final PaymentOptions options, final RequestCallback callback) {
        manager.getManager().initLoader(43, null, new AbstractLoaderCallbacks<List<PaymentMethod>>(manager, 43, callback) {
            @Override
            public final Holder<List<PaymentMethod>> loadInBackground(Bundle args) {
                // With invoices enabled an expired payment type cache is accepted instead of
                // waiting for an updated one.
                final CacheServiceManager.FetchPolicy policy = options.invoiceEnabled
                        ? CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED
                        : CacheServiceManager.FetchPolicy.NORMAL_UPDATED;
                final Holder paymentTypeHolder = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PAYMENT_TYPES, policy), null);
                final PaymentTypeCache paymentTypeCache = (PaymentTypeCache) paymentTypeHolder.value;
                // A copy in the cache's own order, so the filters below never change the cached
                // map.
                final Map<Integer, PaymentMethod> paymentTypes = new LinkedHashMap<Integer, PaymentMethod>(paymentTypeCache.paymentTypes);

                // Keep only the payment types contained in the last ticket types
                if (options.lastTicketTypes != null) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // filtering in place.
                    Iterator<Integer> i = paymentTypes.keySet().iterator();
                    while (i.hasNext()) {
                        final int paymentTypeId = i.next();

                        if (!ArrayUtils.containsInt(options.lastTicketTypes, paymentTypeId)) {
                            i.remove();
                        }
                    }
                }

                // Excluded types
                if (options.excludedTypes != null) {
                    for (int id : options.excludedTypes) {
                        // Ids not present in the map are ignored.
                        paymentTypes.remove(id);
                    }
                }

                if (options.newPaymentMethodsEnabled) {
                    // Iterates over a copy so that removing from paymentTypes inside the loop is
                    // allowed.
                    for (Map.Entry<Integer, PaymentMethod> entry : new LinkedHashMap<Integer, PaymentMethod>(paymentTypes).entrySet()) {
                        if (!entry.getValue().allowsPaymentAgreement) {
                            paymentTypes.remove(entry.getKey());
                        }
                    }
                }

                if (options.ticketTypesInApp != null) {
                    final TicketFilter query = new TicketFilter();

                    query.types = options.ticketTypesInApp;

                    // Every type read from the local references matching the in-app ticket types
                    // is dropped from the result.
                    final CursorTypeReader ticketTypes = queryPaymentDetails(query, paymentTypeCache);

                    for (int typeInApp : ticketTypes.readTypes()) {
                        paymentTypes.remove(typeInApp);
                    }
                }

                // Availability and upgrade checks run only for EU customers; other customers keep
                // every remaining method.
                if (options.euCustomer) {
                    // Keep only the payment methods that are available and need no upgrade
                    for (Iterator<Map.Entry<Integer, PaymentMethod>> it = paymentTypes.entrySet().iterator(); it.hasNext(); ) {
                        final Map.Entry<Integer, PaymentMethod> entry = it.next();

                        if (!entry.getValue().isAvailable(context) || entry.getValue().requiresUpgrade(context)) {
                            it.remove();
                        }
                    }
                }

                if (options.acceptsPaymentAgreement) {
                    // An empty filter reads all local payment references, so any stored reference
                    // of an external method's type removes that method.
                    final Cursor paymentReferences = queryPaymentDetails(new TicketFilter(), paymentTypeCache).cursor;

                    // Drop external payment methods that already have a local payment reference
                    for (Iterator<Map.Entry<Integer, PaymentMethod>> it = paymentTypes.entrySet().iterator(); it.hasNext(); ) {
                        final Map.Entry<Integer, PaymentMethod> entry = it.next();

                        // isExternal is checked first so the cursor is only scanned for external
                        // methods.
                        if (entry.getValue().isExternal() && matchesCursor(paymentReferences, entry.getValue())) {
                            it.remove();
                        }
                    }

                    paymentReferences.close();
                }

                final List<PaymentMethod> data = new ArrayList<PaymentMethod>(paymentTypes.values());
                // The cache holder's label is passed on with the filtered list, which keeps the
                // cache's order.
                return new Holder<List<PaymentMethod>>(data, paymentTypeHolder.label);
            }

            // Rewinds with moveToFirst on every call, so the same cursor can be scanned once per
            // method. An empty cursor never matches.
            private static boolean matchesCursor(final Cursor cursor, final PaymentMethod method) {
                if (!cursor.moveToFirst()) {
                    return false;
                }

                do {
                    if (PaymentReference.readType(cursor) == method.getMethodId()) {
                        return true;
                    }
                } while (cursor.moveToNext());

                return false;
            }
        });
    }

    /**
     * Load the local payment references
     *
     * @param manager  the context manager support
     * @param query    query representing the required properties
     * @param callback the call back
     */
    /** The name PickPaymentFragment uses for loadPayments(TicketFilter): the local payment references. */
    public static void loadPaymentReferences(final ContextManagerProvider manager, final TicketFilter query, final RequestCallback callback) {
        loadPayments(manager, query, callback);
    }

    /** The form PickNewPaymentFragment calls: the payment types the options allow, as loadAgreements loads them. */
    public static void loadPayments(final ContextManagerProvider manager, final PaymentOptions options, final RequestCallback callback) {
        loadAgreements(manager, options, callback);
    }

    public static void loadPayments(final ContextManagerProvider manager, final TicketFilter query, final RequestCallback callback) {
        final Bundle bundle = new Bundle();

        // The key must match the one read back in loadInBackground.
        bundle.putBundle("PaymentQuery", query.toBundle());

        final AbstractLoaderCallbacks<CacheSnapshot> callbacks = new AbstractLoaderCallbacks<CacheSnapshot>(manager, 8, callback) {
            @Override
            public final Holder<CacheSnapshot> loadInBackground(Bundle args) {
                // The query is rebuilt from the loader arguments, not captured, so the loader
                // always runs the query it was started with.
                final TicketFilter query = new TicketFilter(args.getBundle("PaymentQuery"));
                return queryPayments(context, query);
            }
        };

        // restartLoader, unlike the initLoader calls in this class, makes each new query replace
        // the loader created for an earlier one.
        manager.getManager().restartLoader(8, bundle, callbacks);
    }

    /**
     * Sends the given reference to the payment agreement service and loads the number of matching local payment references
     *
     * @param manager   the loader support
     * @param reference the reference
     * @param callback  the callback
     */
    public static void loadPaymentCount(final ContextManagerProvider manager, final PaymentReference reference, final RequestCallback callback) {
        final Bundle bundle = new Bundle();

        // The key must match the one read back in loadInBackground.
        bundle.putBundle("PaymentReference", reference.toBundle());

        final AbstractLoaderCallbacks<Integer> callbacks = new AbstractLoaderCallbacks<Integer>(manager, 12, callback) {
            @Override
            public final Holder<Integer> loadInBackground(Bundle args) {
                final PaymentReference reference = new PaymentReference(args.getBundle("PaymentReference"));
                return saveReference(context, reference);
            }
        };

        manager.getManager().initLoader(12, bundle, callbacks);
    }

    /**
     * Starts a remote task for the given payment agreement and saves the reference locally.
     *
     * @param manager   the provider that supplies the loader manager
     * @param reference the reference belonging to the agreement
     * @param callback  the result callback
     */
    public static void renameAgreement(final ContextManagerProvider manager, final PaymentReference reference, final RequestCallback callback) {
        final Bundle args = reference.toBundle();
        final AbstractLoaderCallbacks<Void> loaderCallbacks = new AbstractLoaderCallbacks<Void>(manager, 29, callback) {
            @Override
            public final Holder<Void> loadInBackground(Bundle bundle) {
                // The remote call uses the reference read back from the loader bundle, while the
                // local save below uses the captured argument.
                final PaymentReference bundledReference = new PaymentReference(bundle);
                final ClientInfo info = ClientInfo.create(context);
                final Holder<Void> holder;

                // The remote result is returned only after the local save; if the save throws, the
                // result is lost.
                holder = PaymentAgreementApi.changePaymentAgreementName(info, bundledReference);

                // The reference given to this method is the one stored locally
                saveReferences(context, reference);

                return holder;
            }
        };
        manager.getManager().initLoader(29, args, loaderCallbacks);
    }

    /**
     * Deletes the payment agreement on the server (loader 30) and then from the local store.
     */
    public static void deleteAgreement(final ContextManagerProvider manager, final PaymentReference reference, final RequestCallback callback) {
        final AbstractLoaderCallbacks<Void> loaderCallbacks = new AbstractLoaderCallbacks<Void>(manager, 30, callback) {
            @Override
            public final Holder<Void> loadInBackground(Bundle bundle) {
                final Holder<Void> holder = PaymentAgreementApi.deletePaymentAgreement(ClientInfo.create(context), new PaymentReference(bundle));
                // Removed here too once the server has let it go, so the reloaded list no longer shows it
                PaymentDao.deletePayment(context, new PaymentReference(bundle));
                return holder;
            }
        };
        manager.getManager().initLoader(30, reference.toBundle(), loaderCallbacks);
    }

    /**
     * Submit a new payment request
     *
     * @param manager  the provider that supplies the loader manager
     * @param data     the state data to submit
     * @param callback the result callback
     */
    public static void requestPaymentState(final ContextManagerProvider manager, final PaymentData data, final RequestCallback callback) {
        manager.getManager().initLoader(10, data.toBundle(), new AbstractLoaderCallbacks<PaymentState>(manager, 10, callback) {
            @Override
            public final Holder<PaymentState> loadInBackground(Bundle args) {
                final PaymentData request = new PaymentData(args);

                // The fingerprint is updated before the remote call, so it changes even when
                // creating the agreement fails.
                SecurityServiceManager.updateFingerprint(context, request.authentication);
                return PaymentAgreementApi.createPaymentAgreement(ClientInfo.create(context), request);
            }
        });
    }

    /**
     * Completes a payment agreement and saves the resulting payment reference locally
     *
     * @param manager      the loader support
     * @param state        the state of the payment request
     * @param agreementReq the request sent to the payment agreement
     * @param callback     the callback
     */
    public static void createAgreement(final ContextManagerProvider manager, final PaymentState state, final PaymentData agreementReq, final RequestCallback callback) {
        final Bundle args = new Bundle();

        // Both keys must match the ones read back in loadInBackground.
        args.putBundle("NewPaymentUrlResponse", state.toBundle());
        args.putBundle("AgreementRequest", agreementReq.toBundle());

        final AbstractLoaderCallbacks<PaymentReference> callbacks = new AbstractLoaderCallbacks<PaymentReference>(manager, 11, callback) {
            @Override
            public final Holder<PaymentReference> loadInBackground(Bundle bundle) {
                final PaymentState state = new PaymentState(bundle.getBundle("NewPaymentUrlResponse"));
                // The agreement request is read from the bundle the loader was created with
                final PaymentData request = new PaymentData(args.getBundle("AgreementRequest"));

                // Finish the payment process with a corresponding request
                final ClientInfo info = ClientInfo.create(context);
                // An expired payment type cache is accepted here so that completing the payment
                // does not wait for a refresh.
                final PaymentTypeCache paymentTypes = (PaymentTypeCache) CacheServiceManager.getCache(context,
                        new CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED), null).value;
                final Holder holder = PaymentAgreementApi.completePaymentAgreement(info, request, state.confirmationUrl, paymentTypes);
                final PaymentReference agreement = (PaymentReference) holder.value;

                // Without an agreement or its payment method nothing is saved and the loader fails
                // with code 5013.
                if (agreement == null || agreement.paymentMethod == null) {
                    throw new CodeException(null, 5013);
                } else if (state.resetPassword) {
                    // Counts all local references only for its side effect: if any exist, the
                    // alarms are rescheduled.
                    countMatchingPayments(context, new TicketFilter());
                    PasswordPrefs.setLastSaved(context);

                    // Biometric consent is only switched on, never off, and only when the request
                    // used biometric authentication.
                    if (request.authentication != null && request.authentication.biometric.isEnabled() && !ConsentPrefs.Companion.isIaEnabled(context)) {
                        ConsentPrefs.Companion.setIaEnabled(context, true);
                    }
                }

                // Give the new reference the properties of the requested reference
                if (request.paymentReference != null && request.paymentReference != null) {
                    EmailPreferences.getEmailAddress(context);

                    ClientInfo.create(context);

                    // The custom name is copied before the new agreement is saved below, so the
                    // stored copy carries it.
                    agreement.copyCustomName(request.paymentReference);

                    saveReference(context, request.paymentReference);
                }

                // The new agreement is saved on every successful path, after any requested
                // reference has been handled.
                saveReferences(context, agreement);

                return holder;
            }
        };

        manager.getManager().initLoader(11, args, callbacks);
    }

    /**
     * Saves a new payment reference to the local storage.
     *
     * @param manager   the loader manager support
     * @param reference the reference to save
     * @param callback  the callback to invoke when done
     */
    public static void savePaymentReference(final ContextManagerProvider manager, final PaymentReference reference, final RequestCallback callback) {
        final AbstractLoaderCallbacks<PaymentReference> loaderCallbacks = new AbstractLoaderCallbacks<PaymentReference>(manager, 28, callback) {
            @Override
            public final Holder<PaymentReference> loadInBackground(Bundle bundle) {
                final PaymentReference reference = new PaymentReference(bundle);
                final Holder holder = new Holder<>((Object) null, (String) null);

                // Saving also reschedules the payment alarms.
                saveReferences(context, reference);

                return new Holder<PaymentReference>(holder, reference);
            }
        };

        manager.getManager().initLoader(28, reference.toBundle(), loaderCallbacks);
    }
}
