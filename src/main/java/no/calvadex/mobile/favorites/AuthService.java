/*
 * Sends PIN, fingerprint, payment-limit and authentication checks to the server off the caller's
 * thread. Each method checks its arguments, then passes workerTask a function of Context that
 * builds ClientInfo and makes the request. workerTask delivers the returned Holder to callback.
 * The methods that take an Authentication first call SecurityServiceManager.updateFingerprint with
 * it. The outer static methods wrap ChangePasswordCallback or delegate to AuthActions.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.api.SaveFingerprintPinRequest;
import no.calvadex.mobile.api.UserProfileRequests;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;

import org.json.JSONObject;

/**
 * AuthService
 * -----------
 * AuthService provides direct access to service methods that manage authentication.
 */
public final class AuthService {

    /**
     * AuthActions has only static methods, so this instance is just a handle for callers.
     */
    public static final AuthActions instance = new AuthActions();

    /**
     * Changes the PIN from oldPassword to newPassword (Common/ChangePinCode) on a worker thread;
     * the result goes to callback.
     */
    public static void changePassword(String oldPassword, String newPassword, AbstractCallback<Holder<Unit>> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Only callback is checked; both passwords are handed on unchecked.
        WorkerTaskKt.workerTask(callback, new ChangePasswordCallback(oldPassword, newPassword));
    }

    /** The same as AuthActions.validateAuthentication, for Kotlin callers of AuthService. */
    public static void validateAuthentication(Authentication authentication, AbstractCallback<Holder<Unit>> callback) {
        AuthActions.validateAuthentication(authentication, callback);
    }

    /**
     * AuthActions
     * --------
     * Saves and validates authentication on a worker thread.
     */
    public static final class AuthActions {

        private AuthActions() {
        }

        /**
         * Sends authentication to Common/SaveFingerPrintPinCode as a JSON POST on a worker thread.
         * After the send returns, it turns on the IA consent setting.
         */
        public static void saveFingerprintPin(final Authentication authentication, AbstractCallback<Holder<Unit>> callback) {
            Intrinsics.checkNotNullParameter(authentication, "authentication");
            Intrinsics.checkNotNullParameter(callback, "callback");

            WorkerTaskKt.workerTask(callback, new Function1<Context, Holder<Unit>>() {
                @Override
                public Holder<Unit> invoke(Context context) {
                    Intrinsics.checkNotNullParameter(context, "context");

                    ClientInfo request = ClientInfo.create(context);

                    // Runs before the request is built, so the fingerprint is updated even if the
                    // send later throws.
                    SecurityServiceManager.updateFingerprint(context, authentication);

                    RestClient postRequest = new SaveFingerprintPinRequest(request, "Common/SaveFingerPrintPinCode");
                    JSONObject body = new JSONObject();
                    // authentication writes its own fields into the empty body.
                    authentication.toJson(body);
                    postRequest.setBody(body);
                    postRequest.sendToServer(RestClient.HttpMethod.POST);
                    Thread.yield();

                    // The Holder is built locally from the endpoint name with a null value; it
                    // does not carry anything from the server reply.
                    Holder<Unit> response = new Holder<>((Unit) null, "Common/SaveFingerPrintPinCode");

                    // Reached only if sendToServer returns without throwing, so a failed send
                    // leaves the setting unchanged.
                    ConsentPrefs.Companion.setIaEnabled(context, true);

                    Intrinsics.checkNotNullExpressionValue(response, "response");
                    return response;
                }
            });
        }

        /**
         * Changes the fare (payment) limit to newLimit kroner, authorised by authentication
         * (Common/ChangePaymentLimit), on a worker thread; the result goes to callback.
         */
        public static void changeFareLimit(Authentication authentication, AbstractCallback<Holder<Unit>> callback, int newLimit) {
            Intrinsics.checkNotNullParameter(authentication, "authentication");
            Intrinsics.checkNotNullParameter(callback, "callback");
            WorkerTaskKt.workerTask(callback, new ChangeFareLimitCallback(authentication, newLimit));
        }

        /**
         * Updates the fingerprint, then returns the Holder from checkUserProfile unchanged.
         */
        public static void validateAuthentication(final Authentication authentication, AbstractCallback<Holder<Unit>> callback) {
            Intrinsics.checkNotNullParameter(authentication, "authentication");
            Intrinsics.checkNotNullParameter(callback, "callback");

            WorkerTaskKt.workerTask(callback, new Function1<Context, Holder<Unit>>() {
                @Override
                public Holder<Unit> invoke(Context context) {
                    Intrinsics.checkNotNullParameter(context, "context");

                    ClientInfo request = ClientInfo.create(context);
                    SecurityServiceManager.updateFingerprint(context, authentication);
                    Holder<Unit> result = UserProfileRequests.checkUserProfile(request, authentication);

                    Intrinsics.checkNotNullExpressionValue(result, "validate(request, authentication)");
                    return result;
                }
            });
        }
    }
}
