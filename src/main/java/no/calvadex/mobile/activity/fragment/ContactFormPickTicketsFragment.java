/*
 * Lets the user pick which of their tickets a contact form concerns, or mark that a ticket was not
 * received, then passes the updated form to the next form screen. The form is read once from the
 * activity intent, and the selection lives in CheckedTicketsViewModel, so it survives the fragment
 * being recreated. PurchaseListObserver loads the ticket list and calls back into onClick and
 * onTicketNotReceivedClick. Every change to the selection ends in updateNextBtn, which enables OK
 * only when something is chosen. On OK the selection is written into the form's special item as a
 * key-indexed array before the next activity starts.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.util.Iterator;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.PurchaseRow;
import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import no.calvadex.mobile.viewmodel.CheckedTicketsViewModel;
import no.calvadex.mobile.viewmodel.PurchasesViewModel;

public final class ContactFormPickTicketsFragment extends FragmentControllerBase {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Log tag for onActivityResult, taken from the class name.
     */
    private static final String TAG;

    static {
        TAG = ContactFormPickTicketsFragment.class.getName();
    }

    /**
     * Source of the ticket list fetched in setupList; set in onCreate.
     */
    private PurchasesViewModel listPurchasesModel;
    /**
     * Cache for getContactForm; null until the form is first read from the intent.
     */
    private FormSection _contactForm;
    /**
     * Package-private so PurchaseListObserver can route fetch errors through it; registered
     * through addController in onCreate.
     */
    ExceptionDialogHelper dialogController;
    /**
     * Holds checkedTickets and checkedOut, the state every click handler and updateNextBtn read;
     * package-private so PurchaseListObserver can hand it to the list adapter.
     */
    CheckedTicketsViewModel pickedTicketsViewModel;

    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Both models are scoped to this fragment, so they outlive a configuration change and keep
        // the selection; they must exist before getContactForm or any view setup runs.
        ViewModel viewModel = ViewModelProviders.of((Fragment)this).get(PurchasesViewModel.class);
        Intrinsics.checkNotNullExpressionValue(viewModel, "of(this).get(PurchasesViewModel::class.java)");
        listPurchasesModel = (PurchasesViewModel)viewModel;
        viewModel = ViewModelProviders.of((Fragment)this).get(CheckedTicketsViewModel.class);
        Intrinsics.checkNotNullExpressionValue(viewModel, "of(this).get(ContactForm\u2026etsViewModel::class.java)");
        pickedTicketsViewModel = (CheckedTicketsViewModel)viewModel;
        // The helper is kept so PurchaseListObserver.onError can show fetch errors through it.
        dialogController = (ExceptionDialogHelper) addController(new ExceptionDialogHelper((Fragment)this, getErrorMessageReader()));
    }

    /**
     * Builds the form lazily from the activity intent's "ContactForm" bundle and caches it in
     * _contactForm. The picked-ticket model is seeded only once, so a fragment recreated around the
     * surviving model keeps the user's selection. Requires an attached activity, and onCreate must
     * already have run so that pickedTicketsViewModel is set.
     */
    private final FormSection getContactForm() {
        FormSection contactForm;

        contactForm = _contactForm;
        if (contactForm == null) {
            FragmentActivity activity = getActivity();
            Intrinsics.checkNotNull(activity);
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getBundleExtra("ContactForm");
            contactForm = new FormSection(bundle);
            _contactForm = contactForm;

            // Pick all the tickets that are associated with the contact form
            SparseArray ticketIds = contactForm.findSpecialItem() != null ? contactForm.findSpecialItem().tickets : null;
            // The seeded flag stops a second seeding: without it, a recreated fragment, whose
            // _contactForm starts null again, would add the form's tickets on top of the user's
            // edits.
            if (ticketIds != null && !this.pickedTicketsViewModel.seeded) {
                this.pickedTicketsViewModel.seeded = true;
                for (int i = 0, size = ticketIds.size(); i < size; i++) {
                    TicketWrapper ticketWrapper = (TicketWrapper) ticketIds.get(ticketIds.keyAt(i));
                    if (this.pickedTicketsViewModel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
                    }
                    // A null entry is how the OK handler stores "ticket not received" under key 0,
                    // so reading it back restores checkedOut; for example {0: null, 1: A} seeds
                    // checkedOut true and checkedTickets [A].
                    if (ticketWrapper == null) {
                        this.pickedTicketsViewModel.checkedOut = true;
                    } else {
                        this.pickedTicketsViewModel.checkedTickets.add(ticketWrapper);
                    }
                }
            }
        }

        return contactForm;
    }

    private final void setContactForm(FormSection contactForm) {
        this._contactForm = contactForm;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        intent.putExtra("ContactForm", contactForm.toBundle());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.contact_form_pick_tickets_fragment, container, false);
        Intrinsics.checkNotNull(view);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Reading the form here seeds the picked-ticket model before setupTicketNotReceived and
        // updateNextBtn read it.
        FormSection contactForm = getContactForm();
        // Without the special item there is nowhere to store tickets, so the activity is closed
        // instead of showing the list.
        if (contactForm.findSpecialItem() == null) {
            new CodeException(null, 5013);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.finish();
            return;
        } else {
            setupTicketNotReceived();
            setupList(context);
            setupOkButton();
            updateNextBtn();
        }
    }

    private final void setupList(Context context) {
        // Asks for tickets only, hidden ones included; results arrive asynchronously through
        // PurchaseListObserver, which fills the list and calls back into this fragment.
        PurchaseQuery query = new PurchaseQuery();
        query.setShowHidden(true);
        query.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
        PurchasesViewModel purchasesViewModel = this.listPurchasesModel;
        if (purchasesViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listPurchasesModel");
        }
        PurchasesViewModel.fetch(
                purchasesViewModel,
                query,
                CacheServiceManager.FetchPolicy.NORMAL_UPDATED,
                (LocalRequest) new PurchaseListObserver(context, this)
        );
    }

    private final void setupOkButton() {
        View view = getView();
        Button button = (Button) view.findViewById(R.id.ok_btn);
        button.setOnClickListener(view1 -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Save all the selected tickets; key 0 without a ticket marks a ticket that was not received
            SparseArray ticketList = new SparseArray();
            CheckedTicketsViewModel viewModel = this.pickedTicketsViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
            }

            // Worked case: checkedOut with A and B picked gives {0: null, 1: A, 2: B}; without
            // checkedOut it is {1: A, 2: B}, since ticket keys start at 1 either way.
            if (viewModel.checkedOut) {
                ticketList.put(0, null);
            }
            CheckedTicketsViewModel checkedTicketsViewModel = this.pickedTicketsViewModel;
            if (checkedTicketsViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
            }

            Iterator iterator = checkedTicketsViewModel.checkedTickets.iterator();
            for (int i = 0; iterator.hasNext(); ++i) {
                TicketWrapper wrapper = (TicketWrapper) iterator.next();
                int index = i + 1;
                // Guards the running index against int overflow, which would otherwise produce a
                // negative key.
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                ticketList.put(index, wrapper);
            }

            // The special item of the cached form is updated in place, so the same form object
            // carries the new tickets into the next activity's intent.
            this.getContactForm().findSpecialItem().setTickets(ticketList, null, null);
            Intent intent = ContactFormFragment.createActivityIntent(context, this.getContactForm());
            this.startActivity(intent);
        });
    }

    /**
     * Toggles one ticket: the contains check keeps a ticket from being added twice, and the
     * panel's check state is set to match before the button is refreshed.
     */
    final void onClick(TicketWrapper ticketWrapper, TicketSummaryPanel ticketSummaryPanel) {
        if (pickedTicketsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
        }
        if (pickedTicketsViewModel.checkedTickets.contains(ticketWrapper)) {
            ticketSummaryPanel.setChecked(PurchaseRow.CheckState.UNCHECKED);
            pickedTicketsViewModel.checkedTickets.remove(ticketWrapper);
        } else {
            ticketSummaryPanel.setChecked(PurchaseRow.CheckState.CHECKED);
            pickedTicketsViewModel.checkedTickets.add(ticketWrapper);
        }
        updateNextBtn();
    }

    /**
     * Called by PurchaseListObserver's listener on a selection change; only the OK button's state
     * depends on it here.
     */
    final void onTicketNotReceivedClick() {
        updateNextBtn();
    }

    /**
     * Needs the view to exist. Example: checkedOut false with no tickets disables OK; either the
     * flag or a single picked ticket enables it.
     */
    private final void updateNextBtn() {
        View v = getView();

        Button btn = (Button) v.findViewById(R.id.ok_btn);
        if (pickedTicketsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
        }
        btn.setEnabled(
                pickedTicketsViewModel.checkedOut ||
                        !pickedTicketsViewModel.checkedTickets.isEmpty()
        );
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + " and resultCode: " + resultCode);
        // 3030 matches the request code PurchaseListObserver.onError hands to the dialog helper; a
        // result with that code finishes the hosting activity, whatever the result code.
        if (requestCode == 3030) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final void setupTicketNotReceived() {
        if (pickedTicketsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
        }
        // The initial look comes from the model, so a restored fragment shows the saved state.
        boolean checked = pickedTicketsViewModel.checkedOut;
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Requires the view, which holds since this runs from onViewCreated.
        View itemView = getView().findViewById(R.id.ticket_not_received);
        Drawable background = itemView.getBackground();
        int backgroundColor;

        if (checked) {
            backgroundColor = R.color.background_selected;
        } else {
            backgroundColor = R.color.clickable_element_default;
        }

        DrawableCompat.setTint(background, ContextCompat.getColor(context, backgroundColor));

        View checkImg = itemView.findViewById(R.id.checked_img);
        ImageView imgView = (ImageView) checkImg;

        int drawableId;
        if (checked) {
            drawableId = R.drawable.ic_circle_checked;
        } else {
            drawableId = R.drawable.ic_circle_unchecked;
        }

        imgView.setImageResource(drawableId);
        itemView.setOnClickListener(view1 -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            Intrinsics.checkNotNullParameter(context, "$it");
            if (this.pickedTicketsViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pickedTicketsViewModel");
            }
            // The new state is computed and drawn first and stored only afterwards; updateNextBtn
            // reads the stored flag, so it has to come last.
            boolean nowChecked = !this.pickedTicketsViewModel.checkedOut;
            int drawable;
            ImageView checkedImgView = (ImageView) itemView.findViewById(R.id.checked_img);
            if (nowChecked) {
                drawable = R.drawable.ic_circle_checked;
            } else {
                drawable = R.drawable.ic_circle_unchecked;
            }
            checkedImgView.setImageResource(drawable);
            Drawable itemBackground = itemView.getBackground();

            int itemBackgroundColor;
            if (nowChecked) {
                itemBackgroundColor = R.color.background_selected;
            } else {
                itemBackgroundColor = R.color.clickable_element_default;
            }

            DrawableCompat.setTint(itemBackground, ContextCompat.getColor(context, itemBackgroundColor));
            this.pickedTicketsViewModel.checkedOut = nowChecked;
            this.updateNextBtn();
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte $constructor_marker) {
            this();
        }

        /** Opens ticket picking for the form, passed under "ContactForm" as the screen reads it. */
        public final Intent createActivityIntent(Context context, FormSection contactForm) {
            Intent intent = new Intent(context, no.calvadex.mobile.activity.ContactFormPickTicketsActivity.class);
            intent.putExtra("ContactForm", contactForm.toBundle());
            return intent;
        }
    }
}
