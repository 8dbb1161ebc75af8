/*
 * Receives the result of the ticket fetch started in ContactFormPickTicketsFragment.setupList and
 * keeps the fragment's ticket list in step with it. The fetch delivers a LiveData of paged
 * purchases. Each emission builds or reuses a PickedTicketsAdapter that shares the fragment's
 * CheckedTicketsViewModel, shows or hides the "ticket not received" row, and submits the list.
 * Ticket clicks go back to the fragment's onClick, and fetch errors go to the fragment's dialog
 * helper with request code 3030, which the fragment's onActivityResult watches for.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NotImplementedError;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import no.calvadex.mobile.activity.adapter.PickedTicketsAdapter;
import no.calvadex.mobile.activity.adapter.PurchaseAdapter;
import no.calvadex.mobile.activity.adapter.PurchaseListener;
import no.calvadex.mobile.activity.departure.decoration.HeaderDecoration;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.akt.aktbillett.R;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import no.calvadex.mobile.viewmodel.CheckedTicketsViewModel;

public final class PurchaseListObserver extends LocalRequest {
    final Context context;
    /**
     * The fragment whose view, view model and dialog helper every callback uses; it is also the
     * lifecycle owner for the observed data.
     */
    final ContactFormPickTicketsFragment fragment;

    PurchaseListObserver(Context context, ContactFormPickTicketsFragment contactFormPickTicketsFragment) {
        super(context);
        this.context = context;
        this.fragment = contactFormPickTicketsFragment;
    }

    /**
     * Runs on each page-list emission, so it must cope with repeat calls: the view's current
     * adapter is reused when it is already a PickedTicketsAdapter.
     */
    private static final void onPurchasesLoaded(ContactFormPickTicketsFragment this$0, androidx.paging.PagedList pagedList) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        RecyclerView.Adapter adapter = ((RecyclerView) this$0.getView().findViewById(R.id.purchase_list_grp)).getAdapter();
        PickedTicketsAdapter pickedTicketsAdapter;

        if (adapter instanceof PickedTicketsAdapter) {
            pickedTicketsAdapter = (PickedTicketsAdapter) adapter;
        } else {
            pickedTicketsAdapter = null;
        }

        // A new adapter and its HeaderDecoration are made only on this path, so repeat emissions
        // don't stack decorations; the adapter shares the fragment's view model, so its rows
        // reflect the picked tickets.
        if (pickedTicketsAdapter == null) {
            // Ticket clicks and selection changes go back to the fragment; purchase and
            // pickup-code clicks do nothing on this screen.
            PurchaseListener listener = new PurchaseListener() {
                @Override
                public final void onSelectionChanged() {
                    this$0.onTicketNotReceivedClick();
                }

                @Override
                public final void onTicketInspectionClick(TicketWrapper ticketWrapper, TicketSummaryPanel ticketSummaryPanel) {
                    Intrinsics.checkNotNullParameter(ticketWrapper, "ticketWrapper");
                    Intrinsics.checkNotNullParameter(ticketSummaryPanel, "ticketSummaryPanel");
                    throw new NotImplementedError();
                }

                @Override
                public final void onTicketClick(TicketWrapper ticketWrapper, TicketSummaryPanel ticketSummaryPanel) {
                    Intrinsics.checkNotNullParameter(ticketWrapper, "ticketWrapper");
                    Intrinsics.checkNotNullParameter(ticketSummaryPanel, "ticketSummaryPanel");
                    this$0.onClick(ticketWrapper, ticketSummaryPanel);
                }

                @Override
                public final void onPurchaseClick(PurchaseWrapper purchaseWrapper, PurchaseSuggestionPanel purchaseSuggestionPanel) {
                    Intrinsics.checkNotNullParameter(purchaseWrapper, "purchaseWrapper");
                    Intrinsics.checkNotNullParameter(purchaseSuggestionPanel, "purchaseSuggestionPanel");
                }

                @Override
                public final void onPickupCodeClick(PickupCodeWrapper pickupCodeWrapper, PickupCodeSummaryPanel pickupCodeSummaryPanel) {
                    Intrinsics.checkNotNullParameter(pickupCodeWrapper, "pickupCodeWrapper");
                    Intrinsics.checkNotNullParameter(pickupCodeSummaryPanel, "pickupCodeSummaryPanel");
                }
            };

            CheckedTicketsViewModel viewModel = this$0.pickedTicketsViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
            }

            pickedTicketsAdapter = new PickedTicketsAdapter((PurchaseListener) listener, viewModel);
            ((RecyclerView) this$0.getView().findViewById(R.id.purchase_list_grp)).addItemDecoration((RecyclerView.ItemDecoration) new HeaderDecoration(null));
        }

        // An empty result shows the "ticket not received" row (0 is View.VISIBLE) and returns
        // without submitting, leaving that row as the only choice; otherwise the row is hidden (8
        // is View.GONE).
        if (pagedList.size() == 0) {
            this$0.getView().findViewById(R.id.ticket_not_received).setVisibility(0);
            return;
        } else {
            this$0.getView().findViewById(R.id.ticket_not_received).setVisibility(8);
        }

        ListPurchasesFragment.Companion companion = ListPurchasesFragment.Companion;
        RecyclerView v = (RecyclerView) this$0.getView().findViewById(R.id.purchase_list_grp);
        Intrinsics.checkNotNullExpressionValue(v, "purchase_list_grp");
        Intrinsics.checkNotNullExpressionValue(pagedList, "pagedList");
        // The list is handed over through ListPurchasesFragment's companion, with RedrawAction as
        // a callback that does nothing.
        companion.submitList(v, (PurchaseAdapter) pickedTicketsAdapter, pagedList, true, RedrawAction.INSTANCE);
    }

    @Override
    public final void onData(Object data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // The data must be a LiveData; observing it with the fragment as owner delivers updates
        // only while the fragment's lifecycle is active and stops them when it is destroyed.
        LiveData data2 = (LiveData) data;
        data2.observe((LifecycleOwner) this.fragment, (Observer<androidx.paging.PagedList>) pagedList -> onPurchasesLoaded(this.fragment, pagedList));
    }

    @Override
    public final void onError(AppException e) {
        ExceptionDialogHelper exceptionDialogHelper;

        Intrinsics.checkNotNullParameter(e, "e");
        exceptionDialogHelper = this.fragment.dialogController;
        if (exceptionDialogHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogController");
        }

        // 3030 is the request code the fragment's onActivityResult answers by finishing its
        // activity.
        ExceptionDialogHelper.handleExceptionWithDefaults(exceptionDialogHelper, e, 3030, 4);
    }
}
