/*
 * Loader callback, id 46, that checks an SMS code. It rebuilds the phone number from the nested
 * "PhoneNumber" bundle, reads the int under "smsCode" and returns the PaymentOptions result of
 * UserService.checkPhoneNumberExists unchanged.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.api.UserService;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentOptions;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

public final class SmsCodeCallback extends AbstractLoaderCallbacks<PaymentOptions> {

    public SmsCodeCallback(ContextManagerProvider provider, RequestCallback callback)
    {
        super(provider, 46, callback);
    }

    @Override
    public Holder<PaymentOptions> loadInBackground(@NonNull Bundle params)
    {
        PhoneNumber phoneNumber = new PhoneNumber( params.getBundle("PhoneNumber") );
        // Bundle.getInt yields 0 when the key is absent, so a bundle without "smsCode" sends code
        // 0.
        int smsCode = params.getInt("smsCode");
        ClientInfo info = ClientInfo.create(context);
        Holder<PaymentOptions> actionResult = UserService.checkPhoneNumberExists(phoneNumber, smsCode, info);
        return actionResult;
    }
}
