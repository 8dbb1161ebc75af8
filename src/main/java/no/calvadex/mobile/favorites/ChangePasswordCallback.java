/*
 * A worker-task function that builds ClientInfo and sends the old and new PIN through
 * changePinCode. Unlike the other authentication callbacks, it does not touch the fingerprint.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.UserProfileRequests;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

public final class ChangePasswordCallback extends Lambda<Holder<Unit>> implements Function1<Context, Holder<Unit>> {

    public ChangePasswordCallback(String oldPassword, String newPassword) {
        // 1 is the arity Lambda reports, matching the single Context parameter.
        super(1);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    final String oldPassword;
    final String newPassword;

    @Override
    public Holder<Unit> invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        ClientInfo request = ClientInfo.create(context);
        // The passwords are passed on as given. The Holder comes straight from changePinCode.
        Holder<Unit> result = UserProfileRequests.changePinCode(request, oldPassword, newPassword);

        Intrinsics.checkNotNullExpressionValue(result, "changePassword(request, oldPassword, newPassword)");
        return result;
    }
}
