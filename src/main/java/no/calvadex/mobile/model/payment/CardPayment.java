/*
 * Shared behaviour for card payment methods. Each is backed by a payment service provider, is
 * in-app rather than external, is always available, needs no upgrade, allows recurring use, and
 * both supports and requires an agreement. Subclasses only add the method id and icon. getInfo
 * returns the provider info string and getReplaceRefInfo returns the replace-reference string.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardPayment extends PaymentMethod {
    public static final CardPayment.Companion Companion = new CardPayment.Companion((byte) 0);

    private static final int[] VALID_TYPE_IDS = {1, 2};

    @Override
    public final boolean isAgreementRequired() {
        return true;
    }

    @Override
    public final boolean supportsAgreement() {
        return true;
    }

    @Override
    public final boolean isExternal() {
        return false;
    }

    @Override
    public final boolean isPspBacked() {
        return true;
    }

    @Override
    public final boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public final boolean isRecurringAllowed() {
        return true;
    }

    @Override
    public final boolean requiresUpgrade(Context context) {
        return false;
    }

    @Override
    public final CharSequence getInfo(Context context) {
        String info = context.getString(R.string.psp_info);
        return (CharSequence)info;
    }

    @Override
    public final CharSequence getReplaceRefInfo(Context context) {
        String info = context.getString(R.string.replace_payment_ref);
        return (CharSequence)info;
    }

    public CardPayment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
