/*
 * Runs the screen where a user enters a phone number to register it or to restore from it, and
 * then requests an SMS code for that number. The activity intent supplies three things: a
 * RegistrationSource name, a default country code bundle under "PCC" and, for registration, a
 * ConsentData bundle. The source's flow decides which texts, links and consent rows are shown and
 * how the next button is labelled. The next button and the keyboard submit action both call
 * sendSMSCode, which validates the input, builds a ConsentData and passes it to doSendSMSCode. A
 * successful registration request opens the SMS verification screen, and onActivityResult
 * reapplies picked country codes and reruns requests whose request codes were handed to the
 * callbacks.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.ListRestoreActivity
import no.calvadex.mobile.activity.PhoneRegistrationActivity
import no.calvadex.mobile.activity.RegistrationEnterPhoneNumberActivity
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.favorites.CacheService
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.favorites.RegistrationRequests
import no.calvadex.mobile.model.ConsentData
import no.calvadex.mobile.model.ConsentType
import no.calvadex.mobile.model.ContextManagerProvider
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.phone.CountryCode
import no.calvadex.mobile.model.phone.CountryCodes
import no.calvadex.mobile.model.phone.PhoneNumber
import no.calvadex.mobile.request.callback.FragmentRequestCallback
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.PhoneLinks
import no.calvadex.mobile.util.ToolbarHelper
import no.calvadex.mobile.view.ClickableLinkSpan
import no.calvadex.mobile.view.PhoneNumberEditText
import no.calvadex.mobile.view.module.DataConsentsView
import java.util.Locale

class RegistrationEnterPhoneNumberFragment : FragmentControllerBase() {
    /**
     * Created in onCreate and passed to every FragmentRequestCallback, so it must exist before any
     * request starts. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController
    /**
     * Built from errorMessageReader and shared by both the country code load callback and the
     * registration request callback.
     */
    private lateinit var mDialogController: ExceptionDialogHelper

    /**
     * Where we are come from.
     */
    private val registrationSource: RegistrationSource by lazy {
        // Read on first access and then kept for the fragment's life. A missing extra throws
        // IllegalStateException, and a name matching no constant makes valueOf throw
        // IllegalArgumentException. createActivityIntent writes this name under sourceExtraKey.
        val sourceExtra: String = activity?.intent?.getStringExtra(RegistrationSource.SOURCE_EXTRA_KEY)
                ?: throw IllegalStateException()
        RegistrationSource.valueOf(sourceExtra)
    }

    /**
     * Consent data, including the phone number, read from the activity intent.
     */
    private val dataAndConsentsFromBundle: ConsentData by lazy {
        // Read once, and the same instance is later changed by sendSMSCode, so the number and
        // consent choices set there stay in this object for repeat sends. Throws
        // IllegalStateException when the intent has no bundle under ConsentData.TAG.
        val bundle = activity?.intent?.getBundleExtra(ConsentData.TAG)
        ConsentData(bundle ?: throw IllegalStateException())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mOfflineSnackbarController = addController(OfflineSnackbarController(this))
        mDialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
        // For example, TICKET_VIEW has needsConsent true, so the toolbar is set up, while
        // SETTINGS_PAGE and RESTORE_TYPE skip it.
        if (registrationSource.needsConsent) {
            ToolbarHelper.setupToolbar(activity)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Only inflates the layout; all view wiring happens in onViewCreated, where requireView()
     * returns this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                R.layout.registration_enter_phone_number_fragment,
                container,
                false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops when the fragment is not attached, because the activity's intent is needed below
        // for the default country code.
        val activity = activity ?: return

        // Insert the name of the App into the restore info.
        requireView().findViewById<TextView>(ViewIds.restore_phone_number_info).text =
                getString(R.string.restore_phone_number_info, getString(R.string.app_name))

        // Click listener on button to open the country picker
        requireView().findViewById<Button>(ViewIds.sim_country_code_btn).setOnClickListener {
            // The listener can fire after the fragment is detached, so a null context skips the
            // picker. The picked code comes back in onActivityResult under
            // REQUEST_CODE_PICK_PHONE_COUNTRY_CODE.
            val context = context ?: return@setOnClickListener
            startActivityForResult(
                    PickPhoneCountryCodeFragment.createActivityIntent(context),
                    REQUEST_CODE_PICK_PHONE_COUNTRY_CODE
            )
        }
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (registrationSource.flow) {

            // Registration shows the server-storage text and the privacy link, and hides the
            // restore help texts.
            RegistrationSource.RegistrationFlow.REGISTRATION -> {

                // Hide restore links
                requireView().findViewById<TextView>(ViewIds.restore_phone_number_info).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.problems_contact_customer_service_txt).visibility = View.GONE

                // Enable this info
                requireView().findViewById<TextView>(ViewIds.tel_saved_on_server_txt).visibility = View.VISIBLE

                // Privacy policy link
                setupPrivacyPolicyLink()

                // Phone number already known: hide the header for the data consent list
                if (dataAndConsentsFromBundle.phoneNumber != null) {
                    // When the ConsentData already holds a number, the consent list is never set
                    // up, so only its headline is hidden here.
                    requireView().findViewById<TextView>(ViewIds.data_consent_list_headline).visibility = View.GONE
                } else {
                    // Limits the rows to ConsentType.PHONE. Tapping a row or its switch toggles
                    // the switch, and sendSMSCode later reads the switch states back from this
                    // view.
                    DataConsentsView.setupConsents(
                            requireView().findViewById<DataConsentsView>(ViewIds.data_consents) as DataConsentsView,
                            dataAndConsentsFromBundle.consents,
                            listOf(ConsentType.PHONE),
                            { clickableRow, _ -> clickableRow.toggleSwitch() },
                            { clickableRow, _ -> clickableRow.toggleSwitch() }
                    )
                }
            }

            // Restore hides the consent and privacy texts and shows a customer service call link
            // instead.
            RegistrationSource.RegistrationFlow.RESTORE -> {
                // Hide registration info.
                requireView().findViewById<TextView>(ViewIds.tel_saved_on_server_txt).visibility = View.GONE
                // Hide privacy policy.
                requireView().findViewById<TextView>(ViewIds.privacy_policy_link_txt).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.data_consent_list_headline).visibility = View.GONE
                setupCallCsLink()
            }
        }

        // Set the customers default Country Code.
        val defaultCountryCode = activity.intent.getBundleExtra(
                "PCC"
        ) ?: throw IllegalStateException()
        // The intent's "PCC" bundle is required. setSimCountryCode writes the current code back to
        // that extra, so a later view recreation starts from the last chosen code rather than the
        // one from createActivityIntent.
        setSimCountryCode(CountryCode(defaultCountryCode))
        // For example, SETTINGS_PAGE has flow REGISTRATION, so the button reads consent_to_save,
        // while RESTORE_TYPE gets next.
        requireView().findViewById<Button>(ViewIds.next_btn).setText(when (registrationSource.flow) {
            RegistrationSource.RegistrationFlow.REGISTRATION -> R.string.consent_to_save
            else -> R.string.next
        })
        requireView().findViewById<Button>(ViewIds.next_btn).setOnClickListener { sendSMSCode() }
        setupInputPhoneNum()
    }

    private fun setupInputPhoneNum() {
        requireView().findViewById<PhoneNumberEditText>(ViewIds.input_phone_num_edit).apply {
            // Autofill hints and autofill importance exist only from API 26, so older devices skip
            // this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setAutofillHints(View.AUTOFILL_HINT_PHONE)
                setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES)
                autofillEnabled = true
            }
            // Each value change reported by the field runs onPhoneNumberAutoComplete with the
            // number it carries.
            valueChangeListener = PhoneNumberEditText.ValueChangeListener {
                onPhoneNumberAutoComplete(it)
            }
        }
        requireView().findViewById<PhoneNumberEditText>(ViewIds.input_phone_num_edit)
                .setOnEditorActionListener { _, actionId, _ ->
                    if (Locales.isSubmitAction(actionId)) {
                        sendSMSCode()
                        return@setOnEditorActionListener true
                    } else {
                        return@setOnEditorActionListener false
                    }
                }
    }

    /**
     * An Autocomplete action has been performed on the PhoneNumberEditText, get the Country Code
     * that matches and autofill the text.
     */
    private fun onPhoneNumberAutoComplete(phoneNumber: PhoneNumber) {
        // Loads the cached list of registration country codes, which is delivered to onSuccess
        // below. The callback gets REQUEST_CODE_LOAD_COUNTRY_CODE, and onActivityResult handles
        // that code by repeating this lookup.
        CacheService.CacheActions.loadCache(
                this as ContextManagerProvider,
                CacheKey(
                        CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES,
                        CacheServiceManager.FetchPolicy.NORMAL_UPDATED
                ),
                object : FragmentRequestCallback(
                        mOfflineSnackbarController,
                        mDialogController,
                        fragmentSnackbar,
                        R.string.dialog_loading_spinner,
                        REQUEST_CODE_LOAD_COUNTRY_CODE,
                        phoneNumber.toBundle()
                ) {
                    // Nothing changes when the number has no country code or the list has no
                    // matching entry. Otherwise the button, the field's dialing code and the field
                    // text are updated in that order, so the national-format text is set only
                    // after the field knows its country code.
                    public override fun <T> onSuccess(result: T) {
                        val countryCodes = result as CountryCodes
                        val autoCompleteCode = phoneNumber.countryCode ?: return
                        val matchedCountryCode = countryCodes.findByCode(autoCompleteCode) ?: return
                        setSimCountryCode(matchedCountryCode)
                        requireView().findViewById<PhoneNumberEditText>(
                                ViewIds.input_phone_num_edit).setCountryCode(
                                matchedCountryCode.dialingCode)
                        requireView().findViewById<PhoneNumberEditText>(
                                ViewIds.input_phone_num_edit).setText(
                                phoneNumber.formatNational())
                    }
                }
        )
    }

    /**
     * Initiate the sending of sms code.
     * This requires some data, which flow we are using.
     * And it also requires some user interaction, therefor the sending will be started from three
     * different places..
     */
    private fun sendSMSCode() {
        val inputNum = requireView().findViewById<PhoneNumberEditText>(
                ViewIds.input_phone_num_edit).enteredPhoneNumber
        // A null number counts as invalid. When the number is valid the error text is set to null,
        // which clears any earlier error.
        val inputNumValid = (inputNum != null && inputNum.isValid)
        // Show or hide error.
        requireView().findViewById<PhoneNumberEditText>(ViewIds.input_phone_num_edit).setErrorText(
                if (inputNumValid) null else getString(R.string.invalid_phone_number))
        if (!inputNumValid) {
            Locales.markInvalidInput(requireView().findViewById<PhoneNumberEditText>(
                    ViewIds.input_phone_num_edit))
        }

        // Both the number and the consent view must pass their checks; if either fails, nothing is
        // sent.
        if (inputNumValid && requireView().findViewById<DataConsentsView>(ViewIds.data_consents).hasRequiredConsents()) {
            when (registrationSource.flow) {
                RegistrationSource.RegistrationFlow.REGISTRATION -> {
                    // Writes into the ConsentData read from the intent, so a retry through
                    // reRunSendSmsCode sends the latest number and consent states.
                    dataAndConsentsFromBundle.phoneNumber = requireView()
                            .findViewById<PhoneNumberEditText>(ViewIds.input_phone_num_edit)
                            .enteredPhoneNumber
                    // Each consent row becomes an id-to-approved pair; for example, a PHONE row
                    // with its switch on yields its id paired with true.
                    dataAndConsentsFromBundle.applyUpdates(
                            requireView().findViewById<DataConsentsView>(ViewIds.data_consents).consents.map { it.id to it.approved }
                    )
                    doSendSMSCode(dataAndConsentsFromBundle)
                }
                // Restore sends a new ConsentData with an empty consent list and leaves the
                // intent's ConsentData untouched.
                RegistrationSource.RegistrationFlow.RESTORE -> {
                    // Restore: no consents.
                    doSendSMSCode(
                            ConsentData(
                                    requireView().findViewById<PhoneNumberEditText>(
                                            ViewIds.input_phone_num_edit)
                                            .enteredPhoneNumber,
                                    listOf()
                            )
                    )
                }
            }
        }
    }

    /**
     * Updates the button label, the field's dialing code and the intent's "PCC" extra, in that
     * order. It needs the view to exist, since requireView throws otherwise, and it skips the
     * intent write when the fragment is detached.
     */
    fun setSimCountryCode(countryCode: CountryCode) {
        requireView().findViewById<Button>(ViewIds.sim_country_code_btn).text =
                countryCode.toString()
        requireView().findViewById<PhoneNumberEditText>(ViewIds.input_phone_num_edit)
                .setCountryCode(countryCode.dialingCode)
        val activity = activity ?: return
        activity.intent?.putExtra("PCC",
                countryCode.toBundle()
        )
    }

    private fun doSendSMSCode(consentData: ConsentData) {
        // Returns without sending when no number is set.
        val phoneNumberToRegister = consentData.phoneNumber ?: return
        // The callback carries REQUEST_CODE_REG_PHONE_NUMBER, which onActivityResult handles by
        // running sendSMSCode again.
        RegistrationRequests.registerPhoneNumber(
                this as ContextManagerProvider,
                phoneNumberToRegister,
                object : FragmentRequestCallback(
                        mOfflineSnackbarController,
                        mDialogController,
                        fragmentSnackbar,
                        R.string.dialog_loading_spinner,
                        REQUEST_CODE_REG_PHONE_NUMBER,
                        null
                ) {
                    public override fun <T> onSuccess(result: T) {
                        // Skips navigation if the fragment was detached while the request ran. The
                        // verification screen receives the same ConsentData and source, so it
                        // continues the same flow.
                        val context = context ?: return
                        startActivity(
                                RegistrationEnterSmsVerificationCodeFragment.createActivityIntent(
                                        context, consentData, registrationSource)
                        )
                    }
                })
    }

    /**
     * LinkMovementMethod is what lets the clickable span inside the text receive taps.
     */
    private fun setupCallCsLink() {
        requireView().findViewById<TextView>(
                ViewIds.problems_contact_customer_service_txt).movementMethod =
                LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(
                ViewIds.problems_contact_customer_service_txt).text =
                ClickableLinkSpan.linkify(
                        getString(R.string.problems_contact_customer_service,
                                getString(R.string.app_cs_owner_possessive),
                                getString(R.string.owner_phone_number_pretty_format)),
                        View.OnClickListener {
                            // ACTION_DIAL only opens the dialer with the number from PhoneLinks
                            // and does not place the call, so no call permission is needed.
                            val activity = activity ?: return@OnClickListener
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = PhoneLinks.ownerCallUri(activity)
                            activity.startActivity(intent)
                        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/" +
                " resultCode: " + resultCode)
        when (requestCode) {
            // A cancelled picker keeps the current code. An OK result without the "PCC" bundle
            // throws IllegalStateException.
            REQUEST_CODE_PICK_PHONE_COUNTRY_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val pickedCode = data?.getBundleExtra(
                            "PCC")
                            ?: throw IllegalStateException()
                    setSimCountryCode(CountryCode(pickedCode))
                }
            }
            REQUEST_CODE_REG_PHONE_NUMBER -> {
                if (resultCode == Activity.RESULT_OK) {
                    reRunSendSmsCode()
                }
            }
            // Rebuilds the PhoneNumber from the "returnPackage" bundle and repeats the lookup.
            // Because data is asserted non-null, an OK result without an intent throws
            // NullPointerException.
            REQUEST_CODE_LOAD_COUNTRY_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Fill data
                    val phoneNumber =
                            data!!.getBundleExtra("returnPackage")
                    onPhoneNumberAutoComplete(PhoneNumber(phoneNumber))
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Due to the Dialog actions need to rerun sending of sms code.
     */
    private fun reRunSendSmsCode() {
        // Only resend when a phone number has been entered.
        if (requireView().findViewById<PhoneNumberEditText>(
                ViewIds.input_phone_num_edit)
                .enteredPhoneNumber != null) {
            // sendSMSCode repeats the validation and consent checks, so a number that is now
            // invalid shows the error instead of being sent.
            sendSMSCode()
        }
    }

    private fun setupPrivacyPolicyLink() {
        // The captured context opens the privacy page. The Norwegian page is chosen when the
        // default locale is Norwegian and the English page otherwise, and the locale is checked
        // when the link is tapped.
        val context = context ?: return
        requireView().findViewById<TextView>(ViewIds.privacy_policy_link_txt).text =
                ClickableLinkSpan.linkify(getString(R.string.consent_to_save_as_desc), View.OnClickListener {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(if (Locales.isNorwegian(Locale.getDefault()))
                            // Norwegian
                                "http://www.transit-operator.example/info/kundeservice/regler-og-rettigheter/app-og-personvern/"
                            else
                            // Default / English
                                "http://www.transit-operator.example/english/info-in-english/customer-service/rules-and-regulations/the-ticket-app-and-privacy/"
                            )))
                })
        // Without this movement method the span set above would not react to taps.
        requireView().findViewById<TextView>(ViewIds.privacy_policy_link_txt).movementMethod =
                LinkMovementMethod.getInstance()
    }

    //region ENUM VALUES
    /**
     * Which Flow we are part of.
     *
     * @property flow Registration or restore flow of this source.
     */
    enum class RegistrationSource(
            val flow: RegistrationFlow,
            val needsConsent: Boolean
    ) {
        /**
         * Only RESTORE_TYPE uses the restore flow. SETTINGS_PAGE and RESTORE_TYPE are the two
         * sources with needsConsent false, and in this file needsConsent only controls the toolbar
         * setup.
         */
        SETTINGS_PAGE(RegistrationFlow.REGISTRATION, false),
        TICKET_VIEW(RegistrationFlow.REGISTRATION, true),
        PICKUP_CODE_VIEW(RegistrationFlow.REGISTRATION, true),
        RESTORE_SUMMARY(RegistrationFlow.REGISTRATION, true),
        RESTORE_TYPE(RegistrationFlow.RESTORE, false),
        REG_INVOICE_PAYMENT(RegistrationFlow.REGISTRATION, true);

        /**
         * Beware of the difference in flow
         *
         * @property activityClass Activity that belongs to the flow.
         */
        enum class RegistrationFlow(val activityClass: Class<out Activity>) {
            REGISTRATION(PhoneRegistrationActivity::class.java),
            RESTORE(ListRestoreActivity::class.java)
        }

        companion object {
            /**
             * The key is the nested class's binary name, which ends in
             * RegistrationEnterPhoneNumberFragment$RegistrationSource. This property,
             * SOURCE_EXTRA_KEY and sourceExtraKeyOf all return this one value, so the code that
             * writes the extra and the code that reads it use the same key.
             */
            @JvmStatic val sourceExtraKey: String = RegistrationSource::class.java.name
            val SOURCE_EXTRA_KEY: String get() = sourceExtraKey
            @JvmName("sourceExtraKeyOf") fun getSourceExtraKey(): String = sourceExtraKey
        }
    }

    //endregion

    companion object {
        private val TAG = RegistrationEnterPhoneNumberFragment::class.java.name
        // Request codes.
        private const val REQUEST_CODE_PICK_PHONE_COUNTRY_CODE = 2023
        /**
         * The request codes must differ from one another, because onActivityResult dispatches on
         * them and passes any other code to the superclass.
         */
        private const val REQUEST_CODE_REG_PHONE_NUMBER = 4032
        private const val REQUEST_CODE_LOAD_COUNTRY_CODE = 4081

        /** Opens the phone number screen with the SIM's country code and the flow it belongs to. */
        fun createActivityIntent(context: Context, defaultSimCountry: CountryCode, source: RegistrationSource): Intent =
                Intent(context, RegistrationEnterPhoneNumberActivity::class.java).apply {
                    // onViewCreated reads this back as the default code, and registrationSource
                    // turns the source name back into a constant with valueOf.
                    putExtra("PCC", defaultSimCountry.toBundle())
                    putExtra(RegistrationSource.sourceExtraKey, source.name)
                }
    }
}
