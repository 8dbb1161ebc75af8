/*
 * Holds the views of the confirm purchase layout that are reached by name, together with the model
 * and fragment variables that a subclass stores and binds. The constructor only stores the views
 * it is given, and passes 1 to ViewDataBinding as the number of observed fields, matching the
 * single model registration the subclass makes. setModel and setFragment are left to the subclass,
 * which records what changed and schedules a rebind.
 */
package no.calvadex.mobile.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.view.module.ticketMachine.ConfirmPurchaseSummaryView;
import no.calvadex.mobile.view.zoneMap.ZoneMapView;
import no.calvadex.mobile.viewmodel.ModelBinding;

/**
 * Data binding for the confirm purchase screen.
 */
public abstract class ConfirmPurchaseBindingBase extends ViewDataBinding {

    public final ClickableRow dateRow;

    public final ConfirmPurchaseSummaryView summaryView;

    public final LinearLayout rootLayout;

    public final ClickableRow paymentRow;

    public final Button nextButton;

    public final TextView vippsWarningText;

    public final TextView termsText;

    public final ClickableRow timeRow;

    public final TextView priceText;

    public final ZoneMapView zoneMapView;

    /**
     * Set through setModel; the subclass observes it as field 0 and rebinds the labels and
     * visibilities when it changes.
     */
    protected ModelBinding model;

    /**
     * Receives the click callbacks from the date, time, payment and next views through listener
     * objects built during binding.
     */
    protected ConfirmPurchaseFragment fragment;

    /**
     * Parameter names differ from the fields they fill, for example confirmPurchaseBtn is stored
     * as nextButton and purchaseDateBtn as dateRow.
     */
    protected ConfirmPurchaseBindingBase(Object _bindingComponent, View _root,
                                         ConfirmPurchaseSummaryView confirmPurchaseSummaryView, ClickableRow purchaseDateBtn,
                                         LinearLayout linearLayout, ClickableRow paymentFormRow, Button confirmPurchaseBtn,
                                         TextView vippsWarningText, TextView termsText, ClickableRow purchaseTimeBtn,
                                         TextView priceText, ZoneMapView mapView) {
        super(_bindingComponent, _root, 1);
        this.summaryView = confirmPurchaseSummaryView;
        this.dateRow = purchaseDateBtn;
        this.rootLayout = linearLayout;
        this.paymentRow = paymentFormRow;
        this.nextButton = confirmPurchaseBtn;
        this.vippsWarningText = vippsWarningText;
        this.termsText = termsText;
        this.timeRow = purchaseTimeBtn;
        this.priceText = priceText;
        this.zoneMapView = mapView;
    }

    /**
     * Implementations store the variable, mark it dirty and request a rebind rather than updating
     * views directly.
     */
    public abstract void setModel(ModelBinding model);
    public abstract void setFragment(ConfirmPurchaseFragment fragment);
}
