package no.calvadex.mobile.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.AfterPayPayment;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment.PayPalPayment;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.DateFormats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment reference.
 * 
 * All information needed to (re)issue a payment using a payment method.
 */
public final class PaymentReference extends no.calvadex.mobile.model.payment2.PaymentMethod {

    /**
     * Database id, may be null.
     */
    public Long id;
    public PaymentMethod paymentMethod;
    public String agreementText;
    /**
     * Custom name for payment reference
     */
    public String customName;
    public String reference;
    public long expiration;
    public long lastUsed;

    /**
     * Create a PaymentReference from the current cursor row
     * 
     * @param cursor cursor to read from
     * @param cache payment types to look the type up in
     */
    public PaymentReference(final Cursor cursor, final PaymentTypeCache cache) {
        // Reads the current row only; the cursor is never moved.
        this.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        this.agreementText = cursor.getString(cursor.getColumnIndex("text"));
        this.customName =
                cursor.isNull(cursor.getColumnIndex("custom_name")) ? null : cursor.getString(cursor
                        .getColumnIndex("custom_name"));
        reference = AesCipher.Companion.decrypt(cursor.getString(cursor.getColumnIndex("ref_enc")));
        // The stored times are in seconds and are converted to milliseconds, e.g. 1700000000
        // becomes 1700000000000.
        this.expiration = cursor.getLong(cursor.getColumnIndex("expiration")) * 1000;
        this.lastUsed = cursor.getLong(cursor.getColumnIndex("last_used")) * 1000;
        int type = readType(cursor);
        this.paymentMethod = cache.paymentTypes.get(type);
    }

    /**
     * Create a new empty PaymentReference (without IDs set)
     * 
     * @param pt payment type
     * 
     * @return reference to payment type
     */
    public static PaymentReference create(final PaymentMethod pt) {
        // Neither id nor reference is set. The empty agreement text keeps getDescription from
        // printing "null".
        PaymentReference ret = new PaymentReference();
        ret.agreementText = "";
        ret.paymentMethod = pt;
        ret.lastUsed = System.currentTimeMillis();
        return ret;
    }

    public PaymentReference() {
    }

    /**
     * Create a new PaymentReference from given pm, reference, agreement text, expiration.
     * 
     * @param paymentMethod payment method
     * @param aId agreement id
     * @param at agreement text
     * @param expiration expiration time in milliseconds
     * @param paymentPreference agreement name, kept as custom name if it differs from the agreement text
     */
    private PaymentReference(final PaymentMethod paymentMethod, final String aId, final String at, final long expiration,
            final String paymentPreference) {
        this.paymentMethod = paymentMethod;
        this.reference = aId;
        this.expiration = expiration;
        this.lastUsed = System.currentTimeMillis();
        this.id = null;
        this.agreementText = at;
        // The agreement text must not be null. A null or identical agreement name leaves
        // customName null.
        if (!at.equals(paymentPreference)) {
            this.customName = paymentPreference;
        }
    }

    /**
     * Create a PaymentReference from JSON
     * 
     * @param paymentReference parse this json object
     * @param source pm source
     * @throws JSONException if bad paymentReference
     */
    public PaymentReference(final JSONObject paymentReference, final PaymentTypeCache source) throws JSONException {
        // ExpirationDate arrives in seconds and is scaled to milliseconds. A missing AgreementName
        // passes null, which leaves customName unset.
        this(source.paymentTypes.get(Integer.valueOf(paymentReference.getInt("MethodOfPaymentID"))), paymentReference
                .getString("AgreementID"), paymentReference.getString("PaymentRefName"),
                paymentReference.getLong("ExpirationDate") * 1000, paymentReference.optString(
                        "AgreementName", null));
    }

    public PaymentReference(Bundle b) {
        // The id is read only when present, so an unsaved reference keeps a null id.
        if (b.containsKey("id")) {
            id = b.getLong("id");
        }
        agreementText = b.getString("at");
        customName = b.getString("cn");
        reference = b.getString("ai");
        expiration = b.getLong("ex");
        lastUsed = b.getLong("lu");
        paymentMethod = PaymentMethod.fromBundle(b.getBundle("PaymentType"));
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        if (id != null) {
            b.putLong("id", id);
        }
        b.putString("at", agreementText);
        b.putString("cn", customName);
        b.putString("ai", reference);
        b.putLong("ex", expiration);
        b.putLong("lu", lastUsed);
        // paymentMethod must be set before bundling.
        b.putBundle("PaymentType", paymentMethod.toBundle());
        return b;
    }

    /**
     * Read the type column off the paymentReference cursor
     * 
     * @param c cursor
     * @return type
     */
    public static int readType(final Cursor c) {
        return c.getInt(c.getColumnIndex("type"));
    }

    /**
     * @param ctx context
     * @return a description for this payment reference
     */
    @Override
    public String getDescription(final Context ctx) {
        // These method types always show just the payment name, even when a custom name is set.
        if (this.paymentMethod instanceof AppInstalledPayment || this.paymentMethod instanceof PayPalPayment
                || this.paymentMethod instanceof AfterPayPayment) {
            return paymentMethod.paymentName;
        } else if (this.customName != null) {
            return customName;
        } else {
            return this.paymentMethod.paymentName + " " + agreementText;
        }
    }

    /**
     * Return expire date in month/year format, taken one minute before the expiration time.
     * 
     * @return text reference in month/year format
     */
    public String getExpirationText() {
        // Subtracting a minute makes an expiration exactly on a month boundary read as the month
        // that ends there.
        return DateFormats.formatMonthYear(DateFormats.toUtcMillis(expiration) - DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentReference)) return false;

        final PaymentReference that = (PaymentReference) o;
        // Requires a non-null paymentMethod. Two null references count as equal.
        return paymentMethod.equals(that.paymentMethod) && !(reference != null ? !reference.equals(that.reference) : that.reference != null);
    }

    @Override
    public int hashCode() {
        // Hashes the reference only. This stays consistent with equals, since equal objects share
        // the same reference.
        return reference != null ? reference.hashCode() : 0;
    }

    // if this payment reference expires within 30 days
    public boolean isExpiringSoon() {
        // An expiration of 0 never counts as expiring. An expiration already in the past does
        // count. The window is 30 × 86,400,000 = 2,592,000,000 ms, computed in long because
        // DAY_IN_MILLIS is long.
        return expiration != 0 && (expiration < (System.currentTimeMillis() + 30 * DateUtils.DAY_IN_MILLIS));
    }

    /**
     * A key for this card built from database id, payment method id and reference.
     * 
     * @return key for card
     */
    public String getUniqueKey() {
        // For example, id 12, method 3 and reference "abc" give "12-3-abc". An unsaved reference
        // gives "null-3-abc".
        return this.id + "-" + this.paymentMethod.getMethodId() + "-" + this.reference;
    }

    @Override
    public PaymentMethod getType() {
        return this.paymentMethod;
    }

    /**
     * Copy custom name from source to this instance
     * 
     * @param source to copy from
     */
    public void copyCustomName(PaymentReference source) {
        this.customName = source.customName;
    }
}
