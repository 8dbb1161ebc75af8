package no.calvadex.mobile.model.payment2;

import android.content.Context;
import android.os.Bundle;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.payment.CardPayment;

import org.jetbrains.annotations.NotNull;

/**
 * A payment method chosen for a purchase, optionally to be saved for later purchases.
 */

public final class SavedPaymentMethod extends PaymentMethod
{
    public static final Companion Companion = new Companion();

    private final no.calvadex.mobile.model.payment.PaymentMethod paymentType;
    /**
     * savePayment is fixed at construction. The token and card fields are public and filled in
     * afterwards.
     */
    public final boolean savePayment;
    public String token;
    public String expiryDate;
    public String cardNumber;
    public String cardName;
    public String postalCode;

    /**
     * Store the method of payment
     * @param paymentType method of payment
     * @param savePayment true to save payment reference for later, false otherwise
     */

    public SavedPaymentMethod(final no.calvadex.mobile.model.payment.PaymentMethod paymentType,
                              final boolean savePayment)
    {
        this.paymentType = paymentType;
        this.savePayment = savePayment;
    }

    /**
     * Deserialize a saved payment type
     * @param savedState bundle with the saved data
     */
    public SavedPaymentMethod(@NotNull final Bundle savedState)
    {
        // Reads the keys written by toBundle. Absent string keys leave fields null, and a missing
        // "savePayment" reads as false.
        this(no.calvadex.mobile.model.payment.PaymentMethod.fromBundle(savedState.getBundle("PaymentType")),
                savedState.getBoolean("savePayment"));
        this.token = savedState.getString("t");
        this.expiryDate = savedState.getString("dd");
        this.cardNumber = savedState.getString("n");
        this.cardName = savedState.getString("e");
        this.postalCode = savedState.getString("pc");
    }

    /**
     * @return method of payment
     */

    @Override
    public no.calvadex.mobile.model.payment.PaymentMethod getType()
    {
        return this.paymentType;
    }
    /**
     * Generate string description for the payment
     * @param context context to localize name
     * @return name of the method
     */
    @Override
    public String getDescription(final Context context)
    {
        final StringBuilder name = new StringBuilder();
        // Only card payments get the localized "new" prefix plus a space. The "not saved" text is
        // appended directly, with no separator added here.
        if (paymentType instanceof CardPayment) {
            name.append(context.getString(R.string.new_x)).append(" ");
        }
        name.append(paymentType.paymentName);
        if (!this.savePayment) {
            name.append(context.getString(R.string.not_saved));
        }
        return name.toString();
    }

    /**
     * Serialize the class to a Bundle
     *
     * @return the serialized state (Bundle)
     */
    @Override @NotNull
    public Bundle toBundle()
    {
        // Key names must match the deserializing constructor. Renaming on one side only drops that
        // value on restore. Null fields are stored as null.
        final Bundle bundle = new Bundle();
        bundle.putBundle("PaymentType", paymentType.toBundle());
        bundle.putBoolean("savePayment", savePayment);
        bundle.putString("t", token);
        bundle.putString("dd", expiryDate);
        bundle.putString("n", cardNumber);
        bundle.putString("e", cardName);
        bundle.putString("pc", postalCode);
        return bundle;
    }

    public static final class Companion
    {
        private Companion() {}
    }
}
