/*
 * A worker-task function that updates the stored fingerprint from an Authentication and then asks
 * the server to change the payment limit to newLimit. It returns the server call's Holder.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.UserProfileRequests;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

public final class ChangeFareLimitCallback extends Lambda<Holder<Unit>> implements Function1<Context, Holder<Unit>> {

    public ChangeFareLimitCallback(Authentication authentication, int newLimit) {
        // 1 is the arity Lambda reports, matching the single Context parameter.
        super(1);
        this.authentication = authentication;
        this.newLimit = newLimit;
    }

    final Authentication authentication;
    final int newLimit;

    @Override
    public Holder<Unit> invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        ClientInfo request = ClientInfo.create(context);
        // Runs before the limit request, so a failed request still leaves the fingerprint updated.
        SecurityServiceManager.updateFingerprint(context, authentication);
        Holder<Unit> fareLimit = UserProfileRequests.changePaymentLimit(authentication, newLimit, request);

        Intrinsics.checkNotNullExpressionValue(fareLimit, "changeFareLimitPassword(\u2026ation, newLimit, request)");
        return fareLimit;
    }
}
