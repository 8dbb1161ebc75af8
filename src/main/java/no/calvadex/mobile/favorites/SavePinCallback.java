/*
 * A worker-task function that updates the fingerprint, posts the authentication as JSON to
 * Common/SavePinCode, and records when the PIN was saved. If biometrics are enabled, it also turns
 * on the IA consent setting.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.api.SavePinRequest;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

import org.json.JSONObject;

public final class SavePinCallback extends Lambda<Holder<Unit>> implements Function1<Context, Holder<Unit>> {

    public SavePinCallback(Authentication authentication) {
        super(1);
        this.authentication = authentication;
    }

    final Authentication authentication;

    @Override
    public Holder<Unit> invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        ClientInfo request = ClientInfo.create(context);

        // Runs before the POST, so the fingerprint is updated even if the send throws.
        SecurityServiceManager.updateFingerprint(context, authentication);

        RestClient postRequest = new SavePinRequest(request, "Common/SavePinCode");
        JSONObject body = new JSONObject();
        authentication.toJson(body);
        postRequest.setBody(body);
        postRequest.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();

        // Built locally with a null value and the endpoint name; nothing from the server reply is
        // kept.
        Holder<Unit> saveNewPassword = new Holder<>((Unit) null, "Common/SavePinCode");

        // Reached only after sendToServer returns, so a failed send does not record a save time.
        PasswordPrefs.setLastSaved(context);

        // The consent setting changes only when biometrics are enabled; otherwise it is left as it
        // was.
        if (authentication.biometric.isEnabled()) {
            ConsentPrefs.Companion.setIaEnabled(context, true);
        }

        Intrinsics.checkNotNullExpressionValue(saveNewPassword, "saveNewPassword");
        return saveNewPassword;
    }
}
