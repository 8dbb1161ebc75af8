/*
 * Caches the paged purchase LiveData together with the query that produced it, so repeated
 * requests reuse it. Every entry point funnels into the four-argument fetchLiveData. A new lookup
 * goes through PurchaseSync.queryPurchasesWithMode, and only its success stores both liveData and
 * query before passing the data on. Errors are forwarded and leave the cache as it was, and
 * otherwise the cached LiveData goes straight to the callback.
 */
package no.calvadex.mobile.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.purchase.PurchaseSync;
import no.calvadex.mobile.util.Logger;

public final class PurchasesViewModel extends ViewModel {

    public static final Companion Companion = new Companion((byte) 0);

    private static final String className;

    static {
        String name = PurchasesViewModel.class.getName();
        // Throws if getName returned null, so className is non-null for logging.
        Intrinsics.checkExpressionValueIsNotNull((Object) name, "PurchasesViewModel::class.java.name");
        className = name;
    }

    /**
     * Null until the first successful lookup; it is set together with liveData in onData.
     */
    private PurchaseQuery query;

    public LiveData<androidx.paging.PagedList<PurchaseWrapper>> liveData;

    /**
     * Fetches without forcing a new lookup.
     */
    public static void fetchLiveData(PurchasesViewModel viewModel, PurchaseQuery query, FetchPolicy cacheMode,
                                     LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback) {
        // Static wrapper with forceUpdate fixed to false.
        viewModel.fetchLiveData(query, cacheMode, callback, false);
    }

    /**
     * Returns the existing LiveData unless there is none yet, the query changed or a new lookup is forced.
     */
    public final void fetchLiveData(PurchaseQuery query,
                                    FetchPolicy cacheMode,
                                    LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback,
                                    boolean forceUpdate) {
        // A lookup runs when nothing is cached, the stored query differs under equals, or it is
        // forced; e.g. a first call looks up, a repeat with an equal query reuses the cache, and a
        // different query looks up again. A second call made before onData arrives also starts a
        // lookup, because liveData is still null.
        if (liveData == null || (this.query != null && !this.query.equals(query)) || forceUpdate) {
            Logger.logInfo(className, "Looking up new LiveData");
            // The wrapper request reuses the caller's appContext.
            PurchaseSync.Companion.queryPurchasesWithMode(query, new LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>>(callback.appContext) {

                @Override public final void onData(LiveData<androidx.paging.PagedList<PurchaseWrapper>> data) {
                    liveData = data;
                    // The query is stored only alongside the data, so a failed lookup never leaves
                    // a query without matching LiveData.
                    PurchasesViewModel.this.query = query;
                    callback.onData(data);
                }

                @Override public final void onError(AppException e) {
                    // Errors pass straight through; the previous liveData and query stay cached.
                    callback.onError(e);
                }
            }, cacheMode);
        } else {
            Logger.logInfo(className, "Returning existing LiveData");
            if (liveData == null) return;
            callback.onData(liveData);
        }
    }

    /** The pickup code view's name for fetchLiveData without forcing a new lookup. */
    public final void fetch(PurchaseQuery query, FetchPolicy cacheMode,
                            LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback) {
        fetchLiveData(query, cacheMode, callback, false);
    }

    /** The contact form ticket picker's static name for fetchLiveData without forcing a new lookup. */
    public static void fetch(PurchasesViewModel viewModel, PurchaseQuery query, FetchPolicy cacheMode,
                             LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback) {
        viewModel.fetchLiveData(query, cacheMode, callback, false);
    }

    /** The ticket list's names for fetchLiveData. */
    public final void getCombinedListSet(PurchaseQuery query, FetchPolicy cacheMode,
                                         LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback) {
        fetchLiveData(query, cacheMode, callback, false);
    }

    public final void getCombinedListSet(PurchaseQuery query, FetchPolicy cacheMode,
                                         LocalRequest<LiveData<androidx.paging.PagedList<PurchaseWrapper>>> callback,
                                         boolean forceUpdate) {
        // Passes forceUpdate on, so true always replaces the cached LiveData on success.
        fetchLiveData(query, cacheMode, callback, forceUpdate);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(byte marker) {
            this();
        }
    }

}
