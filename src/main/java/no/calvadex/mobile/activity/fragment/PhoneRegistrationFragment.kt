/*
 * Manages the user's registered phone number and the consents tied to it. Each resume fetches the
 * profile; the returned data is kept in dataAndConsents, and updateAllViews rebuilds the card
 * buttons, the number text and the consent rows from it. Consent changes and number removal edit
 * that object and send it with writeDataAndConsent, which redraws once saved. Adding or changing a
 * number needs a saved password first and then starts the SIM restore controller. Confirmations,
 * retries and the number entry screen all come back through onActivityResult by request code.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.PhoneRegistrationActivity
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.base.PasswordPrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.RestoreSimController
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.favorites.RegistrationRequests
import no.calvadex.mobile.model.ConsentType
import no.calvadex.mobile.model.ConsentData as DataAndConsents
import no.calvadex.mobile.model.SnackbarController
import no.calvadex.mobile.model.phone.CountryCode
import no.calvadex.mobile.request.callback.FragmentRequestCallback
import no.calvadex.mobile.request.callback.ViewRequestCallback
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.ToolbarHelper
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.view.module.CardContentPanel
import no.calvadex.mobile.view.module.ClickableRow
import no.calvadex.mobile.view.module.DataConsentsView

class PhoneRegistrationFragment : FragmentControllerBase() {
    private lateinit var mFragmentSnackbar: SnackbarController
    private lateinit var phoneController: RestoreSimController
    private lateinit var mDialogController: ExceptionDialogHelper
    private lateinit var mOfflinePageController: OfflinePageController
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController
    /**
     * Null until the first profile fetch succeeds; updateAllViews and writeDataAndConsent do
     * nothing while it is null.
     */
    internal var dataAndConsents: DataAndConsents? = null

    /**
     * Read once, on first use, from the host activity's intent, where createIntent stores the enum
     * name. A missing extra throws IllegalStateException, and a name that matches no constant
     * makes valueOf throw.
     */
    private val registrationSource: RegistrationEnterPhoneNumberFragment.RegistrationSource by lazy {
        activity?.intent?.getStringExtra(RegistrationEnterPhoneNumberFragment.RegistrationSource.sourceExtraKey)
                ?.let { RegistrationEnterPhoneNumberFragment.RegistrationSource.valueOf(it) }
                ?: throw IllegalStateException()
    }

    /**
     * The controllers are added only when a context is present, and all of them before
     * super.onCreate. Sources that need consent also have the toolbar disabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this.context
        if (context != null) {
            mOfflineSnackbarController = addController(OfflineSnackbarController(this))
            mDialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
            mOfflinePageController = addController(OfflinePageController(this, R.id.layout_root))
            mFragmentSnackbar = SnackbarController()
            phoneController = addController(RestoreSimController(
                this,
                mDialogController,
                mOfflineSnackbarController,
                mFragmentSnackbar
            ))

            if (registrationSource.needsConsent) {
                ToolbarHelper.disableToolbar(this.activity)
            }
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.phone_registration_fragment, container, false)

        val viewgrp = view as ViewGroup

        context?.run {
            ViewUtils.setPrivacyPolicyLink(viewgrp.findViewById(R.id.privacy_policy_link_txt), this)
        }

        // The registration info text is set, or the view is hidden by setTextOrHide.
        ViewUtils.setTextOrHide(viewgrp.findViewById(R.id.registration_info_txt), getString(R.string.registration_info))

        return viewgrp

    }

    /**
     * Refetches on every resume, so changes made on screens started from here show up on return.
     */
    override fun onResume() {
        super.onResume()
        fetchDataAndConsents()
    }

    /**
     * Loads the profile with a spinner and request code 4079 over content_grp. Success stores the
     * result and redraws; an error also hides content_grp. An OK 4079 result repeats this fetch.
     */
    private fun fetchDataAndConsents() {

        RegistrationRequests.updateProfile(this,
            false,
            object : ViewRequestCallback(mOfflinePageController!!,
                mDialogController!!,
                R.string.dialog_loading_spinner,
                4079,
                requireView().findViewById(R.id.content_grp)) {
                override fun <T> onSuccess(data: T) {
                    this@PhoneRegistrationFragment.dataAndConsents = data as DataAndConsents
                    updateAllViews()
                }

                override fun onError(e: AppException) {
                    super.onError(e)
                    requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.GONE
                }
            }
        )
    }

    /**
     * true means no number is registered: the info text shows only if it is not blank, and the
     * consent headline and list are hidden. false shows the consents and hides the info text.
     */
    private fun setRegistrationInfoVisibility(visible: Boolean) {
        requireView().findViewById<TextView>(R.id.registration_info_txt).visibility = if (visible) {
            if (requireView().findViewById<TextView>(R.id.registration_info_txt).text.isNullOrBlank()) View.GONE else View.VISIBLE
        } else View.GONE
        requireView().findViewById<TextView>(R.id.data_consent_list_headline).visibility = if (visible) View.GONE else View.VISIBLE
        requireView().findViewById<DataConsentsView>(R.id.data_consents).visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Without a number, the card offers only Add and returns before the consent list is bound.
     * With a number, it offers Change and Remove, shows the number in international format, and
     * binds only PHONE consents.
     */
    internal fun updateAllViews() {
        val dataAndConsents = this.dataAndConsents ?: return
        requireView().findViewById<CardContentPanel>(R.id.registration_card).setInProgress(false)

        val phoneNumber = dataAndConsents.phoneNumber
        if (phoneNumber == null) {
            requireView().findViewById<CardContentPanel>(R.id.registration_card).setButtons(createAddNumber())
            requireView().findViewById<TextView>(R.id.registered_phone_number_txt).text = getString(R.string.no_phone_number_registered)
            setRegistrationInfoVisibility(true)
            return
        } else {
            requireView().findViewById<CardContentPanel>(R.id.registration_card).setButtons(createChangeNumber(), createRemoveNumber())
            requireView().findViewById<TextView>(R.id.registered_phone_number_txt).text = phoneNumber.formatInternational()
            setRegistrationInfoVisibility(false)
        }
        val dataConsentsView = requireView().findViewById<DataConsentsView>(R.id.data_consents)
        // In the first handler, switching off a checked consent asks for confirmation with 3061,
        // which removes the number. Otherwise the switch is checked, every row's id and approved
        // state is copied into dataAndConsents, and the change is saved with the views disabled.
        // The second handler toggles the row and saves in the same way.
        DataConsentsView.bind(
            dataConsentsView,
            dataAndConsents.consents,
            listOf(ConsentType.PHONE),
            { row, _ ->
                context?.apply {
                    if (row.isSwitchChecked) {
                        ConfirmDialog.newInstance(DialogText(
                            this,
                            R.string.remove_consent_will_delete_tel_title,
                            R.string.remove_consent_will_delete_tel_message
                        )).showFor(this@PhoneRegistrationFragment, 3061)
                    } else {
                        row.setSwitchChecked(true)
                        dataAndConsents.applyUpdates(requireView().findViewById<DataConsentsView>(R.id.data_consents).consents.map { it.id to it.approved })

                        setViewsEnabled(false)
                        writeDataAndConsent()
                    }
                }
            }, { row, _ ->
            row.toggleSwitch()
            dataAndConsents.applyUpdates(requireView().findViewById<DataConsentsView>(R.id.data_consents).consents.map { it.id to it.approved })

            setViewsEnabled(false)
            writeDataAndConsent()
        })
    }

    /**
     * Sends an analytics event with only the number's country code, and only when statistics are
     * accepted. Then all consents are revoked and the result is written.
     */
    private fun removeRegisteredPhoneNumber() {
        val context = this.context
        val phoneNumber = dataAndConsents?.phoneNumber

        if (context != null && phoneNumber != null) {
            if (StatisticsPreferences.isStatisticsAccepted(context)) {
                val eventData = Bundle()
                    .apply { putString("country", phoneNumber.countryCode) }
                Analytics.AnalyticsEvents.sendEvent(context, "unreg_phone", eventData)
            }
        }

        dataAndConsents?.revokeAll()
        writeDataAndConsent()
    }

    /**
     * Saves with request code 4080 and a saving spinner; on success it re-enables the views and
     * redraws. An OK 4080 result repeats the write, and any other result refetches.
     */
    internal fun writeDataAndConsent() {
        val dataAndConsents = this.dataAndConsents ?: return

        RegistrationRequests.writeDataAndConsent(
            this,
            object : FragmentRequestCallback(
                mOfflineSnackbarController!!,
                mDialogController,
                mFragmentSnackbar,
                R.string.saving_spinner,
                4080,
                null
            ) {
                override fun <T> onSuccess(data: T) {
                    setViewsEnabled(true)
                    updateAllViews()
                }
            },
            dataAndConsents
        )
    }

    /**
     * Disabling marks the card in progress and blocks the consent list until a save finishes.
     */
    internal fun setViewsEnabled(enabled: Boolean) {
        requireView().findViewById<CardContentPanel>(R.id.registration_card).setInProgress(!enabled)
        requireView().findViewById<DataConsentsView>(R.id.data_consents).isEnabled = enabled
    }

    /**
     * Add and Change both go through addOrChangeRegisteredPhoneNumber. These row builders throw
     * IllegalStateException when the fragment has no context.
     */
    private fun createAddNumber(): ClickableRow {
        context?.let { context ->
            return ClickableRow(context).apply {
                setLabelResource(R.string.add)
                setLabelColor(context.getColor(R.color.secondary_flat))

                show = true

                setOnClickListener {
                    addOrChangeRegisteredPhoneNumber()
                }
            }
        } ?: throw IllegalStateException()
    }

    private fun createChangeNumber(): ClickableRow {
        context?.let { context ->
            return ClickableRow(context).apply {
                setLabelResource(R.string.change)
                setLabelColor(context.getColor(R.color.text_dialog_neg_btn))
                show = true
                setOnClickListener {
                    addOrChangeRegisteredPhoneNumber()
                }
            }
        } ?: throw IllegalStateException()
    }

    /**
     * Remove confirms with 3061, the same code as withdrawing the phone consent, so both end in
     * removeRegisteredPhoneNumber.
     */
    private fun createRemoveNumber(): ClickableRow {
        context?.let { context ->
            return ClickableRow(context).apply {
                setLabelResource(R.string.remove)
                setLabelColor(context.getColor(R.color.text_dialog_neg_btn))

                setOnClickListener {
                    ConfirmDialog.newInstance(DialogText(
                        context,
                        R.string.remove_phone_number,
                        R.string.confirm_remove_phone_number
                    )).showFor(this@PhoneRegistrationFragment, 3061)
                }
            }
        } ?: throw IllegalStateException()
    }

    /**
     * A last-saved password time of 0 starts password creation for result 2008, and an OK result
     * calls this method again. Otherwise the views are re-enabled and the SIM restore flow starts.
     */
    private fun addOrChangeRegisteredPhoneNumber() {
        val context = activity
        if (PasswordPrefs.getLastSaved(context) == 0L) {
            startActivityForResult(NewPasswordFragment.createActivityIntent(
                context, NewPasswordFragment.PasswordMode.NEW_PASSWORD_SECONDARY),
                2008
            )
        } else {

            this.setViewsEnabled(true)
            phoneController.startRestore()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode $requestCode and resultCode: $resultCode")
        when (requestCode) {
            2008 -> {
                if (resultCode == Activity.RESULT_OK) {
                    addOrChangeRegisteredPhoneNumber()
                }
            }
            // Shared by the remove-number and the withdraw-consent confirmations
            3061 -> {
                if (resultCode == Activity.RESULT_OK) {
                    removeRegisteredPhoneNumber()
                }
            }
            // Requires the country code bundle under PCC and throws without it. It then opens
            // number entry with that code, the registration source and the current consents. That
            // screen is started with request code 0, which falls to the else branch here.
            4061 -> {
                if (resultCode == Activity.RESULT_OK && isReady()) {
                    val context = this.context
                    val dataAndConsents = this.dataAndConsents
                    if (data != null && context != null && dataAndConsents != null) {
                        val countryCodeData = data.getBundleExtra("PCC") ?: throw IllegalStateException()
                        val phoneNumberCountryCode = CountryCode(countryCodeData)

                        val intent = RegistrationEnterPhoneNumberFragment.createActivityIntent(
                            context,
                            phoneNumberCountryCode,
                            this.registrationSource
                        ).apply {
                            putExtra(DataAndConsents.TAG, dataAndConsents.toBundle())
                        }

                        startActivityForResult(intent, 0)
                    }
                }
            }
            4079 -> {
                if (resultCode == Activity.RESULT_OK) {
                    fetchDataAndConsents()
                }
            }
            4080 -> {
                if (resultCode == Activity.RESULT_OK) {
                    writeDataAndConsent()
                } else {
                    fetchDataAndConsents()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private val TAG = PhoneRegistrationFragment::class.java.name

        /**
         * Stores the source's enum name under sourceExtraKey, the extra that registrationSource
         * reads back.
         */
        fun createIntent(context: Context, registrationSource: RegistrationEnterPhoneNumberFragment.RegistrationSource) =
            Intent(context, PhoneRegistrationActivity::class.java).apply {
                putExtra(
                    RegistrationEnterPhoneNumberFragment.RegistrationSource.sourceExtraKey,
                    registrationSource.name
                )
            }
    }
}
