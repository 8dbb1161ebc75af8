/*
 * Shows a status panel inside the fragment's container, in one of four states: a spinner with a
 * message, a network-required notice with a settings button, an error title and message with a
 * retry or upgrade button, or a determinate progress bar. The panel is inflated on first use and
 * reused after that. Each state method first calls hideAllViews, which also inflates the panel if
 * needed, and then reveals only its own views, so two states never show at once. A connectivity
 * receiver is registered in onResume and unregistered in onStop, and it replays the stored request
 * through the fragment's onActivityResult when the network returns. onCreate must run before
 * onResume or onStop, because it is what assigns the lateinit receiver.
 */
package no.calvadex.mobile.controller.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.fragment.TicketFragment
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.model.IntPair
import no.calvadex.mobile.receiver.ConnectivityChangeReceiver
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.i.datetime.FragmentUtilsKt

/**
 * A controller used to display an offline page
 */
class OfflinePageController
/**
 * Constructor
 *
 * @param fragment the fragment that will contain the offline view
 */
(private val fragment: TicketFragment, private val containerId: Int) : BaseFragmentController(fragment), DialogCallbacks {
    /**
     * The receiver used to detect network state changes
     */
    private lateinit var networkIntentReceiver: ConnectivityChangeReceiver
    // Set only by onResult, and cleared by onProgress, onDismiss, onError and updateProgress. The
    // connectivity receiver fires it, so only the network-required state replays a request when
    // the network returns.
    private var retryCallback: RetryCallback? = null
    // Cached panel root: null until getOrInflateView first succeeds, and returned unchanged after
    // that.
    private var offlineView: ViewGroup? = null

    // Returns null when the fragment has no activity, has no view, or containerId does not resolve
    // to a ViewGroup; callers then skip their UI changes without an error.
    private fun getOrInflateView(): ViewGroup? {
        // Lazy load as late as possible
        if (offlineView != null) return offlineView

        // Fragment is not attached to an activity
        val fragmentActivity = fragment.activity ?: return null

        val parent = fragment.view?.findViewById<View>(containerId) as? ViewGroup ?: return null

        val layoutInflater = fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with attachToRoot false returns the panel root rather than the parent, and
        // addView on the next line then attaches it.
        offlineView = layoutInflater.inflate(R.layout.offline_page_controller, parent, false) as ViewGroup
        parent.addView(offlineView)
        return offlineView
    }

    // Creating the receiver here is what lets onResume and onStop use the lateinit field without
    // an uninitialized-property exception.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkIntentReceiver = object : ConnectivityChangeReceiver() {
            override fun onConnectivityChanged(isConnected: Boolean) {
                // Disconnect events are ignored, and onRetry does not clear retryCallback, so each
                // reconnect event replays the request again until another state method clears it.
                if (isConnected) {
                    retryCallback?.onRetry()
                }
            }
        }
    }

    /** The ticket view's names for [onProgress] and [onDismiss]. */
    fun showSpinner(messageResId: Int) = onProgress(messageResId)

    fun hide() = onDismiss()

    // Clearing the callback stops a reconnect during loading from replaying an old request.
    override fun onProgress(messageResId: Int) {
        hideAllViews()
        retryCallback = null
        val offlineView = getOrInflateView() ?: return
        offlineView.findViewById<TextView>(ViewIds.spinner_txt).visibility = View.VISIBLE
        offlineView.findViewById<TextView>(ViewIds.spinner_txt).setText(messageResId)
        offlineView.findViewById<ProgressBar>(ViewIds.spinner).visibility = View.VISIBLE
    }

    override fun onDismiss() {
        hideAllViews()
        retryCallback = null
    }

    override fun onResult(requestCode: Int, returnPackage: Bundle?) {
        // When the fragment is not ready, the previous state and retry callback are left as they
        // were.
        if (!FragmentUtilsKt.isReady(fragment)) {
            return
        }
        hideAllViews()
        // The callback captures requestCode and returnPackage and replays them the same way
        // retryRequest does: an Intent with a "returnPackage" extra, sent with RESULT_OK.
        retryCallback = object : RetryCallback {
            override fun onRetry() {
                val intent = Intent().putExtra("returnPackage", returnPackage)
                this@OfflinePageController.fragment.onActivityResult(requestCode, Activity.RESULT_OK, intent)
            }
        }
        // The callback is armed before inflation, so the replay on reconnect still works even when
        // no panel can be shown.
        val offlineView = getOrInflateView() ?: return
        offlineView.findViewById<TextView>(ViewIds.network_required_txt).visibility = View.VISIBLE
        offlineView.findViewById<TextView>(ViewIds.spinner_txt).visibility = View.VISIBLE
        offlineView.findViewById<TextView>(ViewIds.spinner_txt).setText(R.string.dialog_offline_body_spinner)
        val settingsBtn = offlineView.findViewById<Button>(ViewIds.settings_btn)
        settingsBtn.setOnClickListener { openSettings(it) }
        settingsBtn.visibility = View.VISIBLE
    }

    /**
     * Opens the settings
     *
     * @param anchor the anchor view
     */
    private fun openSettings(anchor: View) {
        Locales.openAppSettings(fragment.activity)
    }

    // The error state never arms the reconnect replay; the request can only be retried from the
    // button.
    override fun onError(exception: AppException, requestCode: Int, returnPackage: Bundle?) {
        if (!FragmentUtilsKt.isReady(fragment)) {
            return
        }
        hideAllViews()
        retryCallback = null

        // Without an errorMessageReader, the panel stays fully hidden.
        val presenter = fragment.errorMessageReader ?: return
        // Details are filled in from this callback, so the panel stays blank until loadMessage
        // delivers the dialog text.
        presenter.loadMessage(exception, true) { dialogText -> showErrorDetails(exception, requestCode, returnPackage, dialogText) }
    }

    private fun showErrorDetails(exception: AppException, requestCode: Int, returnPackage: Bundle?, dialogText: DialogText) {
        // Code 904 replaces the retry action with the upgrade action
        if (exception is CodeException && exception.code == 904) {
            getOrInflateView()?.let { view ->
                view.findViewById<Button>(ViewIds.retry_btn)?.let { retryBtn ->
                        retryBtn.visibility = View.VISIBLE
                        retryBtn.setText(R.string.upgrade_positive)
                        // The button is labelled with the upgrade text but opens the internet
                        // settings.
                        retryBtn.setOnClickListener { openNetworkSettings(it) }
                }
            }
        } else if (exception.isRetryable && requestCode != 0) {
            getOrInflateView()?.let { view ->
                view.findViewById<Button>(ViewIds.retry_btn)?.let { retryBtn ->
                    retryBtn.visibility = View.VISIBLE
                    retryBtn.setOnClickListener { v -> retryRequest(requestCode, returnPackage, v) }
                }
            }
        }

        // Title and message are shown on every branch, including the upgrade and no-button cases.
        getOrInflateView()?.let { view ->
            view.findViewById<TextView>(ViewIds.title_txt)?.let { titleTxt ->
                    titleTxt.visibility = View.VISIBLE
                    titleTxt.text = dialogText.title
             }
        }

        val view = getOrInflateView() ?: return
        val messageTxt = view.findViewById<TextView>(ViewIds.message_txt) ?: return
        messageTxt.visibility = View.VISIBLE
        messageTxt.movementMethod = LinkMovementMethod.getInstance()
        // Newlines become break tags, so "a\nb" is passed on as "a<br />b".
        ViewUtils.setTextOrHide(messageTxt, dialogText.message.toString().replace("\n", "<br />"))
    }

    /**
     * Handles a click on the upgrade button.
     *
     * @param anchor the anchor view
     */
    private fun openNetworkSettings(anchor: View) {
        Locales.openInternetSettings(fragment.activity)
    }

    /**
     * Retries the request
     *
     * @param requestCode the request code for the failed request
     * @param returnPackage the return package
     * @param anchor the anchor view
     */
    private fun retryRequest(requestCode: Int, returnPackage: Bundle?, anchor: View) {
        val intent = Intent().putExtra("returnPackage", returnPackage)
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, intent)
    }

    /**
     * Hides all views shown by this controller
     */
    fun hideAllViews() {
        // Because this inflates the panel when it is missing, calling hideAllViews at the start of
        // each state method also creates the view.
        val offlineView = getOrInflateView() ?: return
        offlineView.findViewById<TextView>(ViewIds.title_txt).visibility = View.GONE
        offlineView.findViewById<TextView>(ViewIds.message_txt).visibility = View.GONE
        offlineView.findViewById<Button>(ViewIds.retry_btn).visibility = View.GONE
        offlineView.findViewById<TextView>(ViewIds.network_required_txt).visibility = View.GONE
        offlineView.findViewById<TextView>(ViewIds.spinner_txt).visibility = View.GONE
        offlineView.findViewById<Button>(ViewIds.settings_btn).visibility = View.GONE
        offlineView.findViewById<ProgressBar>(ViewIds.spinner).visibility = View.GONE
        offlineView.findViewById<ProgressBar>(ViewIds.progress_bar).visibility = View.GONE
        offlineView.findViewById<TextView>(ViewIds.progress_bar_text).visibility = View.GONE
    }

    /**
     * The retry callback
     */
     private interface RetryCallback {
        /**
         * Called to execute a retry.
         */
        fun onRetry()
    }

    override fun onStop() {
        unregisterReceiver(networkIntentReceiver)
        super.onStop()
    }

    override fun onResume() {
        registerReceiver(networkIntentReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        super.onResume()
    }

    fun updateProgress(progress: IntPair) {
        /** This will create the view if the get view is called now */
        val offlineView = getOrInflateView() ?: return
        // Only the first update after another state switches to progress mode by hiding the other
        // views and clearing the retry callback; later calls just update the numbers.
        if (offlineView.findViewById<ProgressBar>(ViewIds.progress_bar)?.visibility != View.VISIBLE) {
            hideAllViews()
            retryCallback = null
            offlineView.findViewById<ProgressBar>(ViewIds.progress_bar)?.visibility = View.VISIBLE
            // The label is made visible here, but no text is set for it.
            offlineView.findViewById<TextView>(ViewIds.progress_bar_text)?.visibility = View.VISIBLE
        }
        val progressBar = offlineView.findViewById<ProgressBar>(ViewIds.progress_bar) ?: return
        // first is the current value and second is the maximum, so (3, 10) shows 3 of 10. Max is
        // set first because ProgressBar clamps progress to the current max: with an old max of
        // 100, setting (150, 200) in the other order would leave progress at 100.
        progressBar.max = progress.second
        progressBar.progress = progress.first
    }

}
