/*
 * Shows the CityBike web page in a WebView once the user has a saved password, an unblocked
 * payment card and location access. onCreateView calls checkPassword, which opens a password
 * screen, shows a confirm dialog or asks for fine-location permission. Activity results and
 * permission results then feed back into the same chain. onResume turns the stored
 * locationPermissionState into either an error card or a call to displayWebView, which starts a
 * worker task whose CityBikeUrlLoader loads the url. The WebViewClient keeps the view hidden while
 * a page loads, and uses hasError and webViewHasLoaded to decide whether to show it, pass an error
 * to the offline page or skip a reload.
 */
package no.calvadex.mobile.activity.fragment

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import no.akt.aktbillett.R
import no.calvadex.mobile.R.id as ViewIds
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.base.PasswordPrefs
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.DialogCallbacks
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.PaymentFlowController
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.environment.Environment
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.favorites.PaymentTypesLoader.INSTANCE as PaymentTypesLoader
import no.calvadex.mobile.model.Authentication
import no.calvadex.mobile.model.ContextManagerProvider
import no.calvadex.mobile.model.payment.PaymentOptions
import no.calvadex.mobile.payment.PaymentService
import no.calvadex.mobile.thread.task.workerTask
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.logDebug
import no.calvadex.mobile.util.logInfo
import no.calvadex.mobile.util.logThrowable
import no.calvadex.mobile.util.logWarning

class CityBikeFragment : FragmentControllerBase() {

    /**
     * This flag and the next are both written and read only in onRequestPermissionsResult, and
     * stay null until the first permission result arrives.
     */
    private var locationPermissionDenied: Boolean? = null
    private var locationPermissionDeniedDoNotAskAgain: Boolean? = null
    /**
     * Null until a permission path sets it, and onResume shows nothing while it is null. Each
     * permission path also copies it into the host activity's intent under PERMISSION_STATE.
     */
    private var locationPermissionState: LocationPermissionState? = null
    /**
     * Guard for displayWebView: set true when a page finishes without error and false after a
     * main-frame error, so a resume does not reload a page that is already shown.
     */
    private var webViewHasLoaded = false
    /**
     * Set by onReceivedError so the following onPageFinished hides the view instead of showing the
     * error page. It is cleared there, by CityBikeUrlLoader before each load, and before the
     * retries in onActivityResult.
     */
    var hasError = false

    private lateinit var dialogController: ExceptionDialogHelper
    private lateinit var offlinePageController: OfflinePageController
    private lateinit var offlineSnackbarController: OfflineSnackbarController
    /**
     * Public so that PaymentMethodsCallback can start the agreement payment through it.
     */
    lateinit var paymentController: PaymentFlowController
    /**
     * Assigned in onCreateView; CityBikeUrlLoader loads the built url into it.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        val fragment = this as TicketFragment
        offlinePageController = addController(OfflinePageController(fragment, R.id.layout_root))
        offlineSnackbarController = addController(OfflineSnackbarController(this))
        val companion = ExceptionDialogHelper.Companion
        val errorMessageReader = getErrorMessageReader()
        dialogController = addController(companion.makeNew(this, errorMessageReader))
        val fragmentSnackbar = getFragmentSnackbar()
        // PaymentFlowController takes the dialog and snackbar controllers, so both must be created
        // above this line.
        paymentController = addController(PaymentFlowController(fragment, dialogController, offlineSnackbarController, fragmentSnackbar))
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.citybike_fragment, container, false) as ViewGroup
        webView = view.findViewById<View>(R.id.cityBike_webView) as WebView
        // checkPassword only starts screens, dialogs or permission requests; the page itself is
        // loaded later, from onResume or activity results.
        checkPassword()
        setupWebView()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(PERMISSION_STATE, locationPermissionState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Reads the state from the host activity's intent, where the permission paths put it, not
        // from savedInstanceState. A missing extra leaves it null.
        locationPermissionState = activity?.intent?.getParcelableExtra(PERMISSION_STATE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Store the resulting permission state in the activity intent
        if (requestCode == 1) {
            // grantResults is not read; the permission is checked again directly.
            locationPermissionDenied = !hasLocationPermission()
            if (locationPermissionDenied == true) {
                val activity = this.activity ?: return
                // After a denial, a false rationale answer is treated as "do not ask again". The
                // error card then sends the user to app settings instead of asking again.
                locationPermissionDeniedDoNotAskAgain = !shouldShowRequestLocationPermissionRationale()
                if (locationPermissionDeniedDoNotAskAgain == true) {
                    locationPermissionState = LocationPermissionState.DENIED_DO_NOT_ASK_AGAIN
                    activity.intent?.putExtra(PERMISSION_STATE, locationPermissionState as Parcelable)
                    return
                }
                locationPermissionState = LocationPermissionState.DENIED
                activity.intent?.putExtra(PERMISSION_STATE, locationPermissionState as Parcelable)
                return
            }
            locationPermissionState = LocationPermissionState.GRANTED
            val activity = this.activity ?: return
            activity.intent?.putExtra(PERMISSION_STATE, locationPermissionState as Parcelable)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logInfo(TAG, "Got activityResult requestCode $requestCode/ resultCode: $resultCode")
        // 2008 is also the request code given to ViewRequestCallback in PaymentMethodsCallback. A
        // non-OK result closes the host activity.
        if (requestCode == 2008) {
            if (resultCode == Activity.RESULT_OK) {
                onSaveNewPasswordResult(resultCode, data)
                return
            }
            val hostActivity = activity ?: return
            hostActivity.finish()
            return
        } else if (requestCode == 2027) {
            if (resultCode == Activity.RESULT_OK) {
                // Example: if loaded is true, displayWebView would return at once. Clearing it
                // first lets the page load again after the payment picker (2027), and the old
                // value is then put back. onPageFinished sets it true again when the new load
                // succeeds.
                val loaded = webViewHasLoaded
                hasError = false
                webViewHasLoaded = false
                displayWebView()
                webViewHasLoaded = loaded
            }
            return
        } else if (requestCode == 3027 || requestCode == 4073) {
            if (resultCode != Activity.RESULT_OK) {
                activity?.finish()
                return
            }
            super.onActivityResult(requestCode, resultCode, data)
            return
        } else if (requestCode == 4085) {
            hasError = false
            displayWebView()
            return
        } else if (requestCode == 4087) {
            if (resultCode == Activity.RESULT_OK) {
                requestLocationPermission()
                return
            }
            activity?.finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A last-saved value of 0 is taken to mean no password is stored. The steps run in order:
     * password, then blocked card, then location permission. Each earlier step returns, and its
     * activity result resumes the chain.
     */
    private fun checkPassword() {
        if (PasswordPrefs.getLastSaved(activity)== 0L) {
            val intent = NewPasswordFragment.createActivityIntent(activity, NewPasswordFragment.PasswordMode.NEW_PASSWORD_SECONDARY)
            startActivityForResult(intent, 4087)
            return
        }
        if (PasswordPrefs.isPaymentCardBlocked(activity)) {
            val text = DialogText(PasswordPrefs.getUnblockPaymentCardText(activity))
            text.positiveText = getString(R.string.create_password)
            text.negativeText = getString(R.string.close)
            ConfirmDialog.newInstance(text).showFor(this, 3027)
            return
        }
        requestLocationPermission()
    }

    /**
     * A permission granted meanwhile, for example in system settings, wins over a stored denial.
     * State DENIED with the permission now held becomes GRANTED, and displayWebView runs.
     */
    override fun onResume() {
        super.onResume()
        if (hasLocationPermission()) {
            locationPermissionState = LocationPermissionState.GRANTED
        }
        when (locationPermissionState) {
            // DENIED and DENIED_DO_NOT_ASK_AGAIN use the same texts; showErrorCard gives them
            // different button actions.
            LocationPermissionState.DENIED -> showErrorCard(LocationError(R.string.location_denied_title, R.string.location_denied_message_citybike, R.string.location_denied_posBtn, LocationErrorType.DENIED))
            LocationPermissionState.DENIED_DO_NOT_ASK_AGAIN -> showErrorCard(LocationError(R.string.location_denied_title, R.string.location_denied_message_citybike, R.string.location_denied_posBtn, LocationErrorType.DENIED_DO_NOT_ASK_AGAIN))
            LocationPermissionState.GRANTED -> displayWebView()
            else -> {
            }
        }
    }

    /**
     * Reached for request 2008 with RESULT_OK. With a blocked card, the Authentication extra "p"
     * is required and its absence throws IllegalStateException. Otherwise the payment picker opens
     * under 2027.
     */
    private fun onSaveNewPasswordResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        } else if (PasswordPrefs.isPaymentCardBlocked(activity)) {
            resetPassword(data?.getParcelableExtra<Authentication>("p")
                    ?: throw IllegalStateException())
            return
        }
        val context = context ?: return
        val paymentOptions = PaymentOptions()
        paymentOptions.newPaymentMethodsEnabled = true
        val intent = PickNewPaymentFragment.createActivityIntent(context, 1, paymentOptions)
        startActivityForResult(intent, 2027)
    }

    /**
     * The fragment itself is passed as the ContextManagerProvider. Once the agreements load,
     * PaymentMethodsCallback starts the agreement payment with this authentication.
     */
    private fun resetPassword(authentication: Authentication) {
        val context = this as ContextManagerProvider
        val paymentOptions = PaymentOptions()
        paymentOptions.newPaymentMethodsEnabled = true
        val payload = PaymentMethodsCallback(this, authentication, offlinePageController, dialogController)
        PaymentService.loadAgreements(context, paymentOptions, payload)
    }

    /**
     * Configures the WebView once per created view. JavaScript, geolocation and DOM storage are
     * turned on for the CityBike page, and its text encoding is set to UTF-8.
     */
    private fun setupWebView() {
        // Get the web-view settings instance
        val settings = webView.settings

        // And enable java script in web view
        settings.javaScriptEnabled = true
        settings.setGeolocationEnabled(true)
        settings.setSupportZoom(false)


        settings.defaultTextEncodingName = "UTF-8"
        settings.builtInZoomControls = true
        settings.useWideViewPort = false
        settings.domStorageEnabled = true

        // Log the webview version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val currentWebViewPackage = WebView.getCurrentWebViewPackage()
            logInfo(TAG, "WebView version:${currentWebViewPackage?.versionName}")
        }

        // Enable web view debugging outside production
        if (Environment.current != Environment.PROD) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Set locale settings for locale support
        Locales.applyLocaleSettings(settings, this.resources.configuration)

        webView.setWebChromeClient(WebViewChromeClient())

        webView.setWebViewClient(object : WebViewClient() {

            // Returns true when the WebView must not load the url itself. A null uri is consumed.
            // Without a context, false lets the WebView load the url. Every later branch returns
            // true, except urls within the CityBike site, which the WebView loads itself.
            private fun handleUrl(uri: Uri?): Boolean {
                val url = uri?.toString() ?: return true
                val context = this@CityBikeFragment.context ?: return false
                // Handle payment set up url
                if (url == "kollektivkameratene://addPayment") {
                    onPaymentRedirect()
                    return true
                }
                // Handle buy tickets url
                else if (url == "kollektivkameratene://buyTicket") {
                    val intent = MainActivity.createIntent(context,true)
                    // 2028 has no branch in onActivityResult, so its result goes to the base
                    // class.
                    startActivityForResult(intent, 2028)
                    return true
                }
                // Redirects within the CityBike site are logged and loaded by the WebView
                if (url.contains(Environment.current.citybikeUrl, false)) {
                    logInfo(TAG, "WebView got redirect to: $url")
                    return false
                }
                // If external app should be opened, open that
                else if (url.startsWith("bolt://action", true)) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (ignored: java.lang.Exception) {
                        // If no app takes the bolt url, startActivity throws and a store listing
                        // opens instead. NO_HISTORY keeps that listing off the back stack.
                        val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ee.mtakso.client"))
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        startActivity(intent2)
                    }
                    return true
                }
                // Try to open in other apps
                else {
                    try {
                        val otherAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(otherAppIntent)
                        logInfo(TAG, "WebView redirected to: $url. Opened in external browser.")
                    } catch (e: java.lang.Exception) {
                        logThrowable(TAG, "WebView could not redirect to: $url. Failed to open in external browser.", e)
                    }
                    // Returns true even when no app could open the url, so the WebView never loads
                    // such urls itself.
                    return true
                }
            }

            // The request-based overload is used from API 24 and the string-based one below it.
            // Both delegate to handleUrl.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrl(request?.url)
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(Uri.parse(url))
            }

            // The view is hidden on every page start, including redirects inside the site, so only
            // onPageFinished makes it visible again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                view ?: return
                view.visibility = View.GONE
            }

            // An error sets hasError before the page finishes. Here the view then stays hidden and
            // the flag is cleared, so the next successful finish shows the page.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (hasError) {
                    view.visibility = View.GONE
                    hasError = false
                    return
                } else {
                    webViewHasLoaded = true
                    view.visibility = View.VISIBLE
                    offlinePageController.hideAllViews()
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val errorCode: Int? = error?.errorCode
                val errorDescription: String? = error?.description?.toString()
                // Sub-resource failures such as an image leave the page as it is. Only an explicit
                // false skips; a null request goes on.
                if (request?.isForMainFrame == false) {
                    logDebug(TAG, "Sub-resource error in CityBike webview. $errorCode, Description: $errorDescription")
                    return
                }
                // This error is only logged. The view stays hidden and no error is reported.
                if (errorDescription == NET_ERR_FAILED) { // net::ERR_FAILED
                    logDebug(TAG, "Ignoring error from CityBike webview. $errorCode, Description: $errorDescription")
                    return
                } else logWarning(TAG, "Failed to load WebView. ErrorCode: $errorCode, Description: $errorDescription")

                // Error code 5017 goes to the offline page with request code 4085, whose result
                // retries through onActivityResult.
                val e = CodeException(null, 5017)
                view?.visibility = View.GONE
                (offlinePageController as DialogCallbacks).onError(e, 4085, null)
                hasError = true
                webViewHasLoaded = false
            }

        }

        )

        // Set keys listener for back button
        webView.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Scroll a scrolled-down page back to the top instead of leaving
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.scrollY > 100) {
                    webView.scrollTo(0, 0)
                    return@OnKeyListener true
                }
            }
            // Example: back pressed at scrollY 250 scrolls to the top and is consumed. At scrollY
            // 80, or for any other key, false lets the activity handle it.
            return@OnKeyListener false
        })

    }

    /**
     * Hides the same four views that showErrorCard fills and shows.
     */
    private fun dismissErrorPanel() {
        requireView().findViewById<LinearLayout>(ViewIds.error_view)?.visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.title_txt)?.visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.message_txt)?.visibility = View.GONE
        requireView().findViewById<Button>(ViewIds.action_btn)?.visibility = View.GONE
    }

    /**
     * Triggered by the addPayment url. The picker's OK result under 2027 reloads the page even if
     * it had already loaded.
     */
    private fun onPaymentRedirect() {
        val context = context ?: return
        val paymentOptions = PaymentOptions()
        paymentOptions.newPaymentMethodsEnabled = true
        val intent = PickNewPaymentFragment.createActivityIntent(context, 1, paymentOptions)
        startActivityForResult(intent, 2027)
    }

    /**
     * If error_view is missing, no card is filled, but the web view is still hidden. Each call
     * replaces the button's click listener. DISABLED opens location settings under 2001, which
     * goes to the base class. DENIED asks again with code 1, leading to
     * onRequestPermissionsResult. DENIED_DO_NOT_ASK_AGAIN opens the app settings.
     */
    private fun showErrorCard(error: LocationError) {

        requireView().findViewById<LinearLayout>(ViewIds.error_view)?.let {
            requireView().findViewById<TextView>(ViewIds.title_txt)?.let {
                it.text = getString(error.titleRes)
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(ViewIds.message_txt)?.let {
                it.text = getString(error.messageRes)
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<Button>(ViewIds.action_btn)?.let {
                it.text = getString(error.buttonTextRes)
                it.visibility = View.VISIBLE
                when {
                    error.type == LocationErrorType.DISABLED -> it.setOnClickListener {
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2001)
                    }
                    error.type == LocationErrorType.DENIED -> it.setOnClickListener {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                    }
                    error.type == LocationErrorType.DENIED_DO_NOT_ASK_AGAIN -> it.setOnClickListener {
                        val activity = activity ?: return@setOnClickListener
                        Locales.openAppSettings(activity)
                    }
                }
            }
        }
        // Stops any load in progress and hides both the web view and the offline page views, so
        // only the card remains visible.
        webView.stopLoading()
        webView.visibility = View.GONE
        offlinePageController.hideAllViews()
    }

    /**
     * Checks run in order: the already-loaded guard, then whether location is enabled, then
     * location access. Each failure shows its own error and stops.
     */
    private fun displayWebView() {

        // Avoid reloading CityBike WebView
        if (webViewHasLoaded) {
            logInfo(TAG, "Request to load CityBike WebView was prevented")
            return
        }

        val context = context ?: return

        // Kept hidden until onPageFinished reveals a successful load.
        webView.visibility = View.GONE
        // Check if location is enabled
        if (!Locales.isLocationEnabled(context)) {
            showErrorCard(LocationError(R.string.location_disabled_title, R.string.location_disabled_message_cityscooter, R.string.location_disabled_posBtn, LocationErrorType.DISABLED))
            return
        } else {
            dismissErrorPanel()
        }

        // Show CityBike WebView
        if (Locales.hasLocationAccess(context)) {
            // Shows the spinner on the offline page, then runs PaymentTypesLoader with
            // CityBikeUrlLoader as its callback, whose onData builds and loads the url.
            offlinePageController.onProgress(R.string.dialog_loading_spinner)
            val payload = CityBikeUrlLoader(context, this@CityBikeFragment)
            workerTask(payload, PaymentTypesLoader)
        } else {
            webView.visibility = View.GONE
            // Without access, the offline page gets result 4085, whose activity result calls
            // displayWebView again.
            offlinePageController.onResult(4085, null)
        }
    }

    private fun hasLocationPermission(): Boolean {
        // Without an attached context, the permission is reported as not granted.
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun shouldShowRequestLocationPermissionRationale(): Boolean {
        val activity = this.activity ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * When a rationale would be shown, no dialog appears: the state becomes DENIED, and the error
     * card's button asks again. Otherwise the system dialog opens with request code 1. When the
     * permission is already held, GRANTED is stored and onResume loads the page.
     */
    private fun requestLocationPermission() {
        val activity = this.activity ?: return
        if (!hasLocationPermission()) {
            if (shouldShowRequestLocationPermissionRationale()) {
                locationPermissionState = LocationPermissionState.DENIED
                activity.intent?.putExtra(PERMISSION_STATE, locationPermissionState as Parcelable)
                return
            }
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        locationPermissionState = LocationPermissionState.GRANTED
        activity.intent?.putExtra(PERMISSION_STATE, locationPermissionState as Parcelable)
    }

    companion object {

        /**
         * Key for the permission state in both the saved-state bundle and the host activity's
         * intent extras.
         */
        const val PERMISSION_STATE = "PERMISSION_STATE"
        /**
         * Compared in onReceivedError with the error description, not the error code.
         */
        private const val NET_ERR_FAILED = "net::ERR_FAILED"

        val TAG = CityBikeFragment::class.java.name

    }
}
