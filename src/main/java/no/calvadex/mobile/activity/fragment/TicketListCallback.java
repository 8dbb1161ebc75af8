/*
 * Turns the result of LauncherFragment's ticket query into the launch target. The query yields
 * LiveData of a paged purchase list, observed with the fragment as lifecycle owner. Only the first
 * emission is acted on, and it opens either a single ticket's view or the main activity, both
 * through the fragment's startActivity. A failed query also leads to the main activity.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.analytics.TicketAnalytics;

public final class TicketListCallback extends LocalRequest {

    final Context context;
    final LauncherFragment fragment;

    TicketListCallback(final Context context, final LauncherFragment fragment) {
        super(context);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onData(final Object a) {
        // The data must be LiveData of a paged purchase list; the cast is unchecked.
        final LiveData<androidx.paging.PagedList<PurchaseWrapper>> data = (LiveData) a;
        final LauncherFragment launcherFragment = this.fragment;
        data.observe((LifecycleOwner) launcherFragment,
                (Observer<androidx.paging.PagedList>) pagedList -> observeTickets(data, launcherFragment, this.context, pagedList));
    }

    // Opens the ticket directly when exactly one valid ticket exists, otherwise the main screen.
    private static void observeTickets(final LiveData<androidx.paging.PagedList<PurchaseWrapper>> data,
            final LauncherFragment fragment, final Context context, final androidx.paging.PagedList pagedList) {
        // Observers are removed on the first emission, so later changes to the query result cannot
        // launch a second activity.
        data.removeObservers((LifecycleOwner) fragment);

        // A lone purchase that is not a TicketWrapper also falls through to the main screen.
        if (pagedList.size() == 1) {
            final PurchaseWrapper purchase = (PurchaseWrapper) kotlin.collections.CollectionsKt.first((List) pagedList);

            if (purchase instanceof TicketWrapper) {
                // The view is logged before the ticket screen starts.
                TicketAnalytics.TicketEvents.logTicketViewed(context, purchase);
                fragment.startActivity(
                        ViewTicketFragment.Companion.createIntent(context, (TicketWrapper) purchase, false, null));
                return;
            }
        }

        fragment.startActivity(MainActivity.Companion.createIntent(context, false));
    }

    @Override
    public void onError(final AppException e) {
        // The error is not shown; the user simply lands on the main screen.
        this.fragment.startActivity(MainActivity.Companion.createIntent(this.context, false));
    }

}
