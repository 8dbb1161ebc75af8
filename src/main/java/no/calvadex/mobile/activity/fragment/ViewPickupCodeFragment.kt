/*
 * Shows a single pickup-code purchase and the actions allowed for its status. The fragment reads
 * its PickupCodeWrapper from the host activity's intent and caches it. It then watches a database
 * query for that purchase id, redrawing when the stored record changes and leaving the screen when
 * it disappears. Share, cancel, delete, repeat-purchase and receipt actions open confirm dialogs,
 * input dialogs or other screens with integer request codes, and onActivityResult routes each code
 * back to the matching step. The launch intent built by createIntent can also carry a one-shot
 * share flag and a server exception that is shown once the view exists.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import no.akt.aktbillett.R
import no.calvadex.mobile.R.id as ViewIds
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.activity.ViewPickupCodeActivity
import no.calvadex.mobile.application.DataApplication
import no.calvadex.mobile.broadcastreceiver.ShareBroadcastReceiver
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.OnlineRowController
import no.calvadex.mobile.db.query.PurchaseQuery
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.ExceptionBundle
import no.calvadex.mobile.model.EmailAddress
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.pickup.PickupCodeStatus
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.room.PickupInfo
import no.calvadex.mobile.data.callback.AbstractCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest as DialogRequest
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.purchase.PickupCodes
import no.calvadex.mobile.purchase.NPDSource as PurchaseSource
import no.calvadex.mobile.purchase.PurchaseSync
import no.calvadex.mobile.purchase.PurchaseWrapperSource
import no.calvadex.mobile.purchase.ReceiptEmails
import no.calvadex.mobile.cloudbackup.EmailPreferences
import no.calvadex.mobile.base.PickupCodePrefs as PickupCodeFetchPrefs
import no.calvadex.mobile.base.RegistrationPrefs
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.dialog.EmailInputDialog
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.ShareImage.ShareImageCreator
import no.calvadex.mobile.util.SnackbarUtils
import no.calvadex.mobile.util.ActionModeHelper as TextSelectionHelper
import no.calvadex.mobile.util.ToolbarHelper
import no.calvadex.mobile.util.ViewAnimations
import no.calvadex.mobile.view.ScrollViewExt
import no.calvadex.mobile.view.module.CardContentPanel
import no.calvadex.mobile.view.module.CardNotificationPanel
import no.calvadex.mobile.view.module.ClickableRow
import no.calvadex.mobile.view.module.PurchaseDetailsView
import no.calvadex.mobile.viewmodel.PurchasesViewModel
import java.io.File

/**
 * Screen controller for one pickup code; three helper controllers are registered in onCreate and
 * shared by every request callback below.
 */
class ViewPickupCodeFragment : FragmentControllerBase() {
    /**
     * Fragment-scoped view model; addDbObserver fetches through it, and onResume checks its
     * LiveData before refreshing statuses.
     */
    private lateinit var listPurchasesModel: PurchasesViewModel

    /**
     * Each user action calls cancelRequest on this first, and showLoading callbacks enqueue a view
     * with a request code that onActivityResult also handles (2011 and 3037).
     */
    lateinit var mOfflinePanelController: OnlineRowController
    /**
     * Error dialogs raised with a request code (3030, 2011, 3037) come back through
     * onActivityResult under that code.
     */
    lateinit var mDialogController: ExceptionDialogHelper
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController

    /**
     * Cache behind pcw; it stays null until the first read or write of pcw.
     */
    private var _pcw: PickupCodeWrapper? = null

    /**
     * On first read, the wrapper is rebuilt from the bundle that createIntent stored in the
     * activity intent and then cached; it throws IllegalStateException when there is no activity,
     * intent or bundle.
     */
    var pcw: PickupCodeWrapper
        get() = _pcw ?: PickupCodeWrapper(activity?.intent?.getBundleExtra(PickupCodeWrapper.CLASS_NAME) ?: throw IllegalStateException()).also { _pcw = it }
        set(value) {
            // The cache is updated first, so reads later in this fragment see the new value
            // without reparsing.
            _pcw = value

            // Writing back to the intent keeps the bundle current, so a recreated fragment whose
            // cache is empty rebuilds the latest wrapper rather than the one it was launched with.
            activity?.intent?.putExtra(PickupCodeWrapper.CLASS_NAME, value.toBundle())
        }

    /**
     * Controllers are added before super.onCreate runs; keep new controllers in the same place so
     * they exist for the base class lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mDialogController = this.addController(ExceptionDialogHelper(this, getErrorMessageReader()))
        mOfflinePanelController = addController(OnlineRowController(this))
        mOfflineSnackbarController = this.addController(OfflineSnackbarController(this))
        super.onCreate(savedInstanceState)

        listPurchasesModel = ViewModelProviders.of(this).get(PurchasesViewModel::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_pickup_code_fragment, container, false) as ViewGroup

        // Attaches the contextual text-selection mode to the pickup code text, which
        // setupPickupCodeCardText fills later.
        TextSelectionHelper.installContextualActionMode(inflater, view.findViewById<View>(R.id.pickup_code_txt) as TextView)

        // A server exception passed through createIntent is checked here, after the layout is
        // inflated, so a dialog can be shown for it.
        activity?.intent?.extras?.let {
            handleIntentExceptions(it)
        }

        return view
    }

    /**
     * Order matters: the details view is wired, the screen is drawn from the intent's wrapper, and
     * only then is the database observer attached, which may redraw again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewAnimations.enableLayoutTransitions(requireView().findViewById<LinearLayout>(ViewIds.layout_root))
        activity?.let {
            // The details view's receipt action is routed to onReceiptClicked.
            requireView().findViewById<PurchaseDetailsView>(ViewIds.purchase_details_view).setup({
                onReceiptClicked()
            }, requireView().findViewById<LinearLayout>(ViewIds.layout_root)!!, requireView().findViewById<ScrollViewExt>(ViewIds.scroll_view_ext), it)
        }
        // The first draw uses the wrapper from the intent, so content appears before the database
        // answers.
        redraw()

        addDbObserver()
    }

    /**
     * Queries pickup-code purchases limited to this wrapper's id, with FetchPolicy.WITH_FALLBACK,
     * and observes the paged result for as long as the view lives.
     */
    private fun addDbObserver() {
        val context = context ?: return
        val query = PurchaseQuery()
        query.purchaseIds = listOf(pcw.raw.id.toLong())
        query.purchaseKind = PurchaseQuery.PurchaseKind.PICKUP_CODES
        listPurchasesModel.fetch(query, FetchPolicy.WITH_FALLBACK, object : LocalRequest<LiveData<PagedList<PurchaseWrapper>>>(context) {

            override fun onData(result: LiveData<PagedList<PurchaseWrapper>>) {
                // Observing with viewLifecycleOwner ties the observer to the view, so it stops
                // when the view is destroyed, not when the fragment is.
                result.observe(viewLifecycleOwner, Observer<PagedList<PurchaseWrapper>> { pagedList ->
                    Logger.logInfo(TAG, "Purchase observer got callback")
                    // Only the first row matters because the query is restricted to a single
                    // purchase id.
                    val purchase = pagedList.firstOrNull()
                    // An empty result or a row for another id means the purchase is gone, for
                    // example after delete, so the screen closes.
                    if (purchase == null || purchase.getInfo()?.primaryKey != pcw.raw.id) {
                        navigateUp()
                    } else if (purchase.getInfo() != pcw.raw) {
                        Logger.logInfo(TAG, "PickupCode has been updated. Redrawing.")
                        // If the row is not a PickupCodeWrapper, the old wrapper is kept but the
                        // screen is still redrawn.
                        pcw = purchase as? PickupCodeWrapper ?: pcw
                        redraw()
                    } else {
                        Logger.logInfo(TAG, "PickupCode is updated, but not changed. Nothing to do.")

                    }
                })

            }

            override fun onError(exception: AppException) {
                // Request code 3030 makes onActivityResult call navigateUp once the error dialog
                // is done.
                mDialogController.handleExceptionWithDefaults(exception, 3030)
            }
        })
    }

    /**
     * Marks the result as cancelled. When MainActivity is not active, it starts MainActivity and
     * returns without finishing this activity; otherwise it finishes the activity.
     */
    fun navigateUp() {
        activity?.setResult(Activity.RESULT_CANCELED)

        val context = context
        if (context != null && !DataApplication.get(context).activityTracker.isActive(
                        MainActivity::class.java.name)) {
            startActivity(ToolbarHelper.createIntent(context,
                    MainActivity::class.java,
                    null))
            return
        }
        activity?.finish()
    }

    /**
     * Runs on every onResume, so the card follows the current registration preference, for example
     * hiding after registration.
     */
    private fun setupRegistrationCard(view: View) {

        val context = view.context
        val showRegistration = RegistrationPrefs.shouldShowRegistration(context)
        val pnl = view.findViewById<CardNotificationPanel>(R.id.card_pnl)
        pnl.visibility = if (showRegistration) View.VISIBLE else View.GONE

        if (showRegistration) {
            pnl
                    .setCompactTextToAddPhoneNumber()
                    .setPhoneIcon()
                    .setTitleToAddPhoneNumber()
                    .setMessageToAddPhoneInfo()
                    .setButtonLabels(R.string.add, R.string.dont_show_again)
            pnl.setPositiveClickListener(View.OnClickListener {
                // Request code 2021 has no branch in onActivityResult, so its result falls through
                // to super.
                startActivityForResult(PhoneRegistrationFragment.createIntent(view.context, RegistrationEnterPhoneNumberFragment.RegistrationSource.PICKUP_CODE_VIEW), 2021)
            })
            // The negative button saves the do-not-show preference, hides the card, and then
            // switches the panel to compact mode on the next scroll.
            pnl.setNegativeClickListener(View.OnClickListener {
                this@ViewPickupCodeFragment.view?.let {
                    RegistrationPrefs.setDoNotShowAgain(it.context)
                    requireView().findViewById<CardNotificationPanel>(ViewIds.card_pnl).visibility = View.GONE
                }
                requireView().findViewById<ScrollViewExt>(ViewIds.scroll_view_ext).setOnScrollListener { _, _, _, _, _ ->
                    pnl.setDisplayMode(CardNotificationPanel.DisplayMode.COMPACT)
                }

            })
        }
    }


    override fun onResume() {
        super.onResume()

        // The registration card is rebuilt here rather than in onViewCreated, so a return from the
        // registration screen is reflected.
        view?.let { setupRegistrationCard(it) }

        // Statuses are refreshed only while the view model's LiveData has an active observer,
        // which the observer from addDbObserver provides once it is attached.
        if (listPurchasesModel.liveData?.hasActiveObservers() == true) {
            fetchPickupCodeStatuses()
        }
    }

    /**
     * Refreshes statuses from the server, throttled by the last fetch time. onData is empty, so
     * this method changes only the panel's progress and loading state.
     */
    private fun fetchPickupCodeStatuses() {
        val context = context ?: return

        // Skip the refresh if statuses were fetched within the last two minutes
        if (PickupCodeFetchPrefs.getLastFetchTime(context) + 120000L > System.currentTimeMillis()) {
            // For example, with a last fetch at 1,000,000 ms and now at 1,100,000 ms, 1,120,000 is
            // greater than now, so the method returns.
            return
        }

        // A request already queued on the panel is dropped before a new fetch starts.
        mOfflinePanelController.cancelRequest()

        PickupCodes.fetchPickupStatuses(object : AbstractCallback<Holder<Boolean>>(context) {
            override fun showLoading() {
                // The panel is queued with code 2011; onActivityResult maps 2011 back to this
                // method, so that is the retry path.
                mOfflinePanelController.enqueueRequest(requireView().findViewById<CardContentPanel>(ViewIds.pickup_code_pnl), 2011, null)
            }

            override fun onStart() {
                requireView().findViewById<CardContentPanel>(ViewIds.pickup_code_pnl).inProgress = true
            }

            override fun onStop() {
                // The view may already be destroyed when the request stops, so a missing view just
                // returns.
                val view = this@ViewPickupCodeFragment.view?.findViewById<CardContentPanel>(ViewIds.pickup_code_pnl) ?: return
                view.inProgress = false

            }

            override fun onData(holder: Holder<Boolean>) {
            }

            override fun onSystemError(systemException: AppServerException) {
                handleSystemException(systemException)
            }

            override fun onError(e: AppException) {
                mDialogController.handleExceptionWithDefaults(e, 2011)
            }
        })
    }



    /**
     * Without a view there is nothing to bind. Otherwise it fills the text, rebuilds the status
     * buttons, binds the details view, refreshes the options menu and consumes the share flag.
     */
    fun redraw() {
        if (view == null) {

            return
        }
        setupPickupCodeCardText()
        setupPickupCodeCardButtons()

        requireView().findViewById<PurchaseDetailsView>(ViewIds.purchase_details_view).bindPurchase(pcw)

        activity?.invalidateOptionsMenu()

        // The flag is removed after the share sheet opens, so later redraws, such as database
        // updates, do not open it again.
        if (activity?.intent?.extras?.getBoolean(SHARE_PICKUP_CODE) == true) {
            showSharePickupCode()
            activity?.intent?.removeExtra(SHARE_PICKUP_CODE)
        }

    }

    /**
     * UNUSED gets share and cancel; CANCELLED gets repeat purchase and delete; every other status
     * gets repeat purchase only.
     */
    private fun setupPickupCodeCardButtons() {

        when (pcw.status) {
            PickupCodeStatus.UNUSED -> requireView().findViewById<CardContentPanel>(ViewIds.pickup_code_pnl).setButtons(createShareBtn(),
                    createCancelBtn())
            PickupCodeStatus.CANCELLED -> requireView().findViewById<CardContentPanel>(ViewIds.pickup_code_pnl).setButtons(createRepeatPurchaseBtn(),
                    createDeleteBtn())
            else ->   requireView().findViewById<CardContentPanel>(ViewIds.pickup_code_pnl).setButtons(createRepeatPurchaseBtn())
        }

    }

    /**
     * Throws IllegalStateException when the fragment has no context; the same holds for the other
     * button builders.
     */
    private fun createShareBtn(): ClickableRow {
        val context = context ?: throw IllegalStateException()
        return ClickableRow(context).apply {
            setLabel(getString(R.string.share))
            setLabelColor(context.getColor(R.color.secondary_flat))
            isNegative = false
            tag = getString(R.string.share)
            setOnClickListener(this@ViewPickupCodeFragment.createShareClickListener())
        }
    }

    private fun createDeleteBtn(): ClickableRow {
        val context = context ?: throw IllegalStateException()
        return ClickableRow(context).apply {
            setLabel(getString(R.string.delete))
            setLabelColor(context.getColor(R.color.text_dialog_neg_btn))
            isNegative = false
            tag = getString(R.string.delete)
            setOnClickListener(this@ViewPickupCodeFragment.createDeleteClickListener())
        }
    }

    /**
     * Clicks while the fragment is detached are ignored; the confirm dialog answers with code
     * 3038, which leads to onDeleteConfirmed on RESULT_OK.
     */
    private fun createDeleteClickListener(): View.OnClickListener {
        return View.OnClickListener {

            if (isAdded) {
                mOfflinePanelController.cancelRequest()
                val text = DialogText()
                text.withTitle(getString(R.string.delete)).withMessage(getString(R.string.confirm_delete_ticket_singular))
                text.positiveText = getString(R.string.confirm)
                text.negativeText = getString(R.string.close)

                val dlg = ConfirmDialog.newInstance(text)
                dlg.showFor(this, 3038)
            }

        }
    }

    private fun createShareClickListener(): View.OnClickListener {
        return View.OnClickListener {
            if (isAdded) {
                mOfflinePanelController.cancelRequest()
                showSharePickupCode()
            }
        }
    }

    //Cancel ticket
    private fun createCancelBtn(): ClickableRow {
        val context = context ?: throw IllegalStateException()
        return ClickableRow(context).apply {
            setLabel(getString(R.string.cancel_ticket))
            isNegative = false
            setLabelColor(context.getColor(R.color.text_dialog_neg_btn))
            // A generated id gives this row a unique view id when added to the panel.
            id = View.generateViewId()
            // onCancelConfirmed finds this row by this tag string to show progress on it, so the
            // tag must stay equal to the cancel_ticket string.
            tag = getString(R.string.cancel_ticket)
            setOnClickListener(this@ViewPickupCodeFragment.createCancelClickListener())
        }
    }

    private fun createCancelClickListener(): View.OnClickListener {
        return View.OnClickListener {
            mOfflinePanelController.cancelRequest()

            val text = DialogText().withTitle(getString(R.string.dialog_cancelTicket_title)).withMessage(getString(R.string.dialog_cancelTicket_message))
            text.positiveText = getString(R.string.confirm)
            text.negativeText = getString(R.string.close)

            val dlg = ConfirmDialog.newInstance(text)
            // The confirm dialog answers with code 3037; onActivityResult calls onCancelConfirmed
            // only on RESULT_OK.
            dlg.showFor(this, 3037)
        }
    }


    private fun createRepeatPurchaseBtn(): ClickableRow {
        val context = context ?: throw IllegalStateException()
        val row = ClickableRow(context).apply {
            setLabel(getString(R.string.repeat_purchase))
            setLabelColor(context.getColor(R.color.secondary_flat))
            isNegative = false
            tag = getString(R.string.repeat_purchase)
            setOnClickListener {
                mOfflinePanelController.cancelRequest()
                onRepeatPurchaseClick()
            }
        }

        return row

    }

    /**
     * Builds new purchase details from the current wrapper with the details page as source, then
     * opens the confirm-purchase screen. Code 4048 is passed to the callback, and onActivityResult
     * repeats this method on RESULT_OK.
     */
    private fun onRepeatPurchaseClick() {
        val context = context ?: return
        val source = PurchaseWrapperSource(pcw, PurchaseSource.DETAILS_PAGE)
        PurchaseSync.buildPurchase(source, object : LoadingCallback<NewPurchaseDetails>(context, this@ViewPickupCodeFragment, mDialogController, mOfflineSnackbarController, 4048) {
            override fun onDataLoaded(result: NewPurchaseDetails) {

                startActivity(ConfirmPurchaseFragment.createActivityIntent(context, result))
            }
        })
    }

    /**
     * Fills status label and colour, passengers, zone and code from pcw. It returns early without
     * a context, leaving the previous text in place.
     */
    private fun setupPickupCodeCardText() {
        val context = context ?: return
        requireView().findViewById<TextView>(ViewIds.status_txt).setText(pcw.status.label)
        requireView().findViewById<TextView>(ViewIds.status_txt).setBackgroundColor(context.getColor(pcw.status.colorRes))

        // The passenger text comes from pcw.translate joined with a comma and a space.
        requireView().findViewById<TextView>(ViewIds.passengers_txt).text = pcw.translate(", ")

        // The zone result provides both the label prefix and the normalized zone text shown below.
        val zoneLabel = pcw.getZoneInfo(context, false)
        requireView().findViewById<TextView>(ViewIds.zone_label_txt).setText(zoneLabel.prefix)
        requireView().findViewById<TextView>(ViewIds.zone_txt).setText(zoneLabel.getNormalizedText())

        requireView().findViewById<TextView>(ViewIds.pickup_code_txt).text = pcw.raw.code

    }


    /**
     * With no stored email address, the email registration screen opens with code 4078, and its
     * result sends the receipt. Otherwise the input dialog opens with the stored address.
     */
    private fun onReceiptClicked() {
        val context = context ?: return
        if (EmailPreferences.readEmailAddress(context).isEmpty()) {
            startActivityForResult(EmailRegistrationFragment.createFullscreenIntent(context,
                    true),
                    4078
            )
            return
        }
        displayInputEmailDialog()
    }

    private fun displayInputEmailDialog() {

        val context = context ?: return
        val dlgText = DialogText()
        dlgText.withTitle(getString(R.string.send_receipt_singular))
                .withMessage(getString(R.string.dialog_enter_email_message_view_ticket))
        dlgText.positiveText = getString(R.string.send_cap)
        dlgText.negativeText = getString(R.string.cancel)

        // The dialog answers with code 3010 and the typed address under resultEmail.
        val dlg = EmailInputDialog.newInstance(dlgText, EmailPreferences.readEmailAddress(context), false)
        dlg.showFor(this, 3010)
    }


    /**
     * Dispatches every request code used by this fragment; unknown codes go to super. Most
     * branches act only on RESULT_OK and return quietly when data or its bundle is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Logger.logInfo(TAG, "Got activityResult requestCode $requestCode/ resultCode: $resultCode")

        // 3038 comes from the delete confirm dialog.
        if (requestCode == 3038) {

            if (resultCode == Activity.RESULT_OK) {
                onDeleteConfirmed()
            }
        } else if (requestCode == 3030) {
            // 3030 comes from the database-load error dialog and always closes the screen,
            // whatever the result code.
            navigateUp()

        } else if (requestCode == 2011) {
            // 2011 comes from the status-fetch retry and refetches whatever the result code, still
            // subject to the two-minute throttle.
            fetchPickupCodeStatuses()

        } else if (requestCode == 3037) {
            if (resultCode == Activity.RESULT_OK) {
                onCancelConfirmed()
            }
        } else if (requestCode == 4048) {
            if (resultCode == Activity.RESULT_OK) {
                onRepeatPurchaseClick()
            }
        } else if (requestCode == 4007) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val bundle = data.getBundleExtra("returnPackage") ?: return
                sendReceipt(EmailAddress(bundle))
            }
        } else if (requestCode == 4078) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val bundle = data.getBundleExtra(EmailAddress.EXTRA_NAME) ?: return
                sendReceipt(EmailAddress(bundle))
            }
        } else if (requestCode == 3010) {

            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val inputEmail = data.getStringExtra("resultEmail") ?: return
                val emailAddress = EmailAddress(inputEmail)
                sendReceipt(emailAddress)
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                val bundle = data!!.getBundleExtra(EmailAddress.EXTRA_NAME)
                sendReceipt(EmailAddress(bundle))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Deletes only this purchase and closes the screen when the delete succeeds.
     */
    private fun onDeleteConfirmed() {
        val context = context ?: return
        PurchaseSync.deletePurchases(listOf(pcw), object : DialogRequest<Unit>(context, this@ViewPickupCodeFragment, mDialogController, mOfflineSnackbarController) {
            override fun onData(result: Unit) {
                navigateUp()
            }
        })
    }

    /**
     * Emails a receipt for this one purchase. The snackbar is shown only if the fragment still has
     * an activity, since the reply can arrive after it is detached.
     */
    private fun sendReceipt(emailAddress: EmailAddress) {
        val context = context ?: return
        ReceiptEmails.sendReceiptEmail(emailAddress, listOf(pcw), object : LoadingCallback<Unit>(context, this@ViewPickupCodeFragment, mDialogController, mOfflineSnackbarController, 4007, emailAddress.toBundle()) {
            override fun onDataLoaded(result: Unit) {
                if (this@ViewPickupCodeFragment.activity != null) {
                    SnackbarUtils.showSnackbar(R.string.receipt_sent_singular, this@ViewPickupCodeFragment)
                    Logger.logInfo(TAG, "Receipt sent on email")
                }
            }

            override fun onSystemError(systemException: AppServerException) {
                handleSystemException(systemException)

            }
        })
    }


    /**
     * Builds the share text, plus an image on Android 10 (Q) and later, and opens the system
     * chooser. The ShareBroadcastReceiver intent is passed as the callback sender.
     */
    private fun showSharePickupCode() {

        val context = context ?: return

        var shareImageFile: File? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareImageFile = ShareImageCreator.createShareImageFile(context, "logo", R.color.ic_launcher_background)
        }
        var uri: Uri? = null

        // The FileProvider authority is the package name plus .fileprovider and must match the
        // provider declared for the app; any failure here only drops the image, and the text is
        // still shared.
        shareImageFile?.let {
            try {
                uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", it)
            } catch (e: Exception) {
                Logger.logThrowable(TAG, "Error getting uri for file.", e)

                uri = null
            }

        }

        // The message combines the title, the owner and app names, the pickup code and the pickup
        // URL, in the order the resend_message format expects.
        val shareContent = getString(R.string.resend_message,
                pcw.title,
                getString(R.string.app_owner),
                getString(R.string.app_name),
                pcw.raw.code,
                pcw.raw.pickupUrl

        )

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val broadcast = PendingIntent.getBroadcast(context, 0, Intent(context, ShareBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareContent)

            type = "text/plain"

            putExtra(Intent.EXTRA_TITLE, pcw.title)
            // Setting ClipData with FLAG_GRANT_READ_URI_PERMISSION lets the chooser and the target
            // app read the image URI; without a URI the intent stays text-only.
            uri?.run {
                clipData = ClipData.newUri(context.contentResolver, context.getString(R.string.app_name), this)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }
        }

        // With the three-argument createChooser, the IntentSender receives a broadcast with the
        // component the user picked.
        startActivity(Intent.createChooser(intent, null, broadcast.intentSender))
    }


    /**
     * Cancels the pickup code on the server, showing progress on the cancel row. It returns early
     * if that row, found by its tag, is not on screen, for example after the status changed.
     */
    private fun onCancelConfirmed() {
        val context = context ?: return
        val row = view?.findViewWithTag<ClickableRow>(getString(R.string.cancel_ticket)) ?: return
        PickupCodes.cancelPickupCode(pcw, object : AbstractCallback<Holder<Unit>>(context) {
            override fun onData(holder: Holder<Unit>) {
            }

            override fun onStart() {
                row.inProgress = true
            }

            override fun onStop() {
                row.inProgress = false
            }

            override fun onError(e: AppException) {
                // These server codes are not reported to the user
                if (e is AppServerException) {
                    val code = e.code
                    if (code == 978 || code == 986 || code == 1978 || code == 982 || code == 983) {
                        return
                    }
                }
                // Every other error opens a dialog with code 3037, which returns here through
                // onActivityResult on RESULT_OK.
                mDialogController.handleExceptionWithDefaults(e, 3037)
            }

            override fun showLoading() {
                // The cancel row is queued with code 3037, the same code the confirm dialog uses.
                mOfflinePanelController.enqueueRequest(row, 3037, null)
            }

            override fun onSystemError(systemException: AppServerException) {
                handleSystemException(systemException)
            }
        })
    }

    /**
     * Only the three listed server codes get a dialog; any other system exception is ignored here.
     */
    fun handleSystemException(exception: AppServerException) {
        when (exception.code) {
            50 -> mDialogController.showSystemError(exception, false)
            904 -> mDialogController.showUpgradeRequired(false)
            1009 -> mDialogController.showSystemErrorToFront(exception, true)
        }
    }

    /**
     * Only an AppServerException with code 932 is acted on. The extra is removed first, so a
     * recreated view does not show the dialog again; any other exception stays in the extras
     * untouched.
     */
    private fun handleIntentExceptions(extras: Bundle) {
        if (extras.containsKey(SERVICE_EXCEPTION)) {
            val exceptionBundle = extras.getBundle(SERVICE_EXCEPTION) ?: return
            val exceptionBundle1 = ExceptionBundle(exceptionBundle)

            when (val e = exceptionBundle1.exception) {
                is AppServerException -> {

                    when (e.code) {
                        932 -> {
                            activity?.intent?.removeExtra(SERVICE_EXCEPTION)
                            mDialogController.handleExceptionWithDefaults(e)
                        }
                    }

                }
            }
        }
    }


    /**
     * The intent keys here are shared with createIntent, redraw and handleIntentExceptions.
     */
    companion object {
        private const val SERVICE_EXCEPTION = "serviceException"
        const val SHARE_PICKUP_CODE = "spc"
        @JvmField
        val TAG: String = ViewPickupCodeFragment::class.java.name

        /**
         * Starts ViewPickupCodeActivity with the wrapper bundle that the pcw getter reads.
         * sharePickupCode opens the share sheet on the first redraw, and the optional extras
         * bundle is the service exception checked in onCreateView.
         */
        fun createIntent(context: Context, pcw: PickupCodeWrapper, extras: Bundle?, sharePickupCode: Boolean): Intent {
            val intent = Intent(context, ViewPickupCodeActivity::class.java)
            intent.putExtra(PickupCodeWrapper.CLASS_NAME, pcw.toBundle())
            intent.putExtra(SHARE_PICKUP_CODE, sharePickupCode)
            extras?.let { intent.putExtra(SERVICE_EXCEPTION, it) }

            return intent
        }
    }
}

/** The stored pickup code or ticket behind a listed purchase. */
private fun PurchaseWrapper.getInfo(): PickupInfo = info
