/*
 * Runs the screen where a user types a pickup code, and also offers a download of tickets through
 * customer service. Pressing Next or Enter sends the code to PickupCodes.loadPickupCodeSummary
 * with a PickupCodeRequest. That callback either opens the confirm screen or hands server codes
 * back to handleGetTicketDetailsResponseCode, which shows them under the input. The download path
 * binds to TicketForegroundService and keeps the binding in ticketServiceClientMessenger. Service
 * replies come through FragmentHandler into handleTicketServiceMessage, which unbinds on the first
 * message that is neither a spinner nor a progress update. Extras on the launching intent are read
 * in onResume.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.enter_pickup_code_fragment.*
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.EnterPickupCodeActivity
import no.calvadex.mobile.base.InstanceNamePrefs
import no.calvadex.mobile.base.PasswordPrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.purchase.PickupCodes
import no.calvadex.mobile.service.ServiceClientMessenger
import no.calvadex.mobile.service.ticket.TicketForegroundService
import no.calvadex.mobile.service.ticket.TicketListMessage
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DateSettingsDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.dialog.WaitDialog
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.PhoneLinks
import no.calvadex.mobile.util.fragment.ready
import no.calvadex.mobile.view.ClickableLinkSpan
import no.calvadex.mobile.view.module.FormattedTextInput

/**
 * The fragment for entering pickup codes.
 */
class EnterPickupCodeFragment : FragmentControllerBase() {
    /**
     * Non-null only while bound. bindToService reuses it, and unbindFromService sets it back to
     * null.
     */
    private var ticketServiceClientMessenger: ServiceClientMessenger? = null
    private lateinit var dialogController: ExceptionDialogHelper
    private lateinit var offlineSnackbarController: OfflineSnackbarController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both lateinit controllers are assigned here, so no other method may use them before
        // onCreate has run.
        dialogController = addController(ExceptionDialogHelper(this, errorMessageReader)) as ExceptionDialogHelper

        offlineSnackbarController = addController(OfflineSnackbarController(this)) as OfflineSnackbarController

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup =
            inflater.inflate(R.layout.enter_pickup_code_fragment, container, false) as ViewGroup

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPickupCodeInput()
        next_btn.setOnClickListener { onNextBtnClick() }
        // Opens the restore list screen in a new activity; this fragment stays where it is.
        download_previous_app_pnl.setOnClickListener { startActivity(ListRestoreFragment.createActivityIntent(activity)) }
        download_cs_pnl.setOnClickListener { downloadFromCS() }
        setupInstanceName()
    }

    /**
     * Runs after the input restores its state, so the Next button matches the restored text and
     * error.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        updateNextBtn()
    }

    private fun onNextBtnClick() {
        // Both Next and Enter lead here. The synthetic view accessors below need a live view, so a
        // click after the view is gone does nothing.
        if (view == null) {
            return
        }

        focusable_layout_root.requestFocus()
        pickup_code_input.focusLastField()
        validatePickupCodeAndDisplayConfirmFragment()
    }

    private fun validatePickupCodeAndDisplayConfirmFragment() {
        // A null inputText ends validation without sending a request or showing any message.
        val pickupCode = pickup_code_input.inputText ?: return

        val context = context ?: return
        // Codes 50 and 1009 are marked on the request before loading starts. When a server error
        // arrives, the request first offers its code to handleGetTicketDetailsResponseCode.
        PickupCodes.loadPickupCodeSummary(pickupCode, PickupCodeRequest(context, this, dialogController, offlineSnackbarController).apply {
            markErrorHandled(50)
            markErrorHandled(1009)
        })
    }

    /**
     * Returns true only for codes 201, 871 and 872, after showing the matching text under the
     * input. For example, 871 sets the expired message, which also disables Next. Any other code,
     * or a fragment that is not ready, returns false, so PickupCodeRequest falls back to its
     * default error handling.
     */
    fun handleGetTicketDetailsResponseCode(code: Int): Boolean {
        if (!ready) {
            return false
        }

        when (code) {
            201 ->
                updateDownloadCodeErrorMessage(getString(R.string.ticket_not_found))
            871 ->
                updateDownloadCodeErrorMessage(getString(R.string.ticket_expired))
            872 ->
                updateDownloadCodeErrorMessage(getString(R.string.ticket_already_downloaded))
            else -> return false
        }
        return true
    }

    private fun setupPickupCodeInput() {
        pickup_code_input.setTextChangedListener(object : FormattedTextInput.InputListener {
            // Any edit clears an inline server error, so Next can become enabled again.
            override fun onTextChanged() {
                updateNextBtn()
                updateDownloadCodeErrorMessage(null)
            }

            override fun onEnterPressed() {
                onNextBtnClick()
            }
        })
    }

    private fun updateNextBtn() {
        // Next is enabled only when the code is complete and carries no error.
        next_btn.isEnabled = pickup_code_input.isComplete && !pickup_code_input.hasError()
    }

    private fun updateDownloadCodeErrorMessage(errorMessage: String?) {
        // With nothing to clear, the input and button are left untouched.
        if (errorMessage == null && !pickup_code_input.hasError()) {
            return // no changes
        }

        if (errorMessage == null) {
            pickup_code_input.clearError()
        } else {
            pickup_code_input.setErrorMessage(errorMessage)
        }
        // Setting or clearing the error changes hasError, so the button state is refreshed.
        updateNextBtn()
    }

    private fun setupInstanceName() {
        // With no context or no stored name, the text variant without the app id is used.
        val instanceName = context?.let { InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(it) } ?: ""
        if (instanceName.isEmpty()) {
            call_cs_link_txt.text = getString(R.string.call_cs_link_no_appid, getString(R.string.app_cs_owner_possessive), getString(R.string.owner_phone_number_pretty_format))
        } else {
            call_cs_link_txt.text = getString(R.string.call_cs_link_with_appid, getString(R.string.app_cs_owner_possessive), getString(R.string.owner_phone_number_pretty_format), instanceName)
        }
        // LinkMovementMethod lets the clickable span in this TextView receive taps.
        call_cs_link_txt.movementMethod = LinkMovementMethod.getInstance()
        val string = call_cs_link_txt.text.toString()
        // The formatted text is flattened to a String and passed to ClickableLinkSpan.linkify. The
        // result replaces the text, and a tap dials the URI from PhoneLinks.ownerCallUri rather
        // than anything parsed from the text.
        val numberLink = ClickableLinkSpan.linkify(string, View.OnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = PhoneLinks.ownerCallUri(call_cs_link_txt.context)
            startActivity(intent)
        })
        call_cs_link_txt.text = numberLink
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Rebinds only when the service is already running. The null intent means no new work is
        // started.
        if (TicketForegroundService.isServiceRunning(activity)) {
            bindToService(null)
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the binds made in onActivityCreated and downloadFromCS.
        unbindFromService()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume. Each handler removes the extras it has used, so a later resume
        // does not repeat the work.
        val activity = activity ?: return
        val intent = activity.intent ?: return
        handlePickupCode(intent)
        handleErrorCode(intent)
    }

    private fun handlePickupCode(intent: Intent) {
        val pickupCode = intent.getStringExtra(PICKUP_CODE)
        // Only a code of exactly 8 characters is used, so a 7-character extra is ignored and left
        // on the intent.
        if (pickupCode.isNullOrBlank() || pickupCode.length != 8) {
            return
        }

        val view = view ?: return
        // Posted so it runs after the view is laid out. isAdded guards against the fragment
        // leaving before the post runs. The extra is removed before validating, so it is consumed
        // once.
        view.post {
            if (isAdded) {
                intent.removeExtra(PICKUP_CODE)
                pickup_code_input.setInputText(pickupCode)
                validatePickupCodeAndDisplayConfirmFragment()
            }
        }
    }

    private fun handleErrorCode(intent: Intent) {
        // Reads the key "pickup_code", which differs from PICKUP_CODE ("pcc"), and returns when it
        // is absent. Only responseCode is removed. When responseCode is missing, it defaults to 0,
        // which matches no case, so only the text is filled in.
        val pickupCode = intent.getStringExtra("pickup_code")
                ?: return
        pickup_code_input.setInputText(pickupCode)

        val responseCode = intent.getIntExtra("responseCode", 0)
        intent.removeExtra("responseCode")
        handleGetTicketDetailsResponseCode(responseCode)
    }

    private fun bindToService(startIfNotRunningIntent: Intent?) {
        val context = context ?: return
        // The first call binds and passes the start intent along. Once bound, a non-null intent is
        // sent straight to startForegroundService instead.
        if (ticketServiceClientMessenger == null) {
            ticketServiceClientMessenger = ServiceClientMessenger.bind(FragmentHandler(this), context, javaClass.name,
                    TicketForegroundService::class.java, startIfNotRunningIntent)
        } else if (startIfNotRunningIntent != null) {
            ContextCompat.startForegroundService(context, startIfNotRunningIntent)
        }
    }

    private fun unbindFromService() {
        // The field is cleared even when there is no context to unbind with.
        val ticketServiceClientMessenger = ticketServiceClientMessenger ?: return
        val context = context
        context?.let { ticketServiceClientMessenger.unbind(it) }
        this.ticketServiceClientMessenger = null
    }

    private fun downloadFromCS() {
        if (!ready) {
            return
        }

        // A last-saved value of 0 sends the user to create a password first. On RESULT_OK,
        // onActivityResult calls downloadFromCS again.
        if (PasswordPrefs.getLastSaved(activity) == 0L) {
            startActivityForResult(NewPasswordFragment.createActivityIntent(activity,
                    NewPasswordFragment.PasswordMode.NEW_PASSWORD_SECONDARY),
                    REQUESTCODE_SET_PASSWORD_DOWNLOAD_TICKET)

            return
        }

        // The check keeps retries from stacking a second wait dialog.
        if (WaitDialog.find(parentFragmentManager) == null) {
            val title = getString(R.string.dialog_transferring_spinner)
            WaitDialog.newInstance(title).showFor(this, REQUESTCODE_WAIT_DIALOG_DOWNLOADING_TICKET)
        }

        // The download intent either starts the bind or is sent to the already-bound service.
        // Replies arrive through FragmentHandler.
        bindToService(TicketForegroundService.createDownloadTicketIntent(activity))
    }

    /**
     * Handles a message sent from [TicketForegroundService].
     *
     * @param message message sent from the TicketForegroundService.
     */
    private fun handleTicketServiceMessage(message: Message) {
        if (!ready) {
            return
        }
        val context = context ?: return

        val updateTicketMessage = TicketListMessage.fromMessage(message)
        // Unrecognised messages and spinner or progress updates return early, which keeps the
        // binding and the wait dialog in place.
        if (updateTicketMessage == null) {
            Logger.logDebug(TAG, "Message sent from TicketForegroundService is unrecognized. What: " + message.what)
            return
        } else if (updateTicketMessage == TicketListMessage.DISPLAY_SPINNER || updateTicketMessage == TicketListMessage.DISPLAY_PROGRESS_BAR) {
            return
        }

        // Every other message is final: the service is unbound and the wait dialog closed.
        // dismissAllowingStateLoss lets the close happen even if state has already been saved.
        unbindFromService()
        WaitDialog.find(parentFragmentManager)?.dismissAllowingStateLoss()
        Logger.logInfo(TAG, "Got UpdateTicketMessage: " + updateTicketMessage)

        val data = TicketListMessage.getBundle(message)
        when (updateTicketMessage) {
            TicketListMessage.VIEW_TICKET_LIST -> {
                val intent = ListPurchasesFragment.createIntent(context)
                // CLEAR_TOP with NEW_TASK brings the ticket list up and removes the activities
                // above it.
                val newFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(newFlags)
                startActivity(intent)
            }
            TicketListMessage.EXCEPTION -> {
                setupInstanceName()
                val exception = data.getSerializable("exception")
                // A missing or non-Exception value ends handling here; the wait dialog is already
                // closed by then.
                val mException = exception as? Exception ?: return

                handleTicketServiceException(mException)
            }
            // The snackbar reports back with 4055, and onActivityResult then retries
            // downloadFromCS on RESULT_OK.
            TicketListMessage.LOST_NETWORK -> fragmentSnackbar.setSnackbar(offlineSnackbarController.showSnackbar(REQUESTCODE_SNACKBAR_LOST_NETWORK_CONNECTION_DOWNLOAD_FROM_CS, null))
            else -> {
            }
        }
    }

    /**
     * Handles an [Exception] reported by the ticket service.
     *
     * @param e the exception
     */
    private fun handleTicketServiceException(e: Exception) {
        if (e is AppServerException) {
            Logger.logInfo(TAG, "Handling app server response code: " + e.code + " from service ")
            // 911 offers a date settings dialog. 201 shows a confirm dialog whose OK result (3012)
            // reruns downloadFromCS. Codes not listed go to the default handling.
            when (e.code) {
                50 -> dialogController.showSystemErrorToFront(e, false)
                1009 -> dialogController.showServiceUnavailable(e, false)
                904 -> dialogController.showUpgradeRequired(false)
                911 -> errorMessageReader?.loadMessage(e, true) {
                    val dialogText = DialogText(it)
                    dialogText.positiveText = getString(R.string.view_settings)
                    dialogText.negativeText = getString(R.string.close)
                    DateSettingsDialog.newInstance(dialogText).showFor(this, REQUESTCODE_DATE_SETTINGS_DOWNLOAD_TICKET)
                }
                201 ->
                    errorMessageReader?.loadMessage(e, true) {
                        it.negativeText = getString(R.string.close)
                        ConfirmDialog.newInstance(it).showFor(this, REQUESTCODE_EXCEPTION_DIALOG_PICKUP_CODE)
                    }
                else -> dialogController.handleExceptionWithDefaults(e)
            }
        } else if (e is AppException) {
            dialogController.handleExceptionWithDefaults(e)
        } else {
            // Exceptions that are not AppException get only a generic long toast.
            Toast.makeText(activity, R.string.exception_server_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode $requestCode/ resultCode: $resultCode")
        when (requestCode) {
            // Both the password screen and the 201 confirm dialog retry the download only on
            // RESULT_OK.
            REQUESTCODE_SET_PASSWORD_DOWNLOAD_TICKET, REQUESTCODE_EXCEPTION_DIALOG_PICKUP_CODE -> if (resultCode == Activity.RESULT_OK) {
                downloadFromCS()
            }
            REQUESTCODE_SNACKBAR_LOST_NETWORK_CONNECTION_DOWNLOAD_FROM_CS -> if (resultCode == Activity.RESULT_OK) {
                downloadFromCS()
            }
            REQUESTCODE_ENTER_PICKUP_CODE_SNACKBAR_OFFLINE -> if (resultCode == Activity.RESULT_OK) {
                // 4044 re-runs validation of whatever code is currently in the input.
                validatePickupCodeAndDisplayConfirmFragment()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Holds the fragment weakly, so queued service messages do not keep a destroyed fragment
     * alive. A cleared reference drops the message.
     */
    private class FragmentHandler(fragment: EnterPickupCodeFragment) : Handler() {
        private val fragmentRef: WeakReference<EnterPickupCodeFragment?> = WeakReference(fragment)

        override fun handleMessage(m: Message) {
            try {
                val fragment = fragmentRef.get() ?: return
                fragment.handleTicketServiceMessage(m)
            } catch (e: NullPointerException) {
                Logger.logException(TAG, "Garbage collector cleaned up reference to fragment", e)
            }
        }
    }

    companion object {

        private const val PICKUP_CODE = "pcc"
        private const val REQUESTCODE_EXCEPTION_DIALOG_PICKUP_CODE = 3012
        private const val REQUESTCODE_WAIT_DIALOG_DOWNLOADING_TICKET = 3405
        private const val REQUESTCODE_DATE_SETTINGS_DOWNLOAD_TICKET = 3011
        private const val REQUESTCODE_SET_PASSWORD_DOWNLOAD_TICKET = 2008
        private const val REQUESTCODE_SNACKBAR_LOST_NETWORK_CONNECTION_DOWNLOAD_FROM_CS = 4055
        private const val REQUESTCODE_ENTER_PICKUP_CODE_SNACKBAR_OFFLINE = 4044
        private val TAG = EnterPickupCodeFragment::class.java.name


        fun createActivityIntent(context: Context): Intent = Intent(context, EnterPickupCodeActivity::class.java)

        /** Opens the screen with these extras (the pickup code and the response code to show). */
        fun createActivityIntent(context: Context, extras: Bundle): Intent = createActivityIntent(context).putExtras(extras)

        /**
         * On resume, handlePickupCode uses this extra only when it is exactly 8 characters, then
         * submits it automatically.
         */
        fun createPickupCodeIntent(context: Context, pickupCode: String): Intent {
            val intent = createActivityIntent(context)
            intent.putExtra(PICKUP_CODE, pickupCode)
            return intent
        }
    }
}
