/*
 * Binds the confirm purchase layout to a ModelBinding and a ConfirmPurchaseFragment. setModel,
 * setFragment and change notices from the observed model set bits in mDirtyFlags under the object
 * lock and request a rebind. executeBindings takes and clears those bits, rewires the four click
 * listeners when the fragment or first-bind bit is set, and recomputes labels, enabled state and
 * visibilities when the model or first-bind bit is set. Listener objects are created once and
 * reused, with only their fragment reference replaced on each bind. Views are found by mapBindings
 * from the static id table and the views the layout tags for binding.
 */
package no.calvadex.mobile.binding;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.payment2.PaymentMethod;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.view.module.ticketMachine.ConfirmPurchaseSummaryView;
import no.calvadex.mobile.view.zoneMap.ZoneMapView;
import no.calvadex.mobile.viewmodel.ModelBinding;

/**
 * Data binding for the confirm purchase screen.
 */
public final class ConfirmPurchaseBindingImpl extends ConfirmPurchaseBindingBase {

        /**
         * The layout includes no other bound layouts, so no include table is needed.
         */
        private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
        /**
         * Maps view ids to slots 7 to 11 of the array mapBindings fills; slots 0 to 6 come from
         * the views the layout tags for binding, and the casts in the private constructor must use
         * the same slot numbers.
         */
        private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();

        static {
            // Each slot number here must agree with the cast that reads it, for example
            // zone_map_view goes to slot 8, which is cast to ZoneMapView.
            VIEWS_WITH_IDS.put(R.id.layout_root, 7);
            VIEWS_WITH_IDS.put(R.id.zone_map_view, 8);
            VIEWS_WITH_IDS.put(R.id.confirm_purchase_summary_view, 9);
            VIEWS_WITH_IDS.put(R.id.vipps_warning_txt, 10);
            VIEWS_WITH_IDS.put(R.id.terms_of_use_link_txt, 11);
        }

        /**
         * Bit 1 means the model changed, bit 2 the fragment changed, and bit 4 is the first full
         * bind. Bits from 8 upward are set only on the local copy inside executeBindings().
         */
        private long mDirtyFlags = -1L;

        /**
         * The root ScrollView from slot 0; it needs no binding beyond having its tag cleared.
         */
        private final ScrollView scrollRoot;
        private final TextView summaryTitle;
        /**
         * Listener objects are created the first time a non-null fragment is bound and then reused
         * across binds.
         */
        private PickFormOfPaymentListener pickFormOfPaymentListener;
        private PickTimeListener pickTimeListener;
        private PickDateListener pickDateListener;
        private NextPurchaseListener nextPurchaseListener;

        public ConfirmPurchaseBindingImpl(DataBindingComponent bindingComponent, View root) {
            // 12 is the number of slots: seven tagged views plus five views found by id.
            this(bindingComponent, root, mapBindings(bindingComponent, root, 12, INCLUDES, VIEWS_WITH_IDS));
        }
        private ConfirmPurchaseBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objects) {
            // Arguments follow the base constructor's order, not slot order; a wrong slot index
            // would bind the wrong view without any compile error, as long as the cast still
            // succeeds.
            super(bindingComponent, root, (ConfirmPurchaseSummaryView) objects[9], (ClickableRow) objects[1],
                    (LinearLayout) objects[7], (ClickableRow) objects[3], (Button) objects[6], (TextView) objects[5],
                    (TextView) objects[11], (ClickableRow) objects[2], (TextView) objects[10], (ZoneMapView) objects[8]);
            // Clearing the tags removes the markers mapBindings used to find these views, so they
            // carry no leftover tag after setup.
            this.dateRow.setTag(null);
            this.scrollRoot = (ScrollView) objects[0];
            this.scrollRoot.setTag(null);
            this.summaryTitle = (TextView) objects[4];
            this.summaryTitle.setTag(null);
            this.paymentRow.setTag(null);
            this.nextButton.setTag(null);
            this.vippsWarningText.setTag(null);
            this.timeRow.setTag(null);
            // Storing this binding on the root view under the dataBinding id lets the library find
            // the binding from its root view later.
            root.setTag(androidx.databinding.library.R.id.dataBinding, this);
            synchronized (this) {
                // 4 is the first-bind bit; it lies inside both masks 5 and 6, so the first
                // executeBindings sets listeners and all model-driven views.
                this.mDirtyFlags = 4L;
            }
            this.requestRebind();
        }

        @Override
        public final void invalidateAll() {
            synchronized (this) {
                // Assigning 4 replaces any pending bits, which is enough because 4 alone selects
                // both sections of executeBindings.
                this.mDirtyFlags = 4L;
            }
            requestRebind();
        }

        @Override
        public final boolean setVariable(int variableId, Object variable) {
            // BR ids of the layout's variables: fragment is 1 and model is 2.
            if (variableId == 2) {
                // A value of the wrong type throws ClassCastException here instead of being
                // ignored.
                setModel((ModelBinding) variable);
            } else if (variableId == 1) {
                setFragment((ConfirmPurchaseFragment) variable);
            } else {
                // Returning false tells the caller that this layout has no variable with that id.
                return false;
            }
            return true;
        }

        @Override
        public final boolean hasPendingBindings() {
            synchronized (this) {
                // Any pending bit counts, including the first-bind bit before the first
                // executeBindings has run.
                if (this.mDirtyFlags != 0L) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public final void setModel(ModelBinding Model) {
            // Registers the model in observed slot 0, replacing the listener on any previous
            // model; a null model leaves nothing observed, and a value that is not an Observable
            // fails the cast.
            this.updateRegistration(0, (Observable) Model);
            this.model = Model;
            synchronized (this) {
                // Bit 1 selects the model-dependent views (mask 5) in executeBindings().
                this.mDirtyFlags |= 1L;
            }

            // Notifies observers of this binding with the model's id, 2, before scheduling the
            // rebind.
            this.notifyPropertyChanged(2);
            super.requestRebind();
        }
        @Override
        public final void setFragment(ConfirmPurchaseFragment Fragment) {
            // The fragment is stored but not observed, so only another setFragment call marks the
            // listeners for rebinding.
            this.fragment = Fragment;
            synchronized (this) {
                // Bit 2 selects the click listeners (mask 6) in executeBindings().
                this.mDirtyFlags |= 2L;
            }
            this.notifyPropertyChanged(1);
           super.requestRebind();
        }

        @Override
        public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
            // Only slot 0, the model, is ever registered, so changes from any other slot are
            // ignored.
            if (localFieldId != 0) {
                return false;
            } else {
                return this.onFieldChangeLocal(fieldId);
            }
        }
        private boolean onFieldChangeLocal(int fieldId) {
           // fieldId 0 is the whole-object change id, the only notice that marks the model dirty;
           // changes to single properties return false and trigger no rebind.
           if (fieldId == 0) {
                synchronized (this) {
                   this.mDirtyFlags |= 1L;
                }
               return true;
           } else {
               return false;
           }
        }
            @Override
            public final void executeBindings() {
                // These defaults are what the views receive when the model section runs with no
                // model, so the rows get null labels.
                long dirtyFlags = 0;
                String datePrompt = null;
                int paymentVisibility = 0;
                int dateTimeVisibility = 0;
                int prePurchaseVisibility = 0;
                boolean datePromptSelectable = false;
                PurchaseOrder model = null;
                boolean prePurchase = false;
                String paymentDescription = null;
                String timePrompt = null;
                synchronized (this) {
                    // Taking and clearing the bits under the lock means changes that arrive while
                    // binding set fresh bits for the next pass instead of being lost.
                    dirtyFlags = this.mDirtyFlags;
                    this.mDirtyFlags = 0;
                }
                ModelBinding modelBinding = this.model;
                ConfirmPurchaseFragment fragment = this.fragment;
                    // Example: after setModel on a bound screen dirtyFlags is 1, so modelFlags is
                    // 1 and fragmentFlags is 0 and only the model views update; on the first bind
                    // dirtyFlags is 4 and both sections run.
                    long modelFlags = 5L & dirtyFlags;
                    long fragmentFlags = 6L & dirtyFlags;

                    if (fragmentFlags != 0L) {
                        PickTimeListener fragmentPickTimeAndroidViewViewOnClickListener;
                        // With a null fragment every listener is null, which removes the click
                        // handlers from the four views below.
                        if (fragment != null) {
                            fragmentPickTimeAndroidViewViewOnClickListener = pickTimeListener;
                            if (pickTimeListener == null) {
                                fragmentPickTimeAndroidViewViewOnClickListener = new PickTimeListener();
                                pickTimeListener = fragmentPickTimeAndroidViewViewOnClickListener;
                            }
                            // The reused listener only has its fragment reference replaced, so
                            // repeated binds create no new listener objects.
                            fragmentPickTimeAndroidViewViewOnClickListener.fragment = fragment;

                        } else {
                            fragmentPickTimeAndroidViewViewOnClickListener = null;
                        }

                    PickDateListener fragmentPickDateAndroidViewViewOnClickListener;
                        if (fragment != null) {
                            fragmentPickDateAndroidViewViewOnClickListener = pickDateListener;
                            if (pickDateListener == null) {
                                fragmentPickDateAndroidViewViewOnClickListener = new PickDateListener();
                                pickDateListener = fragmentPickDateAndroidViewViewOnClickListener;
                            }
                           fragmentPickDateAndroidViewViewOnClickListener.fragment = fragment;
                        } else {
                            fragmentPickDateAndroidViewViewOnClickListener = null;
                        }

                    NextPurchaseListener fragmentOnNextPurchaseClickAndroidViewViewOnClickListener;
                        if(fragment != null) {
                            fragmentOnNextPurchaseClickAndroidViewViewOnClickListener = nextPurchaseListener;
                            if(nextPurchaseListener == null) {
                                fragmentOnNextPurchaseClickAndroidViewViewOnClickListener = new NextPurchaseListener();
                                nextPurchaseListener = fragmentOnNextPurchaseClickAndroidViewViewOnClickListener;
                            }
                            fragmentOnNextPurchaseClickAndroidViewViewOnClickListener.fragment = fragment;
                        } else {
                            fragmentOnNextPurchaseClickAndroidViewViewOnClickListener = null;
                        }

                    PickFormOfPaymentListener fragmentPickFormOfPaymentAndroidViewViewOnClickListener;
                        if(fragment != null) {
                            fragmentPickFormOfPaymentAndroidViewViewOnClickListener = pickFormOfPaymentListener;
                            if(pickFormOfPaymentListener == null) {
                                fragmentPickFormOfPaymentAndroidViewViewOnClickListener = new PickFormOfPaymentListener();
                                pickFormOfPaymentListener = fragmentPickFormOfPaymentAndroidViewViewOnClickListener;
                            }
                            fragmentPickFormOfPaymentAndroidViewViewOnClickListener.fragment = fragment;
                        } else {
                            fragmentPickFormOfPaymentAndroidViewViewOnClickListener = null;
                        }

                       // Each view forwards its clicks to the matching fragment method: date row
                       // to pickDate, payment row to pickFormOfPayment, next button to
                       // onNextPurchaseClick, time row to pickTime.
                       this.dateRow.setOnClickListener(fragmentPickDateAndroidViewViewOnClickListener);
                        this.paymentRow.setOnClickListener(fragmentPickFormOfPaymentAndroidViewViewOnClickListener);
                        this.nextButton.setOnClickListener(fragmentOnNextPurchaseClickAndroidViewViewOnClickListener);
                        this.timeRow.setOnClickListener(fragmentPickTimeAndroidViewViewOnClickListener);

                    }

                    if (modelFlags != 0L) {
                        // Starts true and is cleared below when the purchase details are not a
                        // pre-purchase, so it ends equal to the details' flag.
                        prePurchase = true;

                        if (modelBinding != null) {
                            Context currentContext = getRoot().getContext();
                            // Without a product template the time label is empty; otherwise it is
                            // the purchase start date formatted by formatNowOrTime.
                            timePrompt = modelBinding.model.purchase.productTemplate == null ? "" : CalendarUtilsKt.formatNowOrTime(modelBinding.model.purchase.getStartDate(), currentContext);
                            Product product = modelBinding.model.purchase.productTemplate;
                            // The date row is enabled when there is no product or when more than
                            // one valid date lies between the template date (or now) and the
                            // latest start date; with exactly one valid date there is nothing to
                            // choose and the row is disabled.
                            datePromptSelectable = product == null || product.createValidityBetween(modelBinding.model.purchase.getTemplateDateOrNow(), modelBinding.model.purchase.getLatestStartDate()).getValidDates().size() > 1;
                            // model stays null when no ModelBinding is set, which makes the
                            // payment method and purchase details below null as well.
                            model = modelBinding.model;
                            Context dateContext = getRoot().getContext();
                            datePrompt = modelBinding.model.purchase.productTemplate == null ? "" : CalendarUtilsKt.formatRelativeDay(modelBinding.model.purchase.getStartDate(), dateContext);
                        }

                        PaymentMethod paymentMethod;
                        NewPurchaseDetails purchaseDetails;

                        if (model != null) {
                            paymentMethod = model.paymentMethod;
                            purchaseDetails = model.purchase;
                        } else {
                            paymentMethod = null;
                            purchaseDetails = null;
                    }

                        if (paymentMethod != null) {
                            // The payment label is the method's own description, resolved with the
                            // root view's context; with no method it stays null.
                            paymentDescription = paymentMethod.getDescription(getRoot().getContext());
                        } else {
                            paymentDescription = null;
                        }

                        boolean noPaymentMethod = paymentMethod == null;

                        if(modelFlags != 0L) {
                            if(noPaymentMethod) {
                                dirtyFlags |= 16;
                            } else {
                                dirtyFlags |= 8;
                        }
                        }

                        boolean detailsPrePurchase;
                        if (purchaseDetails != null) {
                            detailsPrePurchase = purchaseDetails.prePurchase;
                        } else {
                            detailsPrePurchase = false;
                    }

                        // 8 is View.GONE and 0 is View.VISIBLE, so the payment row is hidden
                        // whenever no payment method is chosen.
                        if (noPaymentMethod) {
                            paymentVisibility = 8;
                        } else {
                            paymentVisibility = 0;
                    }

                        // inverse1 is the opposite of the pre-purchase flag and drives the date
                        // and time rows.
                        boolean inverse1 = !detailsPrePurchase;
                        if (!detailsPrePurchase) {
                            prePurchase = false;
                        }

                        if((dirtyFlags & 5L) != 0L) {
                            if(inverse1) {
                                dirtyFlags |= 64;
                            } else {
                                dirtyFlags |= 32;
                        }
                        }

                        if((dirtyFlags & 5L) != 0L) {
                            if(prePurchase) {
                                dirtyFlags |= 256;
                            } else {
                                dirtyFlags |= 128;
                        }
                        }

                        // The summary title and the warning text are shown only for a
                        // pre-purchase.
                        if(prePurchase) {
                            prePurchaseVisibility = 0;
                        } else {
                            prePurchaseVisibility = 8;
                        }

                        // Date and time rows are shown only when the purchase is not a
                        // pre-purchase, the opposite of the summary title; for a pre-purchase the
                        // summary and warning are visible, date and time are gone, and the payment
                        // row shows its top border.
                        if(inverse1) {
                            dateTimeVisibility = 0;
                        } else {
                            dateTimeVisibility = 8;
                    }
                    }

                    // Runs when the model changed or on the first bind; with no model set the
                    // payment row and summary are gone, date and time rows are visible with null
                    // labels, and the date row is disabled.
                    if((dirtyFlags & 5L) != 0L) {
                        this.dateRow.setVisibility(dateTimeVisibility);
                        this.dateRow.setSubLabel(datePrompt);
                        this.dateRow.setEnabled(datePromptSelectable);
                       this.summaryTitle.setVisibility(prePurchaseVisibility);
                        this.paymentRow.setVisibility(paymentVisibility);
                        this.paymentRow.setSubLabel(paymentDescription);
                        this.paymentRow.setTopBorderVisible(prePurchase);
                        this.vippsWarningText.setVisibility(prePurchaseVisibility);
                        this.timeRow.setVisibility(dateTimeVisibility);
                        this.timeRow.setSubLabel(timePrompt);
                    }
                }

                /**
                 * Each listener forwards a click to its fragment, which executeBindings sets
                 * before the listener is attached to a view.
                 */
                public static final class PickFormOfPaymentListener implements View.OnClickListener {
                    ConfirmPurchaseFragment fragment;

                    @Override
                    public final void onClick(View view) {
                        this.fragment.pickFormOfPayment(view);
                    }
                }
            /**
             * Forwards clicks on the next button to the fragment's onNextPurchaseClick.
             */
            public static final class NextPurchaseListener implements View.OnClickListener {
                    ConfirmPurchaseFragment fragment;
                @Override
                public final void onClick(View view) {
                    this.fragment.onNextPurchaseClick(view);
                    }
                }

                /**
                 * Forwards clicks on the date row to the fragment's pickDate.
                 */
                public static final class PickDateListener implements View.OnClickListener {
                    ConfirmPurchaseFragment fragment;

                    @Override
                    public final void onClick(View view) {
                        this.fragment.pickDate(view);
                    }
                }

                /**
                 * Forwards clicks on the time row to the fragment's pickTime.
                 */
                public static final class PickTimeListener implements View.OnClickListener {
                    ConfirmPurchaseFragment fragment;

                    @Override
                    public final void onClick(View view) {
                        this.fragment.pickTime(view);
                    }
                }
}
