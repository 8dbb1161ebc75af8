/*
 * Shows and manages the user's saved payment references on a ticket screen. PaymentService loads
 * them, and each cursor row becomes a ClickableRow whose popup menu offers delete, rename or
 * replace. The add button runs password checks and then either opens the picker for a new payment
 * method or requests an agreement. Every result from activities, dialogs and failed requests comes
 * back through onActivityResult, dispatched by request code, and most paths end in
 * reloadPaymentRefs. Two pieces of state live outside the rows: a pending request held by
 * OnlineRowController, which moves onto the rebuilt rows, and preparePaymentResponse, which
 * survives recreation through the saved-instance bundle.
 */
package no.calvadex.mobile.controller.fragment.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.NewPasswordFragment;
import no.calvadex.mobile.activity.fragment.PickNewPaymentFragment;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.controller.fragment.BaseFragmentController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.OnlineRowController;
import no.calvadex.mobile.controller.fragment.PaymentFlowController;
import no.calvadex.mobile.db.CacheSnapshot;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.TextInputDialog;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.PaymentData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.PaymentState;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.ViewModuleTracker;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.CardPayment;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.payment.PaymentOptions;
import no.calvadex.mobile.payment.PaymentService;
import no.calvadex.mobile.request.callback.AbstractRequestCallback;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.view.module.ClickableRow;

/**
 * Plugs into a TicketFragment through BaseFragmentController and gets every collaborator from its
 * constructor, so it creates none of the snackbar, dialog or row helpers itself.
 */
public class PaymentReferenceController extends BaseFragmentController
{
    /**
     * Fully qualified class name, used as the log tag in onActivityResult.
     */
    private static final String TAG = PaymentReferenceController.class.getName();

    /**
     * Reset before each add click and each menu action; rows with a delete or rename request in
     * flight are registered with addModule.
     */
    ViewModuleTracker rowActions;

    /**
     * Receives PaymentData to start an agreement payment, both for replacing a card and for adding
     * one through requestAgreement.
     */
    PaymentFlowController agreementListener;
    private ExceptionDialogHelper session;
    private OnlineRowController paymentRows;
    private OfflineSnackbarController loaderCallbacks;
    private SnackbarController user;
    /**
     * Written to the bundle in onSaveInstanceState under the key "preparePaymentResponse" and
     * rebuilt from it in onCreate; it is null on a fresh start.
     */
    private PaymentState preparePaymentResponse;

    public PaymentReferenceController(TicketFragment frag, PaymentFlowController agreementListener,
                                      ExceptionDialogHelper session, OfflineSnackbarController loaderCallbacks,
                                      OnlineRowController paymentRows, SnackbarController user,
                                      ViewModuleTracker rowActions)
    {
        super(frag);
        this.agreementListener = agreementListener;
        this.session = session;
        this.paymentRows = paymentRows;
        this.loaderCallbacks = loaderCallbacks;
        this.user = user;
        this.rowActions = rowActions;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // The key is present only when the field was non-null at save time, so a missing key
            // leaves the field null.
            if (savedInstanceState.containsKey("preparePaymentResponse"))
            {
                preparePaymentResponse = new PaymentState(savedInstanceState.getBundle("preparePaymentResponse"));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (preparePaymentResponse != null)
        {
            outState.putBundle("preparePaymentResponse", preparePaymentResponse.toBundle());
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Only the add button is wired here; the reference rows get their listeners each time the
        // list is rebuilt in reloadPaymentRefs.
        view.findViewById(R.id.add_payment_ref_btn).setOnClickListener(view1 -> onAddPaymentRefClick(view1));
    }

    private void onAddPaymentRefClick(View v)
    {
        rowActions.reset();
        // A detached fragment has no activity, and every PasswordPrefs call below needs it as a
        // context.
        if (fragment.getActivity() == null)
        {
            return;
        }

        // A last-saved value of 0 sends the user to create a secondary password first. Its result
        // returns under 2008, which continues to startPickNewPayment, or to requestAgreement if
        // the payment card is still blocked.
        if (PasswordPrefs.getLastSaved(fragment.getActivity()) == 0)
        {
            startActivityForResult(NewPasswordFragment.createActivityIntent(
                    fragment.getActivity(), NewPasswordFragment.PasswordMode.NEW_PASSWORD_SECONDARY), 2008);
            return;
        }
        else if (PasswordPrefs.isPaymentCardBlocked(fragment.getActivity()))
        {
            DialogText dialogText = new DialogText(PasswordPrefs.getUnblockPaymentCardText(fragment.getActivity()));
            dialogText.positiveText = getString(R.string.create_password);
            dialogText.negativeText = getString(R.string.close);
            ConfirmDialog.newInstance(dialogText).showFor(fragment, 3027);
            return;
        }
        startPickNewPayment();
    }

    private void startPickNewPayment()
    {
        PaymentOptions options = new PaymentOptions();
        // Lets the picker offer payment agreements; an OK result under 2013 reloads the list.
        options.acceptsPaymentAgreement = true;
        Intent intent = PickNewPaymentFragment.createActivityIntent(fragment.getActivity(), 1, options);
        startActivityForResult(intent, 2013);
    }

    @Override
    public final void onResume()
    {
        // Reloading on every resume makes the list reflect changes made on other screens, such as
        // a newly picked payment method.
        reloadPaymentRefs();
    }

    final void reloadPaymentRefs()
    {
        // A fragment that is not added has no usable loader manager or view, so nothing is loaded.
        if (!fragment.isAdded())
        {
            return;
        }

        // Any existing loader with id 8 is dropped before PaymentService.loadPayments is asked for
        // a fresh load.
        if (fragment.getLoaderManager().getLoader(8) != null)
        {
            fragment.getLoaderManager().destroyLoader(8);
        }
        // 4015 is the request code given to the callback; the 4015 case in onActivityResult
        // reloads on OK and otherwise finishes the activity.
        PaymentService.loadPayments(this, new TicketFilter(), new FragmentRequestCallback(
            loaderCallbacks, session, user, R.string.dialog_loading_spinner, 4015, null)
        {
            @Override
            public <T> void onSuccess(T data)
            {
                CacheSnapshot cache = (CacheSnapshot) data;
                // If the view is gone, the cursor is closed here because the loop that normally
                // closes it will not run.
                if (fragment.getView() == null)
                {
                    cache.account.cursor.close();
                    return;
                }

                if (fragment.getView() == null)
                {
                    return;
                }

                // A fresh cursor sits before its first row, so the while loop over moveToNext
                // visits each row exactly once and does nothing on an empty result.
                Cursor cur = cache.account.cursor;
                PaymentTypeCache cachedTypes = cache.cacheData;
                // The pending request is read before any row is replaced so it can be moved onto
                // the matching new row further down.
                OnlineRowController.RequestState pendingRequest = paymentRows.pendingRequest;
                ClickableRow rowToUpdate = null;
                if (pendingRequest != null)
                {
                    rowToUpdate = (ClickableRow) pendingRequest.panel;
                }

                ViewGroup paymentRefGroup = (ViewGroup) fragment.getView().findViewById(R.id.payment_ref_grp);

                // New rows are collected first and swapped in after the loop, because the loop
                // still looks up the old rows in paymentRefGroup to copy their progress state.
                List<ClickableRow> addedViews = new ArrayList<ClickableRow>();

                while (cur.moveToNext())
                {
                    PaymentReference paymentReference = new PaymentReference(cur, cachedTypes);
                    Context context = fragment.getActivity();
                    ClickableRow paymentRow = new ClickableRow(context).setBundle(paymentReference.toBundle())
                            .setRightImage(Locales.loadDrawable(R.drawable.ic_overflow_mini_normal, context));
                    paymentRow.setTag(paymentReference.getUniqueKey());

                    paymentRow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The popup is anchored on the row's right_img, the overflow icon set
                            // through setRightImage above.
                            View source = (View) view.getParent();
                            View sourceView = source.findViewById(R.id.right_img);
                            PaymentReference paymentReference = new PaymentReference((Bundle) view.getTag());
                            PopupMenu popup = new PopupMenu(view.getContext(), sourceView);

                            popup.getMenuInflater().inflate(R.menu.payment_reference_menu, popup.getMenu());

                            Menu menu = popup.getMenu();
                            // Rename is offered only for methods that are not external (their
                            // agreement is on the server and their description shows the custom
                            // name) and replace only for PSP-backed ones. The replace title comes
                            // from the method itself.
                            menu.findItem(R.id.menu_rename).setVisible(!paymentReference.paymentMethod.isExternal());
                            menu.findItem(R.id.menu_replace).setVisible(paymentReference.paymentMethod.isPspBacked());
                            menu.findItem(R.id.menu_replace).setTitle(paymentReference.paymentMethod.getReplaceRefInfo(fragment.getActivity()));
                            popup.show();

                            // Setting the listener after show() is enough, because item clicks can
                            // only arrive after the popup is visible.
                            popup.setOnMenuItemClickListener(item -> handleMenuItem(paymentReference, item));

                        }

                        // Returning true tells PopupMenu the item was handled; unknown items
                        // return false.
                        private boolean handleMenuItem(PaymentReference paymentReference, MenuItem item)
                        {
                            rowActions.reset();
                            switch (item.getItemId())
                            {
                                // The confirm dialog carries the reference as its return bundle;
                                // an OK result under 3001 rebuilds the reference from
                                // "returnPackage" and deletes it.
                                case R.id.menu_delete:
                                    DialogText confirmDeleteDialog = new DialogText().withTitle(getString(R.string.confirm_delete_agreement_title))
                                            .withMessage(getStringWithArgs(R.string.confirm_delete_agreement, new Object[]{paymentReference.getDescription(getContext())}));
                                    confirmDeleteDialog.positiveText = getString(R.string.remove);
                                    confirmDeleteDialog.negativeText = getString(R.string.cancel);
                                    ConfirmDialog.newInstance(confirmDeleteDialog)
                                            .withReturnBundle(paymentReference.toBundle()).showFor(fragment, 3001);
                                    return true;
                                // The text input is pre-filled with the current description; under
                                // 3002 the entered text arrives as "inputTextResult" and becomes
                                // the custom name.
                                case R.id.menu_rename:
                                    DialogText dialogText = new DialogText().withTitle(getString(R.string.rename_payment_ref))
                                            .withMessage(getStringWithArgs(R.string.payment_in_reference_to, new Object[]{paymentReference.paymentMethod.paymentName + " " + paymentReference.agreementText}));
                                    dialogText.positiveText = getString(R.string.confirm);
                                    dialogText.negativeText = getString(R.string.cancel);
                                    TextInputDialog.newInstance(dialogText, paymentReference.getDescription(getContext()),getString(R.string.rename_payment_ref_notes))
                                            .withReturnBundle(paymentReference.toBundle()).showFor(fragment, 3002);
                                    return true;
                                case R.id.menu_replace:
                                    // Only CardPayment references start a replacement; any other
                                    // method still returns true, so the menu closes without
                                    // further action.
                                    if (paymentReference.paymentMethod instanceof CardPayment)
                                    {
                                        PaymentData data = new PaymentData(paymentReference.paymentMethod);
                                        data.paymentReference = paymentReference;
                                        ((ClickableRow) fragment.getView().findViewWithTag(paymentReference.getUniqueKey())).setInProgress(true);
                                        agreementListener.startAgreementPayment(data);

                                        // Report the replaced payment type to analytics
                                        Context context = getContext();
                                        PaymentMethod type = paymentReference.paymentMethod;
                                        // Analytics are sent only with statistics consent.
                                        // Lowercasing with Locale.ENGLISH keeps the event name the
                                        // same on every device locale.
                                        if (StatisticsPreferences.isStatisticsAccepted(context))
                                        {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("name", type.paymentName.toLowerCase(Locale.ENGLISH));
                                            Analytics.AnalyticsEvents.sendEvent(context, "replace_method_of_payment", bundle);
                                        }
                                    }
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    // The label is the description, then the expiration text when expiration is
                    // non-zero, then the expire-soon text when it applies, joined by ", ".
                    String label = paymentReference.getDescription(paymentRow.getContext());
                    if (paymentReference.expiration != 0)
                    {
                        label += ", " + paymentReference.getExpirationText();
                    }
                    if (paymentReference.isExpiringSoon())
                    {
                        String expiringSoonText = paymentRow.getResources().getString(R.string.expire_soon);
                        label += ", " + expiringSoonText;
                        SpannableString spannable = new SpannableString(label);
                        // Only the trailing expire-soon text is colored red. For example, a
                        // 30-character label ending in 11 characters of that text gets a span from
                        // index 19 to 30.
                        spannable.setSpan(new ForegroundColorSpan(Color.RED), label.length() - expiringSoonText.length(),
                                label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paymentRow.setLabel(spannable);
                    }
                    else
                    {
                        paymentRow.setLabel(label);
                    }

                    // The first row gets a top border and every row except the last gets a bottom
                    // border, so adjacent rows never show a doubled border.
                    paymentRow.setTopBorderVisible(cur.isFirst()).setBottomBorderVisible(!cur.isLast());

                    paymentRow.setTag(paymentReference.getUniqueKey());
                    boolean inProgress = false;
                    // paymentRefGroup still holds the previous rows here, so a row whose spinner
                    // was visible keeps it after the reload.
                    ClickableRow oldRow = paymentRefGroup.findViewWithTag(paymentReference.getUniqueKey());
                    if (oldRow != null && oldRow.progressBar.getVisibility() == View.VISIBLE)
                    {
                        inProgress = true;
                    }
                    paymentRow.setInProgress(inProgress);

                    // When the old row was the panel of the pending request, the request is
                    // enqueued again on its replacement so its result lands on a row that is still
                    // attached.
                    if ((oldRow != null) && oldRow.equals(rowToUpdate))
                    {
                        paymentRows.enqueueRequest(paymentRow, pendingRequest.requestCode, pendingRequest.returnBundle);
                    }

                    addedViews.add(paymentRow);
                }

                // Old rows are dropped only after the loop, once their progress state and pending
                // request have been carried over.
                paymentRefGroup.removeAllViews();

                for (ClickableRow addedView : addedViews)
                {
                    paymentRefGroup.addView(addedView);
                }

                // The cursor is closed only after the loop has finished reading all rows.
                cur.close();
                // Runs after the new rows are attached, so a restored request can find its panel
                // in the view tree.
                paymentRows.restorePendingRequest();
            }
        });
    }

    /**
     * Turns off the spinner on every ClickableRow child of the reference group and skips any other
     * kind of child; it does nothing when the view is gone.
     */
    private void resetRowsInProgress()
    {
        if (fragment.getView() != null)
        {
            ViewGroup paymentRefGroup = (ViewGroup) fragment.getView().findViewById(R.id.payment_ref_grp);
            for (int tries = 0, n = paymentRefGroup.getChildCount(); tries < n; tries++)
            {
                View child = paymentRefGroup.getChildAt(tries);
                if (child instanceof ClickableRow)
                {
                    ((ClickableRow) child).setInProgress(false);
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode)
        {
            // A confirmed delete registers the row with rowActions and calls deleteAgreement with
            // request code 3001. A cancelled dialog just reloads the list.
            case 3001:
                if (resultCode == Activity.RESULT_OK)
                {
                    PaymentReference paymentReference = new PaymentReference(data.getBundleExtra("returnPackage"));

                    if (fragment.getView() != null)
                    {
                        ClickableRow paymentRow = (ClickableRow) fragment.getView().findViewWithTag(paymentReference.getUniqueKey());
                        rowActions.addModule(paymentRow);
                        PaymentService.deleteAgreement(this, paymentReference, new AbstractRequestCallback(
                            loaderCallbacks, session, user, paymentRow, 3001,
                            paymentReference.toBundle())
                        {
                            @Override
                            public <T> void onSuccess(T data)
                            {
                                // The success callback can arrive after the fragment has detached,
                                // so analytics and the reload run only while a context is still
                                // available.
                                if (getContext() != null)
                                {
                                    // Report the removed payment type to analytics
                                    Context context = getContext();
                                    if (StatisticsPreferences.isStatisticsAccepted(context))
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("name", paymentReference.paymentMethod.paymentName.toLowerCase(Locale.ENGLISH));
                                        Analytics.AnalyticsEvents.sendEvent(context, "remove_method_of_payment", bundle);
                                    }
                                    reloadPaymentRefs();
                                }
                            }
                        });
                    }
                }
                else
                {
                    reloadPaymentRefs();
                }
                break;
            // 4013 and 4015 behave alike: OK reloads the list, and any other result finishes the
            // hosting activity.
            case 4013:
                if (resultCode == Activity.RESULT_OK)
                {
                    reloadPaymentRefs();
                }
                else
                {
                    if (fragment.getActivity() != null)
                    {
                        fragment.getActivity().finish();
                    }
                }
                break;
            case 4015:
                if (resultCode == Activity.RESULT_OK)
                {
                    reloadPaymentRefs();
                }
                else
                {
                    if (fragment.getActivity() != null)
                    {
                        fragment.getActivity().finish();
                    }
                }
                break;
            // Returning from password creation with OK picks a new payment when the card is not
            // blocked. Otherwise it requests an agreement with the Authentication passed back in
            // extra "p".
            case 2008:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (!PasswordPrefs.isPaymentCardBlocked(fragment.getActivity()))
                    {
                        startPickNewPayment();
                        return;
                    }
                    requestAgreement(data.<Authentication>getParcelableExtra("p"));
                }
                break;

            case 2013:
                if (resultCode == Activity.RESULT_OK)
                {
                    reloadPaymentRefs();
                }
                break;
            // Handles the result of an agreement payment, whose PaymentData comes back in extra
            // "AgreementRequest".
            case 4073:
                if (resultCode == Activity.RESULT_OK)
                {
                    PaymentData data1 = new PaymentData(Objects.requireNonNull(data.getBundleExtra("AgreementRequest")));
                    reloadPaymentRefs();

                    boolean forceBioAuth = false;
                    // When the authentication has biometrics enabled but ConsentPrefs reports the
                    // IA setting off, the fragment is sent a synthetic OK result under 4016.
                    if (data1.authentication != null && data1.authentication.biometric.isEnabled())
                    {
                        if (!ConsentPrefs.Companion.isIaEnabled(fragment.getActivity()))
                        {
                            forceBioAuth = true;
                        }
                    }

                    if (forceBioAuth)
                    {
                        fragment.onActivityResult(4016, Activity.RESULT_OK, new Intent());
                    }
                }
                else
                {
                    // A failed or cancelled agreement clears every row spinner, including one set
                    // by a replace action.
                    resetRowsInProgress();
                }

                // The add button's spinner, set in requestAgreement, is cleared whatever the
                // result.
                ClickableRow addCardRow = (ClickableRow) fragment.getView().findViewById(R.id.add_payment_ref_btn);
                addCardRow.setInProgress(false);
                break;

            case 3002:
                if (resultCode == Activity.RESULT_OK)
                {
                    PaymentReference paymentReference = new PaymentReference(data.getBundleExtra("returnPackage"));
                    // Without "inputTextResult" the reference keeps its current custom name and is
                    // renamed with that name.
                    if (data.hasExtra("inputTextResult"))
                    {
                        paymentReference.customName = data.getStringExtra("inputTextResult");
                    }

                    // The row is looked up by the same unique-key tag set during reload, so it
                    // must still be on screen.
                    ClickableRow paymentRow = (ClickableRow) fragment.getView().findViewWithTag(paymentReference.getUniqueKey());
                    rowActions.addModule(paymentRow);
                    PaymentService.renameAgreement(this, paymentReference,
                        new AbstractRequestCallback(loaderCallbacks, session, user, paymentRow, 3002, paymentReference.toBundle())
                    {
                        @Override
                        public <T> void onSuccess(T data)
                        {
                            reloadPaymentRefs();
                        }
                    });
                }
                break;

            // No resultCode is checked here; the Authentication in extra "p" is passed straight to
            // requestAgreement.
            case 4034:
                Authentication auth = data.getParcelableExtra("p");
                requestAgreement(auth);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Loads the available agreements, picks the default method with PaymentMethod.findDefault,
     * shows the add button's spinner and starts the agreement payment with the given
     * authentication. The spinner is cleared under 4073.
     */
    private void requestAgreement(Authentication auth)
    {
        // The callback uses request code 2008, the same code as the password-creation result.
        PaymentService.loadAgreements(this, new PaymentOptions(), new FragmentRequestCallback(
                loaderCallbacks, session, user, R.string.dialog_loading_spinner, 2008, null)
        {
            @Override
            public <T> void onSuccess(T data)
            {
                PaymentMethod paymentMethod = PaymentMethod.findDefault((List<PaymentMethod>) data);
                ClickableRow addCardRow = (ClickableRow) fragment.getView().findViewById(R.id.add_payment_ref_btn);
                addCardRow.setInProgress(true);

                PaymentData paymentData = new PaymentData(paymentMethod);
                paymentData.authentication = auth;

                agreementListener.startAgreementPayment(paymentData);
            }
        });
    }
}
