/*
 * Holds an order being purchased: the purchase details plus optional authentication, payment
 * method and payment state. It moves the order between an Android Bundle and the JSON sent when
 * placing the order. The bundle constructor reads the same keys that toBundle writes, so both must
 * change together. toJson needs a payment method and completed details (discount, profiles,
 * product and route zones). It sends the start time in whole seconds and the price in whole
 * currency units, so 12950 cents becomes 129.5.
 */
package no.calvadex.mobile.model.payment2;

import android.os.Bundle;

import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrder
        implements BundleSerializable {

    @Nullable
    public Authentication authentication;

    /** If true, reset password */
    public boolean resetPassword;

    @NotNull
    public final NewPurchaseDetails purchase;

    @Nullable
    public PaymentMethod paymentMethod;

    @Nullable
    public PaymentBundle paymentBundle;

    @NotNull
    public static final String TAG = PurchaseOrder.class.getName();

    /**
     * Construct from saved well formed data
     * @param savedState bundle with serialized data
     */
    public PurchaseOrder(@NotNull final Bundle savedState)
    {
        // The purchase details bundle is always read; the other parts are read only when their key
        // is present, and their fields stay null otherwise.
        this.purchase = new NewPurchaseDetails(savedState.getBundle(NewPurchaseDetails.getClassName()));

        this.authentication = !savedState.containsKey(Authentication.getClassName())
                ? null
                : savedState.getParcelable(Authentication.getClassName());

        this.paymentMethod = !savedState.containsKey("MethodOfPayment")
                ? null
                : PaymentMethod.fromBundle(savedState.getBundle("MethodOfPayment"));

        this.paymentBundle = !savedState.containsKey(PaymentBundle.TAG)
                ? null
                : new PaymentBundle(savedState.getBundle(PaymentBundle.TAG));

        // A missing key reads as false.
        this.resetPassword = savedState.getBoolean("resetPassword");
    }

    /**
     * Creates a new instance with a purchase details.
     */
    public PurchaseOrder(@NotNull NewPurchaseDetails details) {
        // Authentication, payment method and payment bundle start as null, and resetPassword
        // starts as false, until the caller sets them.
        this.purchase = details;
    }

    /**
     * Serialize the class to a Bundle
     *
     * @return the serialized state (Bundle)
     */
    @Override
    @NotNull
    public final Bundle toBundle() {
        Bundle outState = new Bundle();

        outState.putBundle(NewPurchaseDetails.getClassName(), this.purchase.toBundle());
        outState.putBoolean("resetPassword", this.resetPassword);

        if (this.authentication != null) {
            outState.putParcelable(Authentication.getClassName(), this.authentication);
        }

        if (this.paymentMethod != null) {
            outState.putBundle("MethodOfPayment", this.paymentMethod.toBundle());
        }

        if (this.paymentBundle != null) {
            outState.putBundle(PaymentBundle.TAG, this.paymentBundle.toBundle());
        }

        if (this.paymentBundle != null) {
            outState.putBundle(PaymentBundle.TAG, this.paymentBundle.toBundle());
        }

        return outState;
    }

    public final JSONObject toJson() throws JSONException {
        // validate state
        if (null == paymentMethod) {
            Logger.logWarning(TAG, "Method of payment not set when creating purchase JSON order!");
            // A missing payment method is logged and gives null instead of an exception, so
            // callers must check the result.
            return null;
        }

        NewPurchaseDetails purchase = this.purchase;

        if (!purchase.hasDiscount()) {
            // Details without a discount count as not completed; missing profiles or product throw
            // IllegalStateException below.
            throw new IllegalArgumentException("Not completed");
        }

        ProfileCounter profileCount = purchase.profiles;
        if (null == profileCount) {
            throw new IllegalStateException();
        }

        Product p = purchase.productTemplate;
        if (null == p) {
            throw new IllegalStateException();
        }

        JSONObject j = new JSONObject();

        j.put("ActionID", purchase.action.actionId);
        j.put("Passengers", profileCount.toJson(p.productTypeId));

        ZoneSelection ticketArea = purchase.getRouteZones();
        if (null == ticketArea) {
            throw new IllegalArgumentException("Ticket area cannot be null");
        }

        {
            // When the ticket is valid in all zones, the zone count comes from the product's
            // nrZonesValidAll and no zone names are sent. Otherwise the selected numberOfZones is
            // used and each non-empty zone name is added.
            j.put(
                    "NrOfZones",
                    ticketArea.showCount
                            ? p.nrZonesValidAll
                            : ticketArea.numberOfZones);
            j.put("ValidAllZones", ticketArea.showCount);

            if (!ticketArea.showCount) {
                // From-Zone
                if (!ticketArea.fromZone.isEmpty()) {
                    j.put("ZoneFrom", ticketArea.fromZone);
                }

                // To-Zone
                if (!ticketArea.toZone.isEmpty()) {
                    j.put("ZoneTo", ticketArea.toZone);
                }

                // Via-Zone
                if (!ticketArea.viaZone.isEmpty()) {
                    j.put("ZoneVia", ticketArea.viaZone);
                }
            }
        }

        // Associated ticket
        if (purchase.associatedTicket != null && purchase.associatedTicket.association != null) {
            j.put("AssociatedTicketID", purchase.associatedTicket.association.ticketId);
        }

        // Start date
        j.put("StartDate", purchase.getEffectiveStartDate().getTimeInMillis() / 1000L);

        // Price
        j.put("Price", (double) purchase.calculatePrice().priceCent / 100.0d);

        // Method Of Payment
        j.put("MethodOfPaymentID", paymentMethod.getType().getMethodId());

        // Only a new payment method marked for saving creates an agreement
        j.put("CreateAgreement",
                (paymentMethod instanceof SavedPaymentMethod) && ((SavedPaymentMethod) paymentMethod).savePayment);

        // A stored payment reference sends its agreement id
        if (paymentMethod instanceof PaymentReference && ((PaymentReference) paymentMethod).reference != null) {
            // For a PaymentReference, CreateAgreement above is always false, since only a
            // SavedPaymentMethod can set it.
            j.put("AgreementID", ((PaymentReference) paymentMethod).reference);
        }

        if (authentication != null) {
            authentication.toJson(j);
            // PIN validation is asked for only when authentication is present and no password
            // reset is requested; without authentication it is always false.
            j.put("ValidatePinCode", !resetPassword);
        } else
            j.put("ValidatePinCode", false);

        if (purchase.prePurchase) {
            // Pre-purchase orders also carry the pre-purchase order type and fixed values for the
            // phone country code and number.
            j.put("OrderType", TicketOrderType.PRE_PURCHASE.code);
            j.put("MobilePhoneNumberCountryCode", "+47");
            j.put("MobilePhoneNumber", "0");
        }

        return j;
    }
}
