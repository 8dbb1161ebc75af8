/*
 * Collects what an invoice payment registration needs: an email address, a four-character postal
 * code, a consent toggle and a registered phone number, next to a WebView that loads the payment
 * page. The launching intent, built by createIntent, carries a NewPaymentData parcel whose url and
 * token form the page address and whose merchantId fills the consent text. Each resume refetches
 * the profile to show the phone number and to enable Next only when one exists. Next validates the
 * fields and asks the page to save. save then returns the nonce, email, postal code and the
 * caller's returnPackage to the activity result and finishes.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.InvoicePaymentRegistrationActivity
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.cloudbackup.EmailPreferences
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.environment.Environment
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.favorites.RegistrationRequests
import no.calvadex.mobile.model.Consent
import no.calvadex.mobile.model.ConsentData as DataAndConsents
import no.calvadex.mobile.model.ConsentType
import no.calvadex.mobile.model.PaymentState
import no.calvadex.mobile.model.payment2.PaymentBundle
import no.calvadex.mobile.model.watcher.SimpleTextWatcher
import no.calvadex.mobile.request.callback.ViewRequestCallback
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.hideKeyboard
import no.calvadex.mobile.util.isDarkMode
import no.calvadex.mobile.view.ClearableEditText
import no.calvadex.mobile.view.module.CardContentPanel
import no.calvadex.mobile.view.module.ClickableRow
import no.calvadex.mobile.view.module.DataConsentsView
import org.apache.commons.validator.routines.EmailValidator

class InvoicePaymentRegistrationFragment : FragmentControllerBase() {

  private lateinit var dialogController: ExceptionDialogHelper
  private lateinit var offlinePageController: OfflinePageController

  /**
   * Payment page details passed through the launching intent; all three fields are non-null, and
   * missing values become empty strings.
   */
  class NewPaymentData : Parcelable {
    val token: String
    val url: String
    val merchantId: String

    constructor(token: String, url: String, merchantId: String) {
      this.token = token
      this.url = url
      this.merchantId = merchantId
    }

    /**
     * The merchant id is read from the bundle under key "6", defaulting to an empty string when
     * absent.
     */
    constructor(addOrderResponse: PaymentBundle)
        : this(addOrderResponse.token,
        addOrderResponse.paymentUrl,
        addOrderResponse.bundle.getString("6", "")) {
    }


    /**
     * Null token or merchant id from the response become empty strings, so parcelling never writes
     * null for them.
     */
    constructor(newPaymentUrlResponse: PaymentState)
        : this(newPaymentUrlResponse.token ?: "",
        newPaymentUrlResponse.paymentUrl,
        newPaymentUrlResponse.merchantId ?: "")

    override fun describeContents() = 0
    /**
     * The write order token, url, merchantId must match the read order in createFromParcel, or the
     * fields arrive swapped.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeString(token)
      out.writeString(url)
      out.writeString(merchantId)
    }

    companion object {
      private val TAG = NewPaymentData::class.java.name
      @JvmField val CREATOR: Parcelable.Creator<NewPaymentData> = object : Parcelable.Creator<NewPaymentData> {
        override fun newArray(size: Int) = arrayOfNulls<NewPaymentData>(size)
        override fun createFromParcel(parcel: Parcel): NewPaymentData =
            NewPaymentData(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")
      }

      /**
       * Exposes the fully qualified class name as the intent extra key, shared by createIntent and
       * the fragment's lazy lookup.
       */
      val tag get() = TAG
    }
  }

  /**
   * Read once on first access and cached; null when the fragment has no activity or the intent
   * lacks the extra, which leaves the consent text without a merchant id and the WebView unloaded.
   */
  private val newPaymentData by lazy {
    activity?.intent?.getParcelableExtra<NewPaymentData>(NewPaymentData.tag)
  }

  /**
   * With no context, the controllers are not registered and only the base onCreate runs.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    context ?: return super.onCreate(savedInstanceState)

    dialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
    offlinePageController = addController(OfflinePageController(this,
        R.id.layout_root))
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.invoice_payment_registration_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val context = context ?: return
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<TextView>(ViewIds.info_txt).movementMethod = LinkMovementMethod.getInstance()

    // Prefills the email from stored preferences; the watchers below clear a field's error as soon
    // as the user starts editing it.
    view.findViewById<ClearableEditText>(ViewIds.email_edit)
        .setText(EmailPreferences.getEmailAddress(context).toString())
    view.findViewById<ClearableEditText>(ViewIds.email_edit)
        .addTextChangedListener(object : SimpleTextWatcher() {
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            view.findViewById<TextInputLayout>(ViewIds.email_layout).error = null
          }
        })
    view.findViewById<ClearableEditText>(ViewIds.postal_code_edit)
        .addTextChangedListener(object : SimpleTextWatcher() {
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            view.findViewById<TextInputLayout>(ViewIds.postal_code_layout).error = null
          }
        })

    // Sets up a single PHONE consent. Tapping a row flips its switch, while the toggle callback
    // does nothing; Next reads the result through isConsentGiven.
    view.findViewById<DataConsentsView>(ViewIds.data_consents).run {
      setup(dataConsents = listOf(Consent(0,
          getString(R.string.reg_invoice_consent_name),
          getString(R.string.reg_invoice_consent_desc, newPaymentData?.merchantId),
          true,
          false,
          ConsentType.PHONE)),
          includedConsentTypes = listOf(ConsentType.PHONE),
          onClick = { row, _ -> row.isSwitchChecked = !row.isSwitchChecked },
          onToggle = { _, _ -> })
    }
    view.findViewById<Button>(ViewIds.next_btn).setOnClickListener(onNextClick)

    setupWebView(context)
  }

  /**
   * Settings are applied before any early return, so the WebView is configured and has the
   * JavaScript interface named "Android" even when there is no payment data to load.
   */
  private fun setupWebView(context: Context) {
    with(view!!.findViewById<WebView>(ViewIds.arvato_webview).settings) {
      this?.javaScriptEnabled = true
      this?.setSupportZoom(false)
      this?.defaultTextEncodingName = "UTF-8"
      this?.builtInZoomControls = true
      this?.useWideViewPort = false
      this?.domStorageEnabled = true
      // Remote WebView debugging is turned on in every environment except PROD.
      if (Environment.current() != Environment.PROD) WebView.setWebContentsDebuggingEnabled(true)
    }
    view!!.findViewById<WebView>(ViewIds.arvato_webview)
        .addJavascriptInterface(AfterPayWebInterface(this), "Android")

    val newPaymentData = newPaymentData ?: return
    val url = newPaymentData.url
    val token = newPaymentData.token

    val language = Locale.getDefault().language
    val darkMode = context.isDarkMode()

    view!!.findViewById<WebView>(ViewIds.arvato_webview).isVerticalScrollBarEnabled = false
    view!!.findViewById<WebView>(ViewIds.arvato_webview).isHorizontalScrollBarEnabled = false
    // Example: url "U", token "abc", language "nb" and light mode give
    // "U?token=abc&language=nb&platform=android&darkMode=false".
    view!!.findViewById<WebView>(ViewIds.arvato_webview)
        .loadUrl("$url?token=$token&language=$language&platform=android&darkMode=$darkMode")
  }

  /**
   * Runs on every resume, so returning from phone registration shows the current number.
   */
  override fun onResume() {
    super.onResume()
    updateRegPhone()
  }

  /**
   * Hides the form before the profile request and passes it to the request callback. On success
   * the result is cast to the consent data type and handed to the callback. On error the form is
   * hidden again after the base error handling.
   */
  private fun fetchDataAndConsents(callback: (DataAndConsents) -> Unit) {
    view!!.findViewById<LinearLayout>(ViewIds.content_grp).visibility = View.GONE
    RegistrationRequests.updateProfile(this,
        false,
        object : ViewRequestCallback(offlinePageController, dialogController,
            R.string.dialog_loading_spinner, 4079, view!!.findViewById<LinearLayout>(ViewIds.content_grp)) {
          override fun <T> onSuccess(t: T) {
            val dataAndConsents = t as DataAndConsents
            callback(dataAndConsents)
          }

          override fun onError(exception: AppException) {
            super.onError(exception)
            view!!.findViewById<LinearLayout>(ViewIds.content_grp).visibility = View.GONE
          }
        })
  }


  /**
   * Differs from createChangeNumber only in label and colour; both open phone registration with
   * source REG_INVOICE_PAYMENT and request code 2021.
   */
  private fun createAddNumber(context: Context) =
      ClickableRow(context).apply {
        setLabelResource(R.string.add)
        setLabelColor(context.getColor(R.color.secondary_flat))
        isActionButton = true
        setOnClickListener {
          startActivityForResult(PhoneRegistrationFragment.createIntent(context,
              RegistrationEnterPhoneNumberFragment.RegistrationSource.REG_INVOICE_PAYMENT),
              2021)
        }
      }

  private fun createChangeNumber(context: Context) =
      ClickableRow(context).apply {
        setLabelResource(R.string.change)
        setLabelColor(context.getColor(R.color.text_dialog_neg_btn))
        isActionButton = true
        setOnClickListener {
          startActivityForResult(PhoneRegistrationFragment.createIntent(context,
              RegistrationEnterPhoneNumberFragment.RegistrationSource.REG_INVOICE_PAYMENT),
              2021)
        }
      }

  /**
   * With no phone number, the text shows the registration prompt, the card gets an Add row and
   * Next is disabled. With a number, it is shown in international format with a Change row and
   * Next is enabled.
   */
  private fun updateRegPhone() {
    fetchDataAndConsents {
      // The callback can arrive after the fragment has detached, in which case nothing is updated.
      val context = context ?: return@fetchDataAndConsents
      view!!.findViewById<CardContentPanel>(ViewIds.phone_registration_card)
          .findViewById<TextView>(ViewIds.registered_phone_number_txt).text =
          it.phoneNumber?.formatInternational() ?: getString(R.string.phone_num_reg)
      view!!.findViewById<CardContentPanel>(ViewIds.phone_registration_card)
          .setButtons(if (it.phoneNumber == null) createAddNumber(context) else createChangeNumber(context))

      view!!.findViewById<Button>(ViewIds.next_btn).isEnabled = it.phoneNumber != null
    }
  }

  /**
   * Only request code 4079 with RESULT_OK refreshes the phone number; every other code goes to the
   * base class.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    Logger.logInfo(TAG, "Got activityResult requestCode $requestCode and resultCode: $resultCode")
    when (requestCode) {
      // Same request code as the one handed to the data and consents request callback
      4079 -> {
        if (resultCode == Activity.RESULT_OK) updateRegPhone()
      }
      else -> {
        super.onActivityResult(requestCode, resultCode, data)
      }
    }
  }

  /**
   * All three checks run before any decision, so every invalid field shows its error at once
   * instead of only the first.
   */
  private val onNextClick = View.OnClickListener {
    hideKeyboard(it)

    val validEmail = EmailValidator.getInstance().isValid(
        view!!.findViewById<ClearableEditText>(ViewIds.email_edit)
            .text
            .toString())

    view!!.findViewById<TextInputLayout>(ViewIds.email_layout).error = if (!validEmail) getString(R.string.invalid_email_address) else null


    // Only the length is checked: "0150" passes, "150" and "01500" fail, and null text counts as
    // invalid.
    val validPostCode = (view!!.findViewById<ClearableEditText>(ViewIds.postal_code_edit)
        .text?.let { it.length == 4 } ?: false)

    view!!.findViewById<TextInputLayout>(ViewIds.postal_code_layout).error =
        if (!validPostCode) getString(R.string.invalid_postal_code) else null

    val dataConsents = view!!.findViewById<DataConsentsView>(ViewIds.data_consents)
    val validConsent = dataConsents.isConsentGiven()

    if (validEmail && validPostCode && validConsent) {
      // The page's save is triggered only when email, postal code and consent are all valid; the
      // script's return value is ignored.
      view!!.findViewById<WebView>(ViewIds.arvato_webview).evaluateJavascript("afterPay.save();") {}
    }
  }

  /**
   * Builds the result from the current field contents. It copies returnPackage from the launching
   * intent so the caller gets back the bundle it passed to createIntent, then sets RESULT_OK and
   * finishes the activity.
   */
  fun save(nonce: String) {
    val intent = Intent().apply {
      putExtra("returnPackage", activity?.intent?.getBundleExtra("returnPackage"))
      putExtra(INVOICE_NONCE, nonce)
      putExtra(INVOICE_EMAIL, view!!.findViewById<ClearableEditText>(ViewIds.email_edit).text.toString())
      putExtra(INVOICE_POSTAL_CODE, view!!.findViewById<ClearableEditText>(ViewIds.postal_code_edit).text.toString())
    }
    activity?.setResult(Activity.RESULT_OK, intent)
    activity?.finish()
  }

  /**
   * The INVOICE_* constants are the extra keys a caller reads from the result intent that save
   * produces.
   */
  companion object {
    private val TAG = InvoicePaymentRegistrationFragment::class.java.name
    const val INVOICE_EMAIL = "ie"
    const val INVOICE_NONCE = "in"
    const val INVOICE_POSTAL_CODE = "ipc"

    fun createIntent(context: Context, newPaymentData: NewPaymentData, returnPackage: Bundle?) =
        Intent(context, InvoicePaymentRegistrationActivity::class.java).apply {
          putExtra(NewPaymentData.tag, newPaymentData)
          putExtra("returnPackage", returnPackage)
        }
  }
}
