/*
 * Lets the user enter the SMS code sent to the phone number in the consent data, verify it with
 * the server, and then register or restore the phone, or return to the screen the flow started
 * from. onViewCreated wires the resend button, the next button and the code input, and each of
 * them leads to a request sent through RegistrationRequests. A successful verify stores the
 * returned token in mRegistrationSecurityToken. The flow and the token's doPersistOnDevice then
 * choose between a dialog and doRegisterReconstructPhone, which reads that stored token. Dialog
 * and retry results come back through onActivityResult, matched by the same request codes.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NavUtils
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.RegistrationEnterSmsVerificationCodeActivity
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.RestoreController
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.dialog.DismissDialog
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.favorites.RegistrationRequests
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.model.ConsentData
import no.calvadex.mobile.model.PaymentOptions as RegistrationSecurityToken
import no.calvadex.mobile.request.callback.DialogRequestCallback
import no.calvadex.mobile.request.callback.FragmentRequestCallback
import no.calvadex.mobile.service.ticket.request.ConfirmPhoneRequest
import no.calvadex.mobile.service.ticket.request.TicketRequest
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.SnackbarUtils
import no.calvadex.mobile.util.ToolbarHelper
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.view.module.NumberInputView

class RegistrationEnterSmsVerificationCodeFragment : FragmentControllerBase() {
    /**
     * Read lazily from the host activity's intent on first use; it throws IllegalStateException
     * when the activity or the extra is absent, and valueOf throws for a name that is not a
     * constant.
     */
    private val registrationSource : RegistrationEnterPhoneNumberFragment.RegistrationSource by lazy {
        val sourceExtra = activity?.intent?.getStringExtra(RegistrationEnterPhoneNumberFragment.RegistrationSource.getSourceExtraKey()) ?: throw IllegalStateException()
        RegistrationEnterPhoneNumberFragment.RegistrationSource.valueOf(sourceExtra)
    }
    /**
     * Rebuilt on first use from the bundle stored under ConsentData.TAG; it throws
     * IllegalStateException when the bundle is absent, and every request here takes its phone
     * number from it.
     */
    private val dataAndConsentsFromBundle : ConsentData by lazy {
        val dataAndConsent = activity?.intent?.getBundleExtra(ConsentData.TAG) ?: throw IllegalStateException()
        ConsentData(dataAndConsent)
    }
    private lateinit var mDialogController: ExceptionDialogHelper
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController
    private lateinit var mRestoreController: RestoreController
    /**
     * Null until a verify request succeeds; doRegisterReconstructPhone logs a warning and does
     * nothing while it is still null.
     */
    private var mRegistrationSecurityToken: RegistrationSecurityToken? = null

    /**
     * RestoreController receives the dialog and snackbar controllers, so those two are created
     * first, and all three are added before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mOfflineSnackbarController = addController(OfflineSnackbarController(this))
        mDialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
        mRestoreController = addController(RestoreController(this, mDialogController, mOfflineSnackbarController, fragmentSnackbar))

        if(registrationSource.needsConsent) {
            ToolbarHelper.setupToolbar(activity)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.registration_enter_sms_verification_code_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<Button>(ViewIds.resend_btn).setOnClickListener {
            resendSmsVerificationCode()
        }
        this.view!!.findViewById<Button>(ViewIds.next_btn).setOnClickListener {
            verifySmsCode()
        }
        // set phone text
        val phoneNumber = dataAndConsentsFromBundle.phoneNumber
        // When the consent data has no phone number, the text keeps its layout default.
        if (phoneNumber != null) {
            this.view!!.findViewById<TextView>(ViewIds.sms_verification_code_sent_txt).text = getString(R.string.sms_code_sent_to, phoneNumber.formatInternational())
        }
        setupSmsVerificationCodeInputView()
    }

    /**
     * The early return matters because the progress callbacks below write to the resend button
     * through view!!; a missing phone number throws AppException before any request is sent.
     */
    private fun resendSmsVerificationCode() {
        if(view == null) {
            return
        }

        val number = dataAndConsentsFromBundle.phoneNumber ?: throw AppException()

        // Request code 4033 is also matched in onActivityResult, where RESULT_OK sends the resend
        // again; the resend button stays disabled between showProgress and hideProgress, so taps
        // cannot overlap.
        RegistrationRequests.registerPhoneNumber(this, number, object : FragmentRequestCallback(mOfflineSnackbarController, mDialogController, fragmentSnackbar, R.string.sending_validation_code, 4033, null) {
            override fun showProgress() {
                view!!.findViewById<Button>(ViewIds.resend_btn).isEnabled = false
                super.showProgress()
            }

            override fun hideProgress() {
                view!!.findViewById<Button>(ViewIds.resend_btn).isEnabled = true

                super.hideProgress()
            }

            override fun <T : Any?> onSuccess(data: T?) {
                SnackbarUtils.showSnackbar(R.string.sms_validation_code_sent, this@RegistrationEnterSmsVerificationCodeFragment)
            }
        })
    }

    private fun setupSmsVerificationCodeInputView() {

        view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setNumberInputListener(object : NumberInputView.NumberInputListener {
            override fun onTextChanged() {
                if (view == null) {
                    return
                }
                // Next is enabled only once the input is full: with a maxLength of 6, five digits
                // keep it disabled and six enable it. Any edit also clears a shown error.
                view!!.findViewById<Button>(ViewIds.next_btn).isEnabled = view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).editText.editableText.length == view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).maxLength
                view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(null)
            }

            override fun onDone() {
                verifySmsCode()
            }

            // Touching the input clears an error left by a failed verify, as an edit does.
            override fun onTouched() {
                view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(null)
            }
        })
    }

    /**
     * Called from the next button, the keyboard done action and onActivityResult, so it first
     * checks that the fragment is still added.
     */
    private fun verifySmsCode() {
        if (!isAdded) {
            return
        }

        val smsNumber = view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).enteredNumbers
        // An entered value of 0 is rejected locally with the invalid-code message, and no request
        // is sent.
        if (smsNumber == 0) {
            view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(getString(R.string.invalid_validation_code))
            return
        }

        val phoneNumber = dataAndConsentsFromBundle.phoneNumber ?: throw AppException()

        // Request code 4032 is matched in onActivityResult, where RESULT_OK runs this verify
        // again.
        RegistrationRequests.verifySmsCode(this, phoneNumber, smsNumber, object : FragmentRequestCallback(mOfflineSnackbarController, mDialogController, fragmentSnackbar, R.string.sending_validation_code, 4032, null) {
            override fun showProgress() {
                view!!.findViewById<Button>(ViewIds.next_btn).isEnabled = false
                super.showProgress()
            }

            override fun hideProgress() {
                view!!.findViewById<Button>(ViewIds.next_btn)?.isEnabled = true
                super.hideProgress()
            }

            // Three server codes become inline errors on the input: 1963 shows the invalid-code
            // text, 2963 the expired text and 3963 the too-many-attempts text. Their return skips
            // the base handling, while every other exception goes to super.onError.
            override fun onError(exception: AppException) {
                if (exception is AppServerException) {
                    when (exception.code) {
                        1963 -> {
                            view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(getString(R.string.invalid_validation_code))
                            return
                        }
                        2963 -> {
                            view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(getString(R.string.sms_verification_code_expired))
                            return
                        }
                        3963 -> {
                            view!!.findViewById<NumberInputView>(ViewIds.sms_verification_code_input).setErrorMessage(getString(R.string.too_many_attempts))
                            return
                        }
                    }
                }
                super.onError(exception)
            }

            override fun <T : Any?> onSuccess(data: T?) {
                // The token is stored before the isReady check, so a later
                // doRegisterReconstructPhone, for example from a dialog result, still finds it.
                mRegistrationSecurityToken = data as RegistrationSecurityToken
                if (!isReady()) {
                    return
                }
                // REGISTRATION with doPersistOnDevice asks for confirmation (3062), and
                // REGISTRATION without it registers at once. Any other flow with doPersistOnDevice
                // registers at once, and without it shows a notice (3063) that leads back.
                if (registrationSource.flow == RegistrationEnterPhoneNumberFragment.RegistrationSource.RegistrationFlow.REGISTRATION) {
                    if (mRegistrationSecurityToken != null && mRegistrationSecurityToken!!.doPersistOnDevice) {
                        val confirmDialog = DialogText().withTitle(getString(R.string.dialog_tel_exists_on_other_device_title)).withMessage(getString(R.string.dialog_tel_exists_on_other_device_message, getString(R.string.app_name)))
                        confirmDialog.negativeText = getString(R.string.close)
                        confirmDialog.positiveText = getString(R.string.dialog_confirm_restore_posBtn)
                        val dialog: ConfirmDialog = ConfirmDialog.newInstance(confirmDialog)
                        // In onActivityResult, 3062 with RESULT_OK calls
                        // doRegisterReconstructPhone, and any other result navigates back to the
                        // source activity.
                        dialog.showFor(this@RegistrationEnterSmsVerificationCodeFragment, 3062)
                    } else {
                        doRegisterReconstructPhone()
                    }
                } else {
                    if (mRegistrationSecurityToken != null && mRegistrationSecurityToken!!.doPersistOnDevice) {
                        doRegisterReconstructPhone()
                        return
                    }
                    val confirmDialog = DialogText().withTitle(getString(R.string.dialog_tel_not_registered_on_any_device_title)).withMessage(getString(R.string.dialog_tel_not_registered_on_any_device_message))
                    confirmDialog.positiveText = getString(R.string.close)
                    val dialog: DismissDialog = DismissDialog.newInstance(confirmDialog)
                    // In onActivityResult, 3063 navigates back whatever the result code.
                    dialog.showFor(this@RegistrationEnterSmsVerificationCodeFragment, 3063)
                }
            }
        })

    }

    /**
     * When doPersistOnDevice is set, the confirm request is handed to
     * RestoreController.startTransfer. Otherwise it is sent as confirmPhone together with the
     * consent data, and that request's success navigates back.
     */
    private fun doRegisterReconstructPhone() {
        if (!isReady()) {
            return
        }
        if (mRegistrationSecurityToken == null) {
            Logger.logWarning(TAG, "Token is empty")
            return
        }
        val phoneNumber = dataAndConsentsFromBundle.phoneNumber ?: throw AppException()
        // Attempt to register

        val confirmRequest: ConfirmPhoneRequest = TicketRequest.ofPhone(phoneNumber, mRegistrationSecurityToken!!) as ConfirmPhoneRequest
        // This reads the token without a null check, which relies on the null check above, since
        // both lines run on the same thread.
        if (mRegistrationSecurityToken!!.doPersistOnDevice) {
            mRestoreController.startTransfer(confirmRequest)
        } else {
            
            val registrationCallback: DialogRequestCallback = object : DialogRequestCallback(mOfflineSnackbarController, mDialogController, parentFragmentManager, fragmentSnackbar, getString(R.string.updating)) {
                override fun <T : Any?> onSuccess() {
                    doNavigateBackToSourceActivity()
                }
            }

            val bundle = Bundle()
            // The confirm request and the consent data go under their own TAG keys in one bundle.
            bundle.putBundle(ConfirmPhoneRequest.TAG, confirmRequest.toBundle())
            bundle.putBundle(ConsentData.TAG, dataAndConsentsFromBundle.toBundle())
            RegistrationRequests.confirmPhone(this, bundle, registrationCallback)
        }
        // Analytics are recorded once either branch has started, not after its request finishes,
        // and they are skipped when the fragment has no context.
        val context = context ?: return
        Analytics.registrationPhoneToAnalytics(context, registrationSource, phoneNumber)
    }

    private fun doNavigateBackToSourceActivity() {
        val activity = activity ?: return
        // The target activity comes from the flow; CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance of it and clears the activities above it in the task.
        val i = Intent(context, registrationSource.flow.activityClass)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        NavUtils.navigateUpTo(activity, i)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode)
        when (requestCode) {
            // 3062 and 4062 share one branch: RESULT_OK continues registration, and any other
            // result goes back.
            3062,
            4062 -> if (resultCode == Activity.RESULT_OK) {
                doRegisterReconstructPhone()
            } else {
                doNavigateBackToSourceActivity()
            }
            4032 -> if (resultCode == Activity.RESULT_OK) {
                verifySmsCode()
            }
            4033 -> if (resultCode == Activity.RESULT_OK) {
                resendSmsVerificationCode()
            }
            3063 -> doNavigateBackToSourceActivity()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private val TAG = RegistrationEnterSmsVerificationCodeFragment::class.java.name

        /**
         * The source goes by name under the source extra key and the consent data under
         * ConsentData.TAG, where registrationSource and dataAndConsentsFromBundle read them.
         */
        fun createActivityIntent(context: Context, consentData: ConsentData,
                                 source: RegistrationEnterPhoneNumberFragment.RegistrationSource): Intent {
            val intent = Intent(context, RegistrationEnterSmsVerificationCodeActivity::class.java)
            intent.putExtra(RegistrationEnterPhoneNumberFragment.RegistrationSource.getSourceExtraKey(), source.name)
            intent.putExtra(ConsentData.TAG, consentData.toBundle())
            return intent
        }
    }
}
