/*
 * Builds the settings screen as a set of rows that open sub-screens for results, and it also
 * reports a password block back to the user. Collaborating controllers are created once in
 * onCreate and share one ViewModuleTracker, the snackbar controller and the dialog helper. Every
 * onResume refreshes the row sublabels from preferences, the receipt-settings cache and a profile
 * request, and it may scroll once to a section named in the launching intent. The instance name is
 * shown as soon as it is stored, through a preference listener that lives from onViewCreated to
 * onDestroyView. The QR-code dialog forces light mode until its result arrives in
 * onActivityResult.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.SettingsActivity;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.OnlineRowController;
import no.calvadex.mobile.controller.fragment.PaymentFlowController;
import no.calvadex.mobile.controller.fragment.payment.NotificationSettingsController;
import no.calvadex.mobile.controller.fragment.payment.PaymentReferenceController;
import no.calvadex.mobile.controller.fragment.payment.SecurityController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.dialog.InstanceNameQrCodeDialog;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.RegistrationRequests;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.i.datetime.TextUtilsKt;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.ViewModuleTracker;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.settings.SettingsCache;
import no.calvadex.mobile.request.callback.AbstractRequestCallback;
import no.calvadex.mobile.util.ActionModeHelper;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.ClickableRow;

public class SettingsFragment extends FragmentControllerBase {

    /**
     * Intent extra key whose value names the section to scroll to; autoScroll acts only on
     * AUTO_SCROLL_NOTIFICATIONS and ignores any other value.
     */
    public static final String AUTO_SCROLL_ELEMENT = "ase";
    public static final String AUTO_SCROLL_NOTIFICATIONS = "asn";
    public static final String TAG = "SettingsFragment";

    private ExceptionDialogHelper mDialogController;
    private OfflineSnackbarController mOfflineSnackbarController;

    /**
     * One tracker shared by three controllers; every row click except email resets it before
     * launching a sub-screen, and the phone row is added to it on each refresh.
     */
    private ViewModuleTracker mPanelProgressDismisser;

    public static Intent createActivityIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * Open settings activity with auto scrolling
     *
     * @param context context
     * @param scroll  element to scroll too
     * @return intent
     */
    public static Intent createActivityIntent(Context context, String scroll) {
        Intent intent = createActivityIntent(context);
        intent.putExtra(AUTO_SCROLL_ELEMENT, scroll);
        return intent;
    }

    /**
     * Registered only when no instance name existed at view creation. It rereads the name from
     * InstanceNamePrefs instead of from the callback's preferences object, and ignores keys other
     * than "INP.IN".
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onInstanceNamePrefChangeListener =  (sharedPreferences, key) -> {
        if(key.equals("INP.IN") && getContext() != null) {
            setInstanceName(InstanceNamePrefs.Companion.getInstanceName(getContext())); // new instance name. update ui
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The snackbar controller and online row controller are built first because the tracker
        // and the later controllers take them as constructor arguments.
        mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        final var onlineRowController = addController(new OnlineRowController(this));
        // Wraps the online row and offline snackbar controllers; the same instance goes to the
        // reference, security and notification controllers below.
        mPanelProgressDismisser = new ViewModuleTracker(onlineRowController, mOfflineSnackbarController);
        final var ticketFlowController = addController(new PaymentFlowController(this, mDialogController, this.mOfflineSnackbarController, getFragmentSnackbar()));
        addController(new PaymentReferenceController(this, ticketFlowController, mDialogController, this.mOfflineSnackbarController, onlineRowController, getFragmentSnackbar(), this.mPanelProgressDismisser));
        addController(new SecurityController(this, getErrorMessageReader(), mDialogController, onlineRowController, this.mPanelProgressDismisser));
        addController(new NotificationSettingsController(this, mDialogController, this.mOfflineSnackbarController, getFragmentSnackbar(), this.mPanelProgressDismisser));
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final var rootView = (ViewGroup) inflater.inflate(R.layout.settings_fragment, container, false);
        final var notificationBlockedPanel = (CardNotificationPanel) rootView.findViewById(R.id.notification_disabled_pnl);
        // The blocked-notification message is formatted with the app name.
        notificationBlockedPanel.setMessage(getString(R.string.notification_blocked_message, getString(R.string.app_name)));
        ActionModeHelper.installContextualActionMode(getActivity().getLayoutInflater(), (TextView) rootView.findViewById(R.id.instance_name_txt), (TextView) rootView.findViewById(R.id.versionTxt));
        // The receipt row launches with request code 4. Its sublabel, like the other rows'
        // sublabels, is refreshed in onResume, which runs again when the launched activity
        // returns.
        rootView.findViewById(R.id.receipt_pnl).setOnClickListener(v -> {
            mPanelProgressDismisser.reset();
            startActivityForResult(ReceiptSettingsFragment.createActivityIntent(getActivity()), 4);
        });

        // The label is set in code to the feedback string; the sublabel is filled by
        // setStatisticsSubLabel.
        ClickableRow statisticsPanel = (ClickableRow) rootView.findViewById(R.id.statistics_pnl);
        statisticsPanel.setLabel(getString(R.string.feedback));
        statisticsPanel.setOnClickListener(v -> {
            mPanelProgressDismisser.reset();
            startActivityForResult(StatisticsSettingsFragment.IntentFactory.createActivityIntent(v.getContext()), 8);
        });

        rootView.findViewById(R.id.email_pnl).setOnClickListener(v -> {
            startActivityForResult(EmailRegistrationFragment.Companion.createFullscreenIntent(getContext(), false), 2022);
        });

        rootView.findViewById(R.id.phone_pnl).setOnClickListener(v -> {
            mPanelProgressDismisser.reset();
            startActivityForResult(PhoneRegistrationFragment.Companion.createIntent(getContext(), RegistrationEnterPhoneNumberFragment.RegistrationSource.SETTINGS_PAGE), 2021);
        });

        rootView.findViewById(R.id.restore_pnl).setOnClickListener(v -> {
            mPanelProgressDismisser.reset();
            startActivityForResult(ListRestoreFragment.createActivityIntent(getActivity()), 0);
        });

        // Set instance name in text, with a dash until the real name is known
        final TextView instanceNameTxt = rootView.findViewById(R.id.instance_name_txt);
        // First format argument is the owner's possessive string, second the dash that
        // setInstanceName later replaces.
        instanceNameTxt.setText(getString(R.string.instance_name, getString(R.string.app_owner_possessive),getString(R.string.dash)));

        // Set app version
        final TextView appVersionTxt = rootView.findViewById(R.id.versionTxt);
        // Version text comes from Locales.getVersionName for the hosting activity.
        appVersionTxt.setText(getString(R.string.version_name, Locales.getVersionName(getActivity())));

        return rootView;
    }

    private void openSurveySettings(View v) {
        mPanelProgressDismisser.reset();
        final Intent intent = SurveySettingsFragment.Companion.createActivityIntent(v.getContext(), SurveySettingsFragment.EntryPoint.SETTINGS);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stored name is shown at once. With no stored name, the listener waits for it to be
        // written, and setInstanceName then fills the text and reveals the QR button.
        String instanceName = InstanceNamePrefs.Companion.getInstanceName(view.getContext());
        if (!instanceName.isEmpty()) {
            setInstanceName(instanceName); // Instance name already exists
        } else {
           InstanceNamePrefs.Companion.getPreferences(view.getContext()).registerOnSharedPreferenceChangeListener(onInstanceNamePrefChangeListener);
        }
    }

    /**
     * Posting to the row's message queue defers the scroll until after pending layout, so
     * anchor.getTop() has a measured value. The posted block rechecks the view and activity
     * because the fragment may be gone by then. Example: type "asn" scrolls smoothly until the
     * notification headline's top offset is reached; any other type leaves the position unchanged.
     */
    private void autoScroll(final View rowToScrollTo, final String type) {
        if(rowToScrollTo == null) {
            return;
        }
        rowToScrollTo.post(() -> {
            if (getView() == null || getActivity() == null) {
                return;
            }
            // The fragment root may itself be the ScrollView; otherwise the scroll view is looked
            // up inside it by id.
            ScrollView scrollView = getView() instanceof ScrollView ? (ScrollView) getView() : (ScrollView) getView().findViewById(R.id.scroll_view_ext);
            View anchor;

            switch(type) {
                case AUTO_SCROLL_NOTIFICATIONS:
                    anchor = getView().findViewById(R.id.notification_headline_txt);
                    break;

                default:
                    anchor = null;
            }

            if (anchor != null) {
                scrollView.smoothScrollTo(0, anchor.getTop());
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // All four sublabels are rebuilt on every resume, so returning from any sub-screen shows
        // current values.
        setupReceiptSubLabel();
        setStatisticsSubLabel();
        setEmailSubLabel();
        setPhoneRegistrationSubLabel();
        final Intent intent = getActivity().getIntent();
        // onResume calls this with the whole root view as the row to post on.
        if(intent.hasExtra(AUTO_SCROLL_ELEMENT)) {
            autoScroll(getView(), intent.getStringExtra(AUTO_SCROLL_ELEMENT)); // do this after rows has been updated
            intent.removeExtra(AUTO_SCROLL_ELEMENT); // remove so we don't scroll again if we come back
        }
    }

    /**
     * With no saved email address the receipt row reads "none". Otherwise the receipt settings are
     * loaded through CacheService with the NORMAL_UPDATED policy, and the callback is given this
     * row, the shared snackbar and dialog controllers, and code 4049.
     */
    private void setupReceiptSubLabel() {
        if(getView() == null) {
            return;
        }
        final var row = (ClickableRow) getView().findViewById(R.id.receipt_pnl);
        final var emailAddress = EmailPreferences.createListener(getContext());
        if (TextUtils.isEmpty(emailAddress.address)) {
            row.setSubLabel(getString(R.string.none_cap));
        } else {
            CacheService.instance.loadCache(this,
                    new CacheKey(CachedData.DataType.RECEIPT_SETTINGS, CacheServiceManager.FetchPolicy.NORMAL_UPDATED),
                    new AbstractRequestCallback(
                            mOfflineSnackbarController,
                            mDialogController,
                            getFragmentSnackbar(),
                            row,
                            4049,
                            null
                    ) {

                        @Override
                        public final <T> void onSuccess(T response) {
                            // A late response for a destroyed view is dropped, because the
                            // captured row belongs to a view that no longer exists.
                            if(getView() == null || !isAdded()) { //view destroyed
                                return;
                            }
                            final var settings = (SettingsCache) response;
                            if (settings != null) {
                                final var options = settings.getNames();
                                final var selectedIndex = settings.getSelectedIndex();
                                // Only an index below the array length is shown; for example names
                                // {"A","B"} with index 1 show "B", while index 2 leaves the label
                                // unchanged.
                                if (options.length > selectedIndex) {
                                    row.setSubLabel(options[selectedIndex]);
                                }
                            }
                        }
                    }
            );
        }
    }

    private void setStatisticsSubLabel() {
        if(getView() == null) {
            return;
        }
        // The boolean from StatisticsPreferences.createListener selects the allowed or denied
        // text.
        boolean collectStats = StatisticsPreferences.createListener(getActivity());
        ((ClickableRow) getView().findViewById(R.id.statistics_pnl)).setSubLabel(getString(collectStats ? R.string.collect_statistics_allowed : R.string.collect_statistics_denied));
    }

    private void setEmailSubLabel() {
        if(getView() == null) {
            return;
        }
        final var row = (ClickableRow) getView().findViewById(R.id.email_pnl);
        final var emailAddress = EmailPreferences.createListener(getActivity());
        // An empty address shows the no-email text; otherwise the label is the object's
        // toString(), not the bare address field.
        row.setSubLabel(TextUtils.isEmpty(emailAddress.address) ? getString(R.string.no_email_saved) : emailAddress.toString());
    }

    private void setPhoneRegistrationSubLabel() {
        if(getView() == null) {
            return;
        }
        final var row = (ClickableRow) getView().findViewById(R.id.phone_pnl);
        // A single space blanks the old value while the profile request runs.
        row.setSubLabel(" ");


        mPanelProgressDismisser.addModule(row);

        // updateProfile is called with false and a callback holding this row and code 4079; a
        // successful response is cast to ConsentData.
        RegistrationRequests.updateProfile(this, false, new AbstractRequestCallback(
                mOfflineSnackbarController,
                mDialogController,
                getFragmentSnackbar(),
                row,
                4079,
                null
        ){

            @Override
            public final <T> void onSuccess(T response) {
                if(getView() == null || !isAdded()) { //view destroyed
                    return;
                }
                final var consentData = (ConsentData) response;
                // A null phone number shows the not-registered text; otherwise the number's
                // display form.
                row.setSubLabel(consentData.phoneNumber == null ? getString(R.string.no_phone_number_registered) : consentData.phoneNumber.toDisplayString());
            }

            @Override
            public final void onError(AppException error) {
                // On failure the label shows a dash, and the progress state on the row that was
                // handed to the callback is cleared.
                row.setSubLabel("-");
                row.setInProgress(false);
            }
        });
    }


    private void setInstanceName(String instanceName) {
        // An empty name returns early, so the dash placeholder and hidden QR button stay.
        if (getContext() == null || getView() == null || instanceName.isEmpty() ) {
            return;
        }
        // Set instance name in text
        final TextView instanceNameTxt = getView().findViewById(R.id.instance_name_txt);
        instanceNameTxt.setText(getString(R.string.instance_name,
                getString(R.string.app_owner_possessive),
                instanceName));

        // The QR button becomes visible only once a real name exists, and its click opens the
        // dialog.
        final Button instanceNameQrCodeObj = getView().findViewById(R.id.instance_name_qr_code_btn);
        instanceNameQrCodeObj.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.instance_name_qr_code_btn).setOnClickListener(v -> showInstanceNameQrCodeDialog());
    }

    /**
     * Skipped when the fragment is not ready. Looking up an existing dialog in the parent fragment
     * manager means repeated taps show at most one.
     */
    private void showInstanceNameQrCodeDialog() {
        if (!FragmentUtilsKt.isReady(this)) {
            return;
        }
        final var dialog = InstanceNameQrCodeDialog.Companion.find(getParentFragmentManager());
        if(dialog == null) {
            String instanceName = InstanceNamePrefs.Companion.getInstanceName(getContext());
            // Light mode is forced before showing; request code 3026 lets onActivityResult switch
            // back to following the system.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            InstanceNameQrCodeDialog.Companion.newInstance(instanceName).showFor(this, 3026);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering also runs when the listener was never registered, which SharedPreferences
        // ignores; it is skipped if the fragment has no context.
        if(getContext() != null) {
            InstanceNamePrefs.Companion.getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(onInstanceNamePrefChangeListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        // Code 4006 and code 3026 act whatever the resultCode is, while 4049 and 4079 refresh a
        // sublabel only on RESULT_OK. Every result is then passed on to super.
        switch (requestCode) {
            case 4006: // wrong password entered too many times
                // The result intent carries the server exception as a Serializable under
                // "AppServerException".
                AppServerException e = (AppServerException) intent.getSerializableExtra("AppServerException");
                handleWrongPasswordToManyTimes(e);
                break;
            case 3026: // instance name QR code dialog
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 4049: // receipt options
                if (resultCode == Activity.RESULT_OK) {
                    setupReceiptSubLabel();
                }
                break;

            case 4079: // phone registration
                if (resultCode == Activity.RESULT_OK) {
                    setPhoneRegistrationSubLabel();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }



    /**
     * Nothing happens without an error message reader. Otherwise the message is read with true,
     * the alert and the unblock time parsed from the exception's "RetryAfter" metadata are stored,
     * and then the create-password dialog is shown.
     */
    private void handleWrongPasswordToManyTimes(AppServerException e) {
        if (getErrorMessageReader() != null) {
            getErrorMessageReader().readMessage(e, true, (errorInfo) -> {
                writePasswordBlockedToSharedPreferences(errorInfo, TextUtilsKt.parseMillisOrNow(e.metadata.get("RetryAfter")));
                mDialogController.showCreatePasswordDialog();
            });
        }
    }


    /**
     * Stores both values in PasswordPrefs through the hosting activity, the text first and then
     * the timestamp.
     */
    protected void writePasswordBlockedToSharedPreferences(AlertInfo alertInfo, long unblockTimeStamp) {
        PasswordPrefs.setUnblockPaymentCardText(getActivity(), alertInfo);
        PasswordPrefs.setUnblockPaymentCardTimestamp(getActivity(), unblockTimeStamp);
    }

}
