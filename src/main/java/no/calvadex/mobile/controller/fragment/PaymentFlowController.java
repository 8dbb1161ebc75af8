/*
 * Runs the steps that register a payment method or complete a payment agreement for a ticket
 * fragment, and reports the outcome to the fragment's onActivityResult under request code 4073.
 * startPayment locks the orientation, sets inProgress, and then either saves a payment reference
 * or requests a payment state. Depending on the method type, that state leads to a card web page,
 * a PayPal screen, an invoice registration screen, or straight to completeAgreement. Those screens
 * return through onActivityResult, as do the request codes 4018, 4004 and 4005 handed to
 * FragmentRequestCallback with their return bundles; each case rebuilds its input from
 * "returnPackage" and continues. onPaymentReferenceSaved and cancelPayment both clear inProgress
 * and set the orientation back to sensor.
 */
package no.calvadex.mobile.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.InitPayPalActivity;
import no.calvadex.mobile.activity.fragment.InvoicePaymentRegistrationFragment;
import no.calvadex.mobile.activity.fragment.PaymentInputFragment;
import no.calvadex.mobile.activity.fragment.PickNewPaymentFragment;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.PaymentData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.PaymentState;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.payment.AfterPayPayment;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment.CardPayment;
import no.calvadex.mobile.model.payment.PayPalPayment;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.payment.PaymentMethodBase;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.payment.PaymentService;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.analytics.Analytics;

/**
 * Responsible for creating a new payment
 */
public class PaymentFlowController extends BaseFragmentController {

    private static final String TAG = PaymentFlowController.class.getName();

    private final TicketFragment ticketFragment;
    private final ExceptionDialogHelper retryHandler;
    private final OfflineSnackbarController snackbarController;

    private final SnackbarController userAccount;

    /**
     * True from startPayment until the flow succeeds or is cancelled; saved across recreation
     * under the "ip" key.
     */
    public boolean inProgress;

    public PaymentFlowController(TicketFragment fragment,
                                 ExceptionDialogHelper retryHandler,
                                 OfflineSnackbarController snackbarController,
                                 SnackbarController userAccount) {
        super(fragment);
        this.ticketFragment = fragment;
        this.retryHandler = retryHandler;
        this.snackbarController = snackbarController;
        this.userAccount = userAccount;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // False on a fresh start, when there is no saved bundle.
        this.inProgress = bundle != null && bundle.getBoolean("ip");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ip", this.inProgress);
        super.onSaveInstanceState(outState);
    }

    public void startPayment(PaymentMethod paymentType) {
        // Locks rotation while the flow runs; cancelPayment and onPaymentReferenceSaved set it
        // back to SCREEN_ORIENTATION_SENSOR.
        this.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        inProgress = true;

        // AppInstalledPayment is tested first, so a type that is also a PaymentMethodBase takes
        // this branch; both branches end in fetchPaymentReference.
        if (paymentType instanceof AppInstalledPayment) {
            fetchPaymentMethod(paymentType);
        } else if (paymentType instanceof PaymentMethodBase) {
            // Add a new payment
            fetchNewPayment(paymentType);
        } else {
            // Complete agreement with existing payment
            processAgreement(new PaymentData(paymentType));
        }
    }

    public void startAgreementPayment(PaymentData offer) {
        // A card offer goes straight to processAgreement with its own PaymentData and whatever
        // fields it carries, while other types restart from the bare method, where startPayment
        // builds a new PaymentData.
        if (offer.paymentType instanceof CardPayment) {
            processAgreement(offer);
        } else {
            startPayment(offer.paymentType);
        }
    }

    private void fetchPaymentMethod(PaymentMethod paymentType) {
        // Both fetch methods repeat the type check and go on only while the fragment has a view;
        // otherwise nothing is requested.
        if (paymentType instanceof AppInstalledPayment && this.fragment.getView() != null) {
            fetchPaymentReference(paymentType);
        }
    }

    private void fetchNewPayment(final PaymentMethod paymentType) {
        if (paymentType instanceof PaymentMethodBase && this.fragment.getView() != null) {
            fetchPaymentReference(paymentType);
        }
    }

    private void fetchPaymentReference(final PaymentMethod paymentType) {

        // 4018 and the method's bundle are the callback's request code and return data; the 4018
        // case below turns that bundle back into a PaymentMethod and calls startPayment again.
        FragmentRequestCallback callback = new FragmentRequestCallback(
                this.snackbarController, this.retryHandler,
                this.userAccount,
                R.string.dialog_loading_spinner, 4018, paymentType.toBundle()) {

            @Override
            public <T> void onSuccess(T data) {
                PaymentReference paymentReference = (PaymentReference) data;
                // A new PaymentData is built from the method type alone, since this path has no
                // agreement data.
                onPaymentReferenceSaved(paymentReference, new PaymentData(paymentType));
            }
        };

        // Sends a reference created from the method; the callback casts the result to
        // PaymentReference.
        PaymentService.savePaymentReference(this, PaymentReference.create(paymentType), callback);
    }

    private void processAgreement(final PaymentData data) {
        final PaymentMethod paymentMethod = data.paymentType;
        // A method without agreement support makes no request, and no result is reported.
        if (!paymentMethod.supportsAgreement()) {
            return;
        }

        FragmentRequestCallback callback = new FragmentRequestCallback(
                this.snackbarController, this.retryHandler,
                this.userAccount,
                R.string.dialog_loading_spinner,
                4004, data.toBundle()) {

            @Override
            public <T> void onSuccess(T result) {
                // The activity may be gone when the response arrives
                if (fragment.getActivity() == null) {
                    return;
                }

                PaymentState paymentState = (PaymentState) result;
                // Set before the state is written into bundles or passed on, so every later step
                // sees savePaymentRef as true.
                paymentState.savePaymentRef = true;
                if (paymentMethod instanceof CardPayment) {
                    // Show web page for card payment
                    Bundle bundle = new Bundle();
                    // Each screen gets the agreement request and the payment state under fixed
                    // keys and hands them back inside "returnPackage", where onActivityResult
                    // reads them for completeAgreement.
                    bundle.putBundle("AgreementRequest", data.toBundle());
                    bundle.putBundle("NewPaymentUrlResponse", paymentState.toBundle());
                    PaymentFlowController.this.startActivityForResult(PaymentInputFragment.createActivityIntent(fragment.getActivity(), paymentState.paymentUrl, true, bundle),
                            3);
                } else if (paymentMethod instanceof PayPalPayment) {
                    Bundle bundle = new Bundle();
                    bundle.putBundle("AgreementRequest", data.toBundle());
                    bundle.putBundle("NewPaymentUrlResponse", paymentState.toBundle());

                    InitPayPalActivity.InitPayPalCompanion companion = InitPayPalActivity.companion;
                    // The PayPal screen also returns the "pt" and "pdd" strings, which the 2024
                    // case copies into token and deviceData.
                    Intent intent = companion.createIntent(PaymentFlowController.this.getContext(), paymentState.token, new SavedPaymentMethod(paymentMethod, true), 0, bundle);
                    PaymentFlowController.this.startActivityForResult(
                            intent,
                            2024);
                } else if (paymentMethod instanceof AfterPayPayment) {
                    final Bundle bundle = new Bundle();
                    bundle.putBundle("AgreementRequest", data.toBundle());
                    bundle.putBundle("NewPaymentUrlResponse", paymentState.toBundle());
                    final InvoicePaymentRegistrationFragment.Companion factory = InvoicePaymentRegistrationFragment.Companion;
                    final Intent intent = factory.createIntent(fragment.getActivity(), new InvoicePaymentRegistrationFragment.NewPaymentData(paymentState), bundle);
                    // The invoice screen returns "in", "ipc" and "ie", which the 2029 case copies
                    // into inCode, ipc and ieCode.
                    PaymentFlowController.this.startActivityForResult(intent, 2029);
                } else {
                    // attempt to complete
                    completeAgreement(data, paymentState);
                }
            }

            @Override
            public void onError(final AppException error) {
                // Server codes 2962 and 2963 get a message dialog with only a close button instead
                // of the default handling. Its request code 4036 has no case below, so that result
                // goes to super.onActivityResult.
                if (error instanceof AppServerException && (((AppServerException) error).code
                        == 2962 || ((AppServerException) error).code
                        == 2963)) {
                    // Without an error message reader, nothing is shown for these codes.
                    if (ticketFragment.getErrorMessageReader() != null) {
                        ticketFragment.getErrorMessageReader().loadMessage(error, true,
                                (DialogText dialogText) -> {
                                    dialogText.positiveText =
                                            PaymentFlowController.this.getString(R.string.close);
                                    ConfirmDialog.newInstance(dialogText).showFor(fragment, 4036);
                                });
                    }
                } else {
                    super.onError(error);
                }
            }
        };

        // The returned state decides which screen, if any, comes next.
        PaymentService.requestPaymentState(this, data, callback);
    }

    private void completeAgreement(final PaymentData paymentData, final PaymentState paymentState) {
        // Both objects go into the return bundle under the same keys the external screens use, so
        // the 4005 case can rebuild the input and repeat this call.
        final Bundle bundle = new Bundle();
        bundle.putBundle("AgreementRequest", paymentData.toBundle());
        bundle.putBundle("NewPaymentUrlResponse", paymentState.toBundle());

        FragmentRequestCallback callback = new FragmentRequestCallback(
                this.snackbarController, this.retryHandler,
                this.userAccount,
                R.string.dialog_loading_spinner,
                4005, bundle) {

            @Override
            public <T> void onSuccess(T data) {
                PaymentReference paymentReference = (PaymentReference) data;
                onPaymentReferenceSaved(paymentReference, paymentData);
            }

            @Override
            public void onError(final AppException error) {
                // For server code 1006 the dialog offers close and retry. It uses request code
                // 4004 with the payment data as its return bundle, the same shape the
                // processAgreement callback uses, so a 4004 result that carries this bundle
                // restarts from processAgreement.
                if (error instanceof AppServerException && ((AppServerException) error).code == 1006) {
                    if (ticketFragment.getErrorMessageReader() != null) {
                        ticketFragment.getErrorMessageReader().loadMessage(error, true,
                                (DialogText dialogText) -> {
                                    dialogText.negativeText = PaymentFlowController.this.getString(R.string.close);
                                    dialogText.positiveText = PaymentFlowController.this.getString(R.string.dialog_retry_okbtn);
                                    ConfirmDialog.newInstance(dialogText)
                                            .withReturnBundle(paymentData.toBundle())
                                            .showFor(fragment, 4004);
                                });
                    }
                } else {
                    super.onError(error);
                }
            }
        };

        PaymentService.createAgreement(this, paymentState, paymentData, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode) {
            // Code 3 comes back from the card web page: OK continues with completeAgreement, and
            // any other result cancels the flow.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // The extras are read only on RESULT_OK, since a cancelled result may carry no
                    // intent data.
                    Bundle bundle = data.getBundleExtra("returnPackage");
                    PaymentData paymentData = new PaymentData(bundle.getBundle("AgreementRequest"));
                    completeAgreement(paymentData, new PaymentState(bundle.getBundle("NewPaymentUrlResponse")));
                } else {
                    cancelPayment();
                }
                return;
            case 2024:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("returnPackage");
                    String paypalToken = data.getStringExtra("pt");
                    String deviceData = data.getStringExtra("pdd");

                    PaymentData paymentData = new PaymentData(bundle.getBundle("AgreementRequest"));
                    paymentData.token = paypalToken;
                    paymentData.deviceData = deviceData;

                    completeAgreement(paymentData, new PaymentState(bundle.getBundle("NewPaymentUrlResponse")));
                } else {
                    cancelPayment();
                }
                return;
            case 2029:
                if (resultCode == Activity.RESULT_OK) {
                    final Bundle bundle = data.getBundleExtra("returnPackage");
                    final String inCode = data.getStringExtra("in");
                    final String ipc = data.getStringExtra("ipc");
                    final String ieCode = data.getStringExtra("ie");
                    final PaymentData paymentData = new PaymentData(bundle.getBundle("AgreementRequest"));
                    paymentData.inCode = inCode;
                    paymentData.ieCode = ieCode;
                    paymentData.ipc = ipc;
                    completeAgreement(paymentData, new PaymentState(bundle.getBundle("NewPaymentUrlResponse")));
                } else {
                    cancelPayment();
                }

                break;
            // 4018, 4004 and 4005 match the codes given to FragmentRequestCallback above. OK
            // repeats that step from its return data, and any other result cancels.
            case 4018:
                if (resultCode == Activity.RESULT_OK) {
                    startPayment(PaymentMethod.fromBundle(data.getBundleExtra("returnPackage")));
                } else {
                    cancelPayment();
                }
                return;
            case 4004:
                if (resultCode == Activity.RESULT_OK) {
                    processAgreement(new PaymentData(data.getBundleExtra("returnPackage")));
                } else {
                    cancelPayment();
                }
                return;
            case 4005:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("returnPackage");
                    completeAgreement(new PaymentData(bundle.getBundle("AgreementRequest")),
                            new PaymentState(bundle.getBundle("NewPaymentUrlResponse")));
                } else {
                    cancelPayment();
                }
                return;
            // Codes not handled here, such as 4036, go to the base class.
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports RESULT_CANCELED with an empty intent under 4073, the same code a success uses, and
     * then unlocks the orientation.
     */
    private void cancelPayment() {
        this.inProgress = false;
        this.fragment.onActivityResult(
                4073, Activity.RESULT_CANCELED,
                new Intent());
        this.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void onPaymentReferenceSaved(PaymentReference paymentReference, PaymentData paymentData) {
        // The analytics event is sent only from a PickNewPaymentFragment in mode 1, and only when
        // the user accepted statistics.
        if (fragment instanceof PickNewPaymentFragment &&
                ((PickNewPaymentFragment) fragment).getModeFromActivityBundle() == 1) {
            Context context = getContext();
            if (StatisticsPreferences.isStatisticsAccepted(context)) {
                Bundle bundle = new Bundle();
                String name = paymentReference.paymentMethod.paymentName;
                bundle.putString("name", name.toLowerCase(Locale.ENGLISH));
                Analytics.AnalyticsEvents.sendEvent(context, "save_new_method_of_payment", bundle);
            }
        }
        // Cleared before the activity check, so the flag resets even when no result can be
        // delivered.
        inProgress = false;
        // The activity may be gone when the response arrives
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // A success carries both the saved reference and the agreement request as bundle extras.
        fragment.onActivityResult(
                4073, Activity.RESULT_OK,
                new Intent()
                        .putExtra("PaymentReference", paymentReference.toBundle())
                        .putExtra("AgreementRequest", paymentData.toBundle()));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
