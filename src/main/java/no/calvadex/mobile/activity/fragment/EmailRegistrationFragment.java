/*
 * Lets the user add, change or remove the email address kept in EmailPreferences, and shows a line
 * about the receipt setting tied to it. Each resume calls updateAllViews, which reads the stored
 * address and fills the registration card with buttons to match. Those buttons open dialogs that
 * report back through onActivityResult under fixed request codes. Accepted results go through
 * saveAndUpdateEmail, which writes the preference and redraws the views. When the activity's
 * intent has the full-screen extra set, entering an email also hands it back as the activity
 * result and finishes the activity.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.EmailRegistrationActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.data.callback.LoadingCallback;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.EmailInputDialog;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.view.ClickableLinkSpan;
import no.calvadex.mobile.view.module.CardContentPanel;
import no.calvadex.mobile.view.module.ClickableRow;

/**
 * Handle change of registered email
 */
public final class EmailRegistrationFragment extends FragmentControllerBase {
    private static final String TAG = EmailRegistrationFragment.class.getName();

    /**
     * Intent extra key. createFullscreenIntent stores registerOnReturn under it, and
     * isFullscreenDialogMode reads it with a default of false, so an intent without the key gives
     * normal mode.
     */
    private static final String FULLSCREEN_DIALOG = "fsd";

    /**
     * Needs an attached activity. Both callers meet this: onCreate runs while attached, and
     * finishAndReturn checks for null first.
     */
    private boolean isFullscreenDialogMode() {
        return getActivity().getIntent().getBooleanExtra(FULLSCREEN_DIALOG, false);
    }

    private OfflineSnackbarController mOfflineSnackbarController;
    private ExceptionDialogHelper     mDialogController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Both controllers are registered with the base class before super.onCreate. The snackbar
        // controller and the dialog helper are later handed to each ReceiptSettingsCallback.
        mOfflineSnackbarController =
            addController(new OfflineSnackbarController(this));
        mDialogController = addController(new ExceptionDialogHelper(this,
                getErrorMessageReader()));

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // In full-screen mode the hosting activity gets a dialog-style toolbar.
        if (isFullscreenDialogMode()) {
            ToolbarHelper.setupDialogToolbar(getActivity());
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_registration_fragment,
                container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The address is read again on every resume, so the views always show the currently stored
        // value.
        updateAllViews();
    }

    /**
     * The address is read once and drives both the text and the button set. An empty address
     * counts as no email being saved.
     */
    private void updateAllViews() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The result is dereferenced without a null check, so readEmailAddress must return an
        // instance. Its address may be empty.
        final EmailAddress emailAddress = EmailPreferences.readEmailAddress(context);

        ((TextView)getView().findViewById(R.id.registered_email_txt)).
            setText(TextUtils.isEmpty(emailAddress.address)
                ? getString(R.string.no_email_saved)
                : emailAddress.toString());

        if (TextUtils.isEmpty(emailAddress.address)) {
            ((CardContentPanel) getView().findViewById(R.id.registration_card))
                .setButtons(createAddEmail(context));
        } else {
            ((CardContentPanel) getView().findViewById(R.id.registration_card))
                .setButtons(createChangeEmail(context),
                    createRemoveEmail(context)
                );
        }

        // Runs after the buttons are set so the receipt line follows the address that was just
        // read.
        updateReceiptSettings();
    }

    private void updateReceiptSettings() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // With no email the receipt line is hidden and no settings are requested. Otherwise the
        // receipt settings are asked for through the cache, and the callback fills in the line
        // once data arrives.
        if (TextUtils.isEmpty(EmailPreferences.readEmailAddress(context).address)) {
            TextView textView  = getView().findViewById(R.id.receipt_info);
            textView.setVisibility(View.GONE);
        } else {
            CacheKey request = new CacheKey(CachedData.DataType.RECEIPT_SETTINGS,
                CacheServiceManager.FetchPolicy.NORMAL_UPDATED);

            LoadingCallback callbackHandler = new ReceiptSettingsCallback(
                context,
                this,
                mDialogController,
                mOfflineSnackbarController);

            // The loaded result reaches ReceiptSettingsCallback.onDataLoaded.
            CacheService.instance.getCache(request, callbackHandler);
        }
    }

    private ClickableRow createAddEmail(final Context context)
    {
        final ClickableRow row = new ClickableRow(context);
        row.setTitle(R.string.add);
        row.setTitleColor(context.getColor(R.color.secondary_flat));
        // Only the add row is highlighted and drawn in the secondary colour. The change and remove
        // rows share the negative-button colour.
        row.highlighted = true;
        row.setOnClickListener(view -> showEmailDialog());
        return row;
    }

    private ClickableRow createChangeEmail(final Context context)
    {
        final ClickableRow row = new ClickableRow(context);
        row.setTitle(R.string.change);
        row.setTitleColor(context.getColor(R.color.text_dialog_neg_btn));
        row.setOnClickListener(view -> showEmailDialog());
        return row;
    }

    /**
     * Request code for the remove confirmation. It must differ from RC_DIALOG_ENTER_EMAIL and from
     * any code the base class handles in the default branch.
     */
    private static final int RC_DIALOG_REMOVE_EMAIL = 3061;

    private ClickableRow createRemoveEmail(final Context context)
    {
        final ClickableRow row = new ClickableRow(context);
        row.setTitle(R.string.remove);
        row.setTitleColor(context.getColor(R.color.text_dialog_neg_btn));
        row.setOnClickListener(view -> displayConfirmRemoveEmail());
        return row;
    }

    private static final int RC_DIALOG_ENTER_EMAIL = 3045;

    /**
     * Skips the dialog when the fragment is detached. The dialog is prefilled with the address
     * currently stored.
     */
    private void showEmailDialog() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final DialogText text = new DialogText()
                .withTitle(getString(R.string.email_address));
        text.positiveText = getString(R.string.save);
        text.negativeText = getString(R.string.cancel);
        EmailInputDialog
                .newInstance(text, EmailPreferences.readEmailAddress(context), true)
                .showFor(this, RC_DIALOG_ENTER_EMAIL);
    }

    private void displayConfirmRemoveEmail() {
        final DialogText text = new DialogText()
                .withTitle(getString(R.string.confirm_remove_email_title))
                .withMessage(getString(R.string.confirm_remove_email_message));
        text.positiveText = getString(R.string.remove);
        text.negativeText = getString(R.string.cancel);
        ConfirmDialog
                .newInstance(text)
                .showFor(this, RC_DIALOG_REMOVE_EMAIL);
    }

    private void removeRegisteredEmail() {
        // Removal stores an empty address instead of deleting it, so updateAllViews then shows the
        // add row again. This path never calls finishAndReturn, so a full-screen activity stays
        // open.
        saveAndUpdateEmail(EmailAddress.newEmptyInstance());
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " +
            requestCode + "/ resultCode: " + resultCode);
        switch (requestCode)  {

            // Only a confirmed result with data is used. The entered text comes from the
            // "resultEmail" extra.
            case RC_DIALOG_ENTER_EMAIL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onEmailEntered(new EmailAddress(data.getStringExtra("resultEmail")));
                }
                break;
            case RC_DIALOG_REMOVE_EMAIL:
                if (resultCode == Activity.RESULT_OK) {
                    removeRegisteredEmail();
                }
                break;
            default:
                // Any other request code is passed on to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStart() {
        // Runs after onCreateView, so getView is non-null here. The link is built before
        // super.onStart.
        setupPrivacyPolicyLink();
        super.onStart();
    }

    private void setupPrivacyPolicyLink() {
        final TextView textView = getView().findViewById(R.id.email_and_privacy_info);
        // The privacy text is formatted with the app owner's possessive name and turned into a
        // clickable span. The click handler chooses the page when it is clicked.
        textView.setText(ClickableLinkSpan.linkify(
            getString(R.string.email_and_privacy,
                getString(R.string.app_owner_possessive)),
            view -> {
                final String url;
                final Locale locale = Locale.getDefault();
                // The default locale is checked at click time. A Norwegian locale opens the
                // Norwegian page, and any other locale opens the English page.
                if (Locales.isNorwegian(locale)) {
                    url = "http://www.operator.example/info/kundeservice/regler-og-rettigheter/"
                        + "billett-og-personvern/";
                } else {
                    url = "http://www.operator.example/english/info-in-english/"
                        + "customer-service/rules-and-regulations/the-ticket-app-and-privacy/";
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }));
        // Without LinkMovementMethod the span in the TextView would not receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onEmailEntered(final EmailAddress emailAddress) {
        // The dialog result can arrive when the fragment has no activity or view. In that case
        // nothing is saved.
        if (getActivity() == null || getView() == null) {
            return;
        }
        saveAndUpdateEmail(emailAddress);
        // The address is saved before finishing, so the stored preference already holds it when
        // the caller receives the result.
        finishAndReturn(emailAddress);
    }

    private void saveAndUpdateEmail(final EmailAddress address) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        EmailPreferences.setEmailAddress(address, context);
        updateAllViews();
    }

    private void finishAndReturn(final EmailAddress emailAddress) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // In normal mode nothing happens here, and the fragment stays open with its views
        // refreshed.
        if (isFullscreenDialogMode()) {
            // The result carries the address bundle under EmailAddress.TAG. A "returnPackage"
            // bundle from the launching intent is copied back when present, so the caller gets
            // back what it passed in.
            final Intent data = new Intent().
                    putExtra(EmailAddress.TAG, emailAddress.createBundle());
            if (activity.getIntent().hasExtra("returnPackage")) {
                data.putExtra("returnPackage",
                        activity.getIntent().getBundleExtra("returnPackage"));
            }
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * Instance named like a Kotlin companion object. Its only method is static, so it gives the
     * same intent as the outer createFullscreenIntent.
     */
    public static final IntentFactory Companion = new IntentFactory();

    /** Kotlin callers reach IntentFactory's method through the class. */
    public static Intent createFullscreenIntent(final Context context, final boolean registerOnReturn) {
        return IntentFactory.createFullscreenIntent(context, registerOnReturn);
    }

    /**
     * The private constructor means Companion is the only instance.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        public static Intent createFullscreenIntent(
            final Context context,
            final boolean registerOnReturn)
        {
            // Example: createFullscreenIntent(ctx, true) targets EmailRegistrationActivity with
            // the full-screen extra set to true. This turns on the dialog toolbar and
            // finish-on-enter.
            final Intent intent = new Intent(context, EmailRegistrationActivity.class);
            intent.putExtra(FULLSCREEN_DIALOG, registerOnReturn);
            return intent;
        }
    }
}
