/*
 * Shows the payment methods that can be added and either starts a payment with the chosen one or
 * returns it to the caller, depending on a mode passed in the launching intent. The static intent
 * builder stores the mode and query options, and the fragment reads them back from its host
 * activity's intent. Each resume reloads the list through PaymentService unless the payment flow
 * controller is already in progress. Rows for methods that are not installed or need an upgrade
 * open a store dialog instead of selecting. Results from that dialog, from the payment flow and
 * from the loader's retry come back through onActivityResult, keyed by request code.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickNewPaymentActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.PaymentFlowController;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment.PaymentOptions;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.payment.PaymentService;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ClickableRow;

public class PickNewPaymentFragment extends FragmentControllerBase {

    public static final String TAG = PickNewPaymentFragment.class.getName();

    /**
     * Intent extra key for the mode; it is written by createActivityIntent and read back with a
     * default of 2.
     */
    private static final String MODE = "m";

    /**
     * Set from each successful load and replaced wholesale on reload.
     */
    private List<PaymentMethod> mPaymentTypes;
    private OfflinePageController mOfflinePageController;
    private OfflineSnackbarController mOfflineSnackbarController;
    private ExceptionDialogHelper mDialogController;
    private PaymentFlowController mPaymentController;

    /**
     * The options travel as a bundle under PaymentOptions.CLASS_NAME and are rebuilt with new
     * PaymentOptions(bundle) in getPaymentTypeQueryFromActivityBundle.
     */
    public static Intent createActivityIntent(Context from, int forMode, PaymentOptions queryData) {
        final Intent intent = new Intent(from, PickNewPaymentActivity.class);
        intent.putExtra(MODE, forMode);
        intent.putExtra(PaymentOptions.CLASS_NAME, queryData.toBundle());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controllers must be created in this order because PaymentFlowController takes the
        // dialog helper and offline snackbar controller as arguments. All are registered through
        // addController before the base onCreate runs.
        SnackbarController snackbarController = new SnackbarController();
        mOfflinePageController = addController(
                new OfflinePageController(this, R.id.layout_root));
        mOfflineSnackbarController = addController(
                new OfflineSnackbarController(this));
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));

        mPaymentController = addController(new PaymentFlowController(this,
                mDialogController, mOfflineSnackbarController, snackbarController));
        super.onCreate(savedInstanceState);
    }

    public int getModeFromActivityBundle() {
        // A missing extra yields mode 2, the mode that shows the save switch.
        return getActivity().getIntent().getIntExtra(MODE, 2);
    }

    public PaymentOptions getPaymentTypeQueryFromActivityBundle() {
        return new PaymentOptions(
                getActivity().getIntent().getBundleExtra(PaymentOptions.CLASS_NAME));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.pick_new_payment_fragment, container, false);

        setupSaveSwitch(content);
        return content;
    }

    /**
     * In mode 2 tapping the save panel flips its switch on each click; in any other mode the panel
     * is removed from layout. selectPaymentType later treats a hidden panel as "save enabled".
     */
    private void setupSaveSwitch(View content) {
        final int mode = getModeFromActivityBundle();
        if (mode == 2) {
            content.findViewById(R.id.save_payment_pnl).setOnClickListener(v -> {
                ClickableRow row = ((View) v.getRootView()).findViewById(R.id.save_payment_pnl);
                row.toggleSwitch();
            });
        } else {
            content.findViewById(R.id.save_payment_pnl).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a payment is running the list is not reloaded; the saving spinner is shown
        // instead, and onActivityResult for request code 4073 hides it again on a non-OK result.
        if (mPaymentController.inProgress) {
            if (getView() != null) {
                updateSpinnerVisibility(true, R.string.saving_spinner);
            }
        } else {
            populateList(getView());
        }
    }

    /**
     * Find out which types of payment we have available and populate list.
     */
    private void populateList(View root) {
        if (root == null) {
            return;
        }
        // The list stays hidden until onSuccess makes it visible, so stale rows are not shown
        // during loading.
        root.findViewById(R.id.list_grp).setVisibility(View.GONE);

        // Request code 4020 given to the callback is the same one onActivityResult answers by
        // calling populateList again.
        PaymentService.loadPayments(this, getPaymentTypeQueryFromActivityBundle(),
                new ViewRequestCallback(
                        mOfflinePageController,
                        mDialogController, R.string.dialog_loading_spinner,
                        4020, null) {

                    @Override
                    public final <T> void onSuccess(T result) {
                        // The view may be gone if the load finishes after the fragment's view was
                        // destroyed.
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.list_grp).setVisibility(View.VISIBLE);

                        final ViewGroup paymentsGroup = (ViewGroup) getView()
                                .findViewById(R.id.payment_grp);
                        // Old rows are cleared so a reload does not duplicate entries.
                        paymentsGroup.removeAllViews();

                        // The loader's result is treated as the list of selectable payment
                        // methods.
                        mPaymentTypes = (List<PaymentMethod>) result;
                        int position = 0;
                        for (PaymentMethod paymentType : mPaymentTypes) {
                            // Only the first row gets a top border.
                            boolean first = position == 0;

                            ClickableRow.OnClickListener onClickListener;
                            ClickableRow typeRow = new ClickableRow(getActivity())
                                    .withTitle(paymentType.paymentName);
                            Drawable icon = Locales
                                    .resolveIcon(paymentType.getIconRes(), getActivity());
                            // Rows without a resolvable icon hide the icon view; otherwise 16 dp
                            // of right padding separates it from the title.
                            typeRow.icon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                            if (icon != null) {
                                typeRow.icon.setImageDrawable(icon);
                                int padding = Locales.dpToPixels(typeRow.getContext(), 16);
                                typeRow.icon.setPadding(0, 0, padding, 0);
                            }

                            typeRow = typeRow.withTopBorder(first).withArrow(true);

                            // The method's bundle is kept as the row's tag.
                            typeRow.setTag(paymentType.toBundle());
                            typeRow.withSubtitle(paymentType.getInfo(getActivity()));

                            AlertInfo alert = null;
                            // A method that is not available gets a download alert; one that is
                            // available but requires an upgrade gets an upgrade alert. Either
                            // alert routes the click to the store dialog, so only available,
                            // up-to-date methods reach selectPaymentType.
                            if (!paymentType.isAvailable(getActivity())) {
                                alert = new AlertInfo(getString(R.string.download_required_title, paymentType.paymentName),
                                        getString(R.string.download_required_message, paymentType.paymentName));
                            } else if (paymentType.requiresUpgrade(getActivity())) {
                                alert = new AlertInfo(getString(R.string.upgrade_required_title, paymentType.paymentName),
                                        getString(R.string.upgrade_required_message, paymentType.paymentName));
                            }
                            if (alert != null) {
                                // An effectively final copy is needed for capture by the lambda,
                                // since alert is reassigned above.
                                AlertInfo finalAlert = alert;
                                onClickListener = v -> showDownloadDialog(paymentType, finalAlert, v);
                            } else {
                                onClickListener = v -> selectPaymentType(paymentType, v);
                            }

                            typeRow.setOnClickListener(onClickListener);
                            paymentsGroup.addView(typeRow);
                            position++;
                        }
                    }

                    private void showDownloadDialog(PaymentMethod paymentType,
                                                    AlertInfo message, View v) {
                        // The method is packed under "PaymentType" so it comes back with the
                        // dialog result; onConfirmDisplayGoogleResult looks for that key inside
                        // the "returnPackage" extra.
                        final Bundle returnBundle = new Bundle();
                        returnBundle.putBundle("PaymentType",
                                paymentType.toBundle());

                        final DialogText dialogText = new DialogText(message);
                        dialogText.positiveText = getString(R.string.play_store);
                        dialogText.negativeText = getString(R.string.close);
                        ConfirmDialog.newInstance(dialogText)
                                .withReturnBundle(returnBundle)
                                .showFor(PickNewPaymentFragment.this, 3050);
                    }

                    private void selectPaymentType(PaymentMethod pm, View v) {
                        if (getView() == null) {
                            return;
                        }
                        // Mode 1 hands the method to the payment flow; any other mode returns it
                        // as a SavedPaymentMethod carrying the save flag.
                        int mode = getModeFromActivityBundle();
                        if (mode == 1) {
                            mPaymentController.startPayment(pm);
                        } else {
                            ClickableRow isSaveEnabledPnl = getView().findViewById(R.id.save_payment_pnl);
                            // Example: in mode 2 with the switch off the flag is false; in a mode
                            // where setupSaveSwitch hid the panel, it is true.
                            boolean isSaveEnabled = isSaveEnabledPnl.getVisibility() == View.GONE
                                    || isSaveEnabledPnl.isSwitchChecked();
                            setResultAndFinish(new SavedPaymentMethod(pm, isSaveEnabled));
                        }
                    }
                });
    }

    /**
     * Accepts the payment2 method type, so both SavedPaymentMethod and PaymentReference results
     * pass through here. The caller reads the bundle from the "MethodOfPayment" extra.
     */
    private void setResultAndFinish(no.calvadex.mobile.model.payment2.PaymentMethod pm) {
        if (getActivity() == null) {
            return;
        }
        final Intent retVal = new Intent().putExtra("MethodOfPayment", pm.toBundle());
        getActivity().setResult(Activity.RESULT_OK, retVal);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode) {
            // The payment flow's outcome: on OK the returned PaymentReference becomes this
            // screen's result; otherwise the spinner is cleared and the list shown again.
            case 4073:
                if (resultCode == Activity.RESULT_OK) {
                    PaymentReference pr = new PaymentReference(data.getBundleExtra("PaymentReference"));
                    setResultAndFinish(pr);
                } else {
                    updateSpinnerVisibility(false, 0);
                }
                break;
            case 4020:
                populateList(getView());
                break;
            case 3050:
                onConfirmDisplayGoogleResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Showing hides the list and puts up the progress view with the given text; hiding, or showing
     * with text id 0, clears all offline-page views.
     */
    private void updateSpinnerVisibility(boolean show, int loadingTextId) {
        if (getView() != null) {
            getView().findViewById(R.id.list_grp).setVisibility(show ? View.GONE : View.VISIBLE);
            if (show && loadingTextId != 0) {
                mOfflinePageController.onProgress(loadingTextId);
            } else {
                mOfflinePageController.hideAllViews();
            }
        }
    }

    private void onConfirmDisplayGoogleResult(int resultCode, Intent data) {
        // Only a confirmed dialog acts; a missing return bundle or "PaymentType" key ends quietly.
        if (resultCode == Activity.RESULT_OK) {
            Bundle returnBundle = data.getBundleExtra("returnPackage");
            if (returnBundle == null || !returnBundle.containsKey("PaymentType")) {
                return;
            }
            PaymentMethod paymentType = PaymentMethod.fromBundle(returnBundle.getBundle("PaymentType"));
            // Only app-installed methods have an install intent to launch, and it is launched only
            // while the fragment is attached to an activity.
            if (paymentType instanceof AppInstalledPayment && getActivity() != null) {
                AppInstalledPayment appInstalledPayment = (AppInstalledPayment) paymentType;
                startActivity(appInstalledPayment.getInstallIntent());
            }
        }
    }

}
