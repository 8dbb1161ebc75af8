/*
 * Shows a single ticket and lets the user act on it. The ticket comes from the activity intent and
 * is cached, then turned into a secure ticket, either the cached one or one loaded from the
 * database by id. redraw then fills the card panel, purchase details, inspection button and
 * registration card, and sets a timer for the next status boundary. Ticket changes (start now, new
 * start date, new end, zone change, daily update) go to a bound foreground service. Its reply
 * arrives through TicketHandler, which releases the binding and triggers a redraw. Other actions
 * run purchase or request sources with callbacks, and dialogs and child screens report back
 * through request codes in onActivityResult, while the ticket content stays hidden as long as a
 * service binding is held.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.ViewTicketActivity
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper as DialogController
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.base.MaintenancePrefs
import no.calvadex.mobile.base.RegistrationPrefs
import no.calvadex.mobile.cloudbackup.EmailPreferences.readEmailAddress
import no.calvadex.mobile.db.query.TicketQuery
import no.calvadex.mobile.dialog.alert.ClockSettingsDialog
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText as DialogBuilder
import no.calvadex.mobile.dialog.EmailInputDialog
import no.calvadex.mobile.dialog.InspectionDialog
import no.calvadex.mobile.dialog.alert.MaintenanceDialog
import no.calvadex.mobile.dialog.MessageDialog
import no.calvadex.mobile.bottomsheet.ChangeZonesBottomSheetFragment as ChangeZonesBottomSheet
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.AppException as RuterException
import no.calvadex.mobile.error.ExceptionBundle as SerializableException
import no.calvadex.mobile.model.EmailAddress
import no.calvadex.mobile.model.DateTimeDialogData as PickDateConfig
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase as ValidDateTimes
import no.calvadex.mobile.model.cache.data.products.ProductCalendar
import no.calvadex.mobile.model.room.TicketView as SecureTicketWrapper
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.ticket2.TicketModel.TicketHelper
import no.calvadex.mobile.model.ticket2.ValidStatus as TicketStatus
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus as TicketValidity
import no.calvadex.mobile.util.Locales as NetworkState
import no.calvadex.mobile.purchase.NPDSource as PurchaseSource
import no.calvadex.mobile.purchase.ReceiptEmails as ReceiptRequests
import no.calvadex.mobile.purchase.PurchaseWrapperSource as RepeatPurchase
import no.calvadex.mobile.purchase.ExtendTicketSource as TicketActions
import no.calvadex.mobile.purchase.ProductActionSource as TicketLookup
import no.calvadex.mobile.purchase.PurchaseSync as TicketOperations
import no.calvadex.mobile.purchase.TicketService as TicketRequests
import no.calvadex.mobile.service.ServiceClientMessenger
import no.calvadex.mobile.service.ticket.TicketOrderParams as ChangeExpirationDateCommand
import no.calvadex.mobile.service.ticket.TicketUpdateParams as ChangeStartDateCommand
import no.calvadex.mobile.service.ticket.ChangeTicketZonesRequest as ChangeZonesCommand
import no.calvadex.mobile.service.ticket.TicketViewParams as DailyUpdateCommand
import no.calvadex.mobile.service.ticket.TicketForegroundService
import no.calvadex.mobile.service.ticket.TicketEvent as TicketServiceMessage
import no.calvadex.mobile.util.Logger as AppLog
import no.calvadex.mobile.util.DateUtils.DateCalculations as CalendarUtils
import no.calvadex.mobile.util.AlertInfo as DialogContent
import no.calvadex.mobile.util.MessageFactory as ServiceMessages
import no.calvadex.mobile.util.SnackbarUtils as SnackbarFactory
import no.calvadex.mobile.util.DateFormats as TimeFormat
import no.calvadex.mobile.util.ToolbarHelper as ToolbarUtils
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.analytics.TicketAnalytics.TicketEvents as AmplitudeEvents
import no.calvadex.mobile.analytics.Analytics.AnalyticsEvents as TicketEventLogger
import no.calvadex.mobile.i.datetime.FragmentUtilsKt as FragmentState
import no.calvadex.mobile.util.view.Transitions
import no.calvadex.mobile.view.ScrollViewExt
import no.calvadex.mobile.view.module.CardNotificationPanel
import no.calvadex.mobile.view.module.PurchaseDetailsView
import no.calvadex.mobile.view.module.RealtimeDeparturesView
import no.calvadex.mobile.view.module.TicketCardPanel

/**
 * Needs its activity's intent to carry a ticket bundle under TicketWrapper.bundleKey(), as
 * createIntent writes it. The inflated layout must contain content_grp, ticket_pnl,
 * purchase_details_view, card_pnl, scroll_view_ext and realtime_departures_view, which many
 * methods look up through requireView().
 */
class ViewTicketFragment : FragmentControllerBase() {
    /**
     * Cache behind the ticket property. It is null until the first read and again after
     * onNewIntent, which makes the next read rebuild it from the intent.
     */
    private var _ticket: TicketWrapper? = null

    /**
     * A read returns the cache or builds a TicketWrapper from the activity intent's bundle. With
     * no activity or no bundle it throws IllegalStateException, so it must not be read before the
     * fragment is attached. A write also stores the bundle back into the intent, so a later cache
     * reset or a recreation from that intent sees the written value.
     */
    var ticket: TicketWrapper
        get() {
            val localTicket = _ticket
            if (localTicket != null) {
                return localTicket
            }
            val intent = activity?.intent
            val bundle = intent?.getBundleExtra(TicketWrapper.bundleKey()) ?: throw IllegalStateException()
            return TicketWrapper(bundle).also { _ticket = it }
        }
        set(value) {
            _ticket = value
            // Without an activity only the cache changes.
            val intent = activity?.intent ?: return
            intent.putExtra(TicketWrapper.bundleKey(), value.toBundle())
        }

    /**
     * True when the ticket was pending or valid the first time this fragment was created. It is
     * saved under PENDING_OR_VALID_ON_LOAD so that recreation keeps that first value instead of
     * recomputing it.
     */
    private var mConfirmedOrValidOnLoad = false

    /**
     * Created and registered in onCreate. These are lateinit, so touching any of the three
     * controllers before onCreate throws.
     */
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController
    lateinit var mDialogController: DialogController
    lateinit var mOfflinePageController: OfflinePageController

    // Redraws the ticket when its status changes (e.g. from pending to valid, or from valid to expired).
    private var redrawTimer: Timer? = null

    /**
     * Resume path that gets the secure ticket (cached or loaded) and redraws with it. It is passed
     * to validateTimeAndTicket when online and called directly when offline.
     */
    private val setupOnResume: () -> Unit = {
        fetchSecureTicket { ticket ->
            redraw(ticket)
        }
    }

    /**
     * Set by bindToService and cleared by unbindFromService. While it is non-null, redraw leaves
     * the content hidden and bindToService reuses the connection instead of binding again.
     */
    private var ticketServiceClientMessenger: ServiceClientMessenger? = null

    /**
     * Receives the foreground service's replies. It holds the fragment only weakly, so a reply
     * still queued after the fragment is gone does not keep it alive, and such a reply is dropped.
     */
    class TicketHandler(fragment: ViewTicketFragment) : Handler() {
        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(message: Message) {
            try {
                // The safe call skips handling once the weak reference has been cleared.
                fragmentRef.get()?.handleTicketServiceMessage(message)
            } catch (npe: NullPointerException) {
                AppLog.d(TAG, "Garbage collector cleaned up reference to fragment", npe)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The controllers are created here, before super.onCreate and before any method that uses
        // them can run, and they are reached later through these fields.
        mOfflineSnackbarController =
            addController(OfflineSnackbarController(this)) as OfflineSnackbarController
        mDialogController = addController(DialogController(this, errorMessageReader)) as DialogController
        mOfflinePageController =
            addController(OfflinePageController(this, R.id.layout_root)) as OfflinePageController

        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Reading ticket here requires the activity intent to hold a ticket bundle, as described
        // at the ticket property.
        val now = System.currentTimeMillis()
        val initialStatus = ticket.status(now)

        // Recorded at first creation and kept across recreation. forceToNewTicketFragmentIfExpired
        // compares later statuses against it.
        mConfirmedOrValidOnLoad = savedInstanceState?.getBoolean(PENDING_OR_VALID_ON_LOAD)
            ?: (initialStatus == TicketStatus.PENDING || initialStatus == TicketStatus.VALID)
    }

    /**
     * Sets the activity toolbar title from the current ticket. It does nothing without an activity
     * or when no toolbar is found.
     */
    private fun updateToolbarTitle() {
        val activity = activity ?: return
        ToolbarUtils.findToolbar(activity)?.title = ticket.getTitle()
    }

    /**
     * Dropping the cache makes the next read of ticket rebuild it from the activity's current
     * intent, and the title is refreshed right away. The intent parameter itself is not read.
     */
    public fun onNewIntent(intent: Intent) {
        // Reset cached value
        _ticket = null
        updateToolbarTitle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewGroup = inflater.inflate(
            R.layout.view_ticket_fragment,
            container, false
        ) as ViewGroup

        // The inspection button is added to the snackbar container, not to this layout, and only
        // when that container is a CoordinatorLayout. Otherwise no button is added here, and
        // getInspectionButton, which searches the whole activity, may find none.
        val snackbarContainer = ViewUtils.getSnackbarContainer(this)
        if (snackbarContainer is CoordinatorLayout) {
            val fab =
                inflater.inflate(
                    R.layout.inspection_fab,
                    snackbarContainer,
                    false
                ) as ExtendedFloatingActionButton
            snackbarContainer.addView(fab)
            // A tap goes through onInspectionFabClicked, which may first run a daily update before
            // the dialog opens.
            fab.setOnClickListener { v -> onInspectionFabClicked() }
        }

        // Shows the error passed in through createIntent's exception bundle, if the intent carries
        // one.
        handleIntentExceptions(activity?.intent?.extras)

        updateToolbarTitle()

        return viewGroup
    }

    /**
     * If a daily update is due, it is started with the DISPLAY_INSPECTION_DIALOG action. The
     * dialog then opens later, when the service's RELOAD_TICKET reply carries that action back to
     * onTicketServiceMsgReloadTicket. Otherwise the dialog opens at once.
     */
    private fun onInspectionFabClicked() {
        fetchSecureTicket(
            afterFetch = { ticket ->
                // Attempt to update ticket, display inspection dialog when ticketService is completed.
                if (!doDailyUpdate(ticket, DailyUpdateCommand.UpdateAction.DISPLAY_INSPECTION_DIALOG)) {
                    displayInspectionDialog(ticket)
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds the purchase details view to the receipt handler and to the root and scroll views.
        // The step is skipped when there is no activity.
        activity?.let {
            val purchaseDetailsView =
                requireView().findViewById<PurchaseDetailsView>(R.id.purchase_details_view)
            purchaseDetailsView.bindToView(
                ::onReceiptClicked,
                requireView().findViewById<FrameLayout>(R.id.layout_root),
                requireView().findViewById<ScrollViewExt>(R.id.scroll_view_ext),
                it,
            )
        }

        // The realtime view is set up once per view creation and only for pending or valid
        // tickets.
        setupRealtimeFavoritesView()
    }

    override fun onSaveInstanceState(outSavedInstance: Bundle) {
        // Saved so that onCreate restores the load-time status instead of computing it from the
        // current time.
        outSavedInstance.putBoolean(PENDING_OR_VALID_ON_LOAD, mConfirmedOrValidOnLoad)
        super.onSaveInstanceState(outSavedInstance)
    }

    override fun onResume() {
        super.onResume()

        // Returns before any of the work below when FragmentState does not judge the fragment
        // active.
        if (!FragmentState.isActive(this)) {
            return
        }

        // Content and inspection button are hidden first and reappear only when redraw runs for
        // this resume.
        requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.GONE
        getInspectionButton()?.visibility = View.GONE

        // When a ticket that was pending or valid at load has lapsed, the purchase list is started
        // and no redraw is done. The service is still told about the resume below.
        if (!forceToNewTicketFragmentIfExpired()) {
            // Dismiss a system clock dialog left over from an earlier check
            val transaction = getParentFragmentManager()
            val progressDialog = ClockSettingsDialog.find(transaction)
            progressDialog?.dismiss()

            if (context == null) {
                //if onResume was called after the activity was destroyed
                finishActivity()
            } else if (NetworkState.isOnline(requireContext())) {
                // Online, the server check runs first, and setupOnResume only runs from the
                // validation callback.
                validateTimeAndTicket(setupOnResume)
            } else {
                // Offline, the local ticket is drawn without a server check.
                setupOnResume()
            }
        }

        // Only a bound service is told that this client is resumed; without a binding nothing is
        // sent.
        val messenger = ticketServiceClientMessenger
        messenger?.send(ServiceMessages.clientState(javaClass.name, true))
    }

    override fun onPause() {
        super.onPause()

        // Clean up redraw timers
        redrawTimer?.cancel()
        // Both the redraw timer and the panel's clock task are cancelled, so no redraw fires while
        // the fragment is paused.
        requireView().findViewById<TicketCardPanel>(R.id.ticket_pnl)?.clockTask?.cancel()

        // Notify ticket service that this client is no longer resumed
        ticketServiceClientMessenger?.send(ServiceMessages.clientState(javaClass.name, false))

        // Replacing a SecureTicketWrapper with a plain TicketWrapper of the same fields makes
        // fetchSecureTicket load the ticket again on the next use instead of reusing the secure
        // object. The setter also writes the plain ticket into the intent.
        if (ticket is SecureTicketWrapper) {
            ticket = TicketWrapper(
                ticket.ticket,
                ticket.actionDef,
                ticket.productTemplate,
                ticket.profiles,
                ticket.groupSortKey,
                ticket.atpgaEnabled
            )
        }
    }

    /**
     * Schedules one redraw just after the nearest future timestamp among the ticket's seven
     * access, use, validity and boarding times. These timestamps are in seconds while now is in
     * milliseconds. Example: now = 5,000,000 ms, validFrom = 4,000 s (past, dropped) and validTo =
     * 5,060 s. The minimum is 5,060 s, or 5,060,000 ms, and the task runs after 60,000 + 100 ms.
     * No timer is set for an INVALID ticket or when no timestamp lies ahead.
     */
    private fun setRedrawTimer(now: Long) {
        // Cancel any existing redraw timer
        redrawTimer?.cancel()
        // The property is read once, so all seven fields come from the same ticket object.
        val ticket = ticket

        val nextValidityChange: Long = if (ticket.validity(now) != TicketValidity.INVALID) {
            arrayOf(
                ticket.ticket.accessGivenAt,
                ticket.ticket.accessEndAt,
                ticket.ticket.usedAt,
                ticket.ticket.usedEndAt,
                ticket.ticket.validFrom,
                ticket.ticket.validTo,
                ticket.ticket.boardingEndAt
            )
                .filter { it * 1000 > now } // Only accept values above the current time
                .minOrNull() // Find the smallest for display status updates
                ?.times(1000)
                ?: 0L // 0 is the return value when the list is empty
        } else {
            0L
        }

        // Zero stands for nothing left to schedule; the previous timer has already been cancelled
        // above.
        if (nextValidityChange == 0L) return

        // Anything to display in future?
        if (nextValidityChange > now) {

            // Redraw the ticket shortly after its next status change
            val mNextValidityChange = Timer()
            // The task runs on the Timer's own thread, so the UI work is posted to the activity's
            // main thread. If the activity is gone by then, nothing happens.
            mNextValidityChange.schedule(object : TimerTask() {
                override fun run() {

                    activity?.runOnUiThread {
                        // Redraws through fetchSecureTicket with statuses computed at the time the
                        // timer fires, and animates the change.
                        fetchSecureTicket { ticket ->

                            // Update UI if view is still available
                            val contentGroupView =
                                requireView().findViewById<LinearLayout>(R.id.content_grp)

                            contentGroupView?.let {
                                Transitions.animateChanges(contentGroupView) {
                                    redraw(ticket)
                                }
                            }
                        }
                    }

                }
            }, nextValidityChange - now + 100)
            AppLog.d(TAG, "Next redraw is set to " + Date(nextValidityChange))
            // Kept so that the next call to this method or onPause can cancel it.
            redrawTimer = mNextValidityChange
        }
    }

    /**
     * Returns true when the ticket needs a daily update and that update has been started, false
     * otherwise. Callers go on with their normal step only on false: opening the inspection dialog
     * or setting the redraw timer.
     */
    private fun doDailyUpdate(
        ticket: SecureTicketWrapper,
        action: DailyUpdateCommand.UpdateAction = DailyUpdateCommand.UpdateAction.NONE
    ) =
        if (ticket.needsDailyUpdate()) {
            doDailyUpdate(DailyUpdateCommand(ticket, action))
            true
        } else {
            false
        }

    /**
     * Shows an indefinite refresh snackbar and hides the inspection button until the service
     * replies. If the foreground service is already running, it binds with no intent and only
     * waits for the reply of the work in progress. Otherwise it binds with a new daily-update
     * intent built from cmd. Without a context nothing happens.
     */
    private fun doDailyUpdate(cmd: DailyUpdateCommand) {
        val context = context ?: return
        fragmentSnackbar.show(
            SnackbarFactory.make(
                getString(R.string.dialog_refreshTicket_spinner),
                this,
                Snackbar.LENGTH_INDEFINITE
            )
        )

        getInspectionButton()?.visibility = View.GONE

        if (TicketForegroundService.isRunning(context)) {
            AppLog.d(TAG, "Already refreshing ticket. Connecting to excisting service.")
            bindToService(null)
        } else {
            AppLog.d(
                TAG, "Refreshing ticket. Expired refresh ticket: ${Date(ticket.getRefreshExpiresAt())}"
            )
            bindToService(TicketForegroundService.createDailyUpdateIntent(context, cmd))
        }
    }

    /**
     * Hands afterFetch a secure ticket. If the cached ticket already is one, afterFetch runs at
     * once on the calling thread. Otherwise a query for this ticket's id goes to TicketRequests,
     * and TicketCallback receives the result together with afterFetch. Without a context
     * afterFetch is not called at all.
     */
    private fun fetchSecureTicket(afterFetch: (SecureTicketWrapper) -> Unit) {
        val context = context ?: return

        val purchasePredicate = TicketQuery()

        purchasePredicate.setTicketIds(listOf(ticket.ticket.id))

        // Read once, so the type check and the callback work on the same object.
        val immutableTicket = ticket

        if (immutableTicket is SecureTicketWrapper) {
            // The secure ticket is already loaded
            afterFetch(immutableTicket)
        } else {
            val dbCallback = TicketCallback(
                context,
                this,
                immutableTicket,
                afterFetch,
                mDialogController,
                mOfflineSnackbarController
            )

            TicketRequests.fetchSecureTickets(purchasePredicate, dbCallback)
        }

    }

    /**
     * Draws every part from one timestamp, so they all agree on the ticket's status. Afterwards it
     * either starts a daily update or sets the redraw timer. It shows the content only when no
     * service is bound, so a daily update that was just started keeps the content hidden. Finally
     * it updates or dismisses an open inspection dialog.
     */
    internal fun redraw(
        ticket: SecureTicketWrapper,
        isWaitingForFreshTicket: Boolean = false
    ) {
        // Sanity check
        if (!FragmentState.isActive(this)) {
            return
        }

        val now = System.currentTimeMillis()
        // Start timer for debugging
        val start = System.currentTimeMillis()

        // When ticket_pnl is absent, the panel step is skipped and the rest still draws.
        val ticketPanel = requireView().findViewById<TicketCardPanel>(R.id.ticket_pnl)
        ticketPanel?.let {
            ticketPanel.bindToTicket(ticket, now, onPanelAction)
        }

        val purchaseDetailsView =
            requireView().findViewById<PurchaseDetailsView>(R.id.purchase_details_view)
        purchaseDetailsView.display(ticket, now)

        // The inspection button and the registration card are recomputed on every redraw.
        setupInspectionFAB(ticket, now)
        setupRegistrationCard()

        // End timer
        val deltaMs = System.currentTimeMillis() - start
        AppLog.d(TAG, "Drawn in " + deltaMs + " ms")

        // No redraw timer is set while waiting for a fresh ticket from a daily update
        if (!isWaitingForFreshTicket) {
            // Is it time to do a daily update (even when spawned by timer)
            if (!doDailyUpdate(ticket, DailyUpdateCommand.UpdateAction.NONE)) {
                setRedrawTimer(now)
            }
        }

        // Content stays hidden while the ticket service is bound
        if (ticketServiceClientMessenger == null) {
            requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.VISIBLE
        }

        // Update an open inspection dialog, or dismiss it when the ticket can no longer be inspected
        val qrFragment: InspectionDialog =
            InspectionDialog.find(parentFragmentManager) ?: return

        // The method has already returned before this line when no inspection dialog is open.
        val context = context
        if (ticket.isInspectable(now) && context != null) {
            qrFragment.update(ticket, now, context)
        } else {
            qrFragment.dismissAllowingStateLoss()
        }
    }

    /**
     * Shows the phone registration card when it should be displayed
     */
    private fun setupRegistrationCard() {
        val context = context
        // The card is shown only when a context exists and RegistrationPrefs says it should be.
        val showNotification = context?.let { RegistrationPrefs.shouldShowRegistration(it) }
            ?: false

        requireView().findViewById<CardNotificationPanel>(R.id.card_pnl).visibility = if (showNotification) View.VISIBLE else View.GONE
        if (showNotification) {
            // Runs on every redraw, so it returns early when the card's compact text already
            // equals the add-phone-number string. That leaves a card that is already set up, and
            // its display mode, untouched. Otherwise the texts, buttons and scroll listener below
            // are set up.
            if (requireView().findViewById<CardNotificationPanel>(R.id.card_pnl).compactText == getString(R.string.add_phone_number))
                return


            requireView().findViewById<CardNotificationPanel>(R.id.card_pnl).apply {
                setDefaultCompactText()
                setDefaultCompactTitle()
                setDefaultExpandedText()
                setDefaultExpandedTitle()
                setButtonTexts(R.string.add, R.string.dont_show_again)
                setPositiveCallback { v: View -> setupRegistrationCardPositive(v) }
                setNegativeCallback { v: View -> setupRegistrationCardNegative(v) }
                visibility = View.VISIBLE
            }

            // Any scroll of the page switches the card to compact mode through
            // setupRegistrationCardScroll.
            requireView().findViewById<ScrollViewExt>(R.id.scroll_view_ext).setOnScrollListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    setupRegistrationCardScroll(v)
            }
        }
    }

    private fun setupRegistrationCardPositive(v: View) {
        val context: Context = v.context
        val intent = PhoneRegistrationFragment.createIntent(context, RegistrationEnterPhoneNumberFragment.RegistrationSource.TICKET_VIEW)
        // Opens phone registration from the ticket view with request code 2021.
        startActivityForResult(intent, 2021)
    }

    private fun setupRegistrationCardNegative(v: View) {
        val context: Context = v.context
        // Stores the opt-out for RegistrationPrefs and hides the card right away.
        RegistrationPrefs.setDoNotShowAgain(context)
        requireView().findViewById<CardNotificationPanel>(R.id.card_pnl).visibility = View.GONE
    }

    /**
     * Collapses the registration card to compact mode when the view is scrolled
     */
    private fun setupRegistrationCardScroll(v: ScrollViewExt) {
        val ptEdit = requireView().findViewById<CardNotificationPanel>(R.id.card_pnl)
        if (ptEdit != null) {
            ptEdit.setDisplayMode(CardNotificationPanel.DisplayMode.COMPACT)
        }
    }

    private fun setupInspectionFAB(ticket: SecureTicketWrapper, now: Long) {
        // The button is visible only while the ticket is inspectable at now. A missing button is
        // ignored.
        val fab = getInspectionButton() ?: return
        fab.visibility = if (ticket.isInspectable(now)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun getInspectionButton(): ExtendedFloatingActionButton? {
        // Searched in the activity because onCreateView puts the button in the snackbar container,
        // outside this fragment's view.
        return activity?.findViewById(R.id.inspection_fab)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow goes to the purchase list through doNavigateUp; every other item goes
            // to the superclass.
            android.R.id.home -> {
                doNavigateUp()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts the purchase list. When this activity is the task root it is also finished, which
     * leaves the list as the remaining screen. Otherwise this activity stays in the back stack
     * under the list.
     */
    fun doNavigateUp() {
        val activity = activity ?: return
        startActivity(ListPurchasesFragment.createIntent(activity))
        if (activity.isTaskRoot) {
            activity.finish()
        }
    }

    private fun onReceiptClicked() {
        val context = context ?: return

        //user has not registered any email address.
        if (readEmailAddress(context).isEmpty())
            startActivityForResult(
                EmailRegistrationFragment.createFullscreenIntent(context, true), 4078
            )
        else {
            //user has registered an email address - display email address
            displayInputEmailDialog(readEmailAddress(context))
        }
    }

    /**
     * Prefills the dialog with emailAddress. The confirmed address comes back in onActivityResult
     * under 3010, in the resultEmail extra.
     */
    private fun displayInputEmailDialog(emailAddress: EmailAddress) {
        val inputEmailDialogBuilder = DialogBuilder()
            .withTitle(getString(R.string.send_receipt_singular))
            .withMessage(getString(R.string.dialog_enter_email_message_view_ticket))


        inputEmailDialogBuilder.positiveText = getString(R.string.send_cap)
        inputEmailDialogBuilder.negativeText = getString(R.string.cancel)

        EmailInputDialog.newInstance(
            inputEmailDialogBuilder,
            emailAddress,
            false
        ).showForResult(this, 3010)
    }

    /**
     * Check to see if we should display inspection options.
     */
    fun displayInspectionDialog(ticket: SecureTicketWrapper) {
        // Opens the inspection dialog only when the fragment is active, the ticket is inspectable
        // now and no inspection dialog is open yet, so repeated taps do not stack dialogs. Each
        // opening is logged to both analytics loggers.
        if (!FragmentState.isActive(this)) {
            return
        }

        val now = System.currentTimeMillis()
        if (ticket.isInspectable(now)) {
            val context = context
            val mgr = getParentFragmentManager()
            if (context != null && mgr != null) {
                if (InspectionDialog.find(mgr) == null) {
                    // Night mode is forced off while the dialog is open. The 3025 result switches
                    // it back to following the system.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

                    val dialog = InspectionDialog.newInstance(ticket, now, context)
                    dialog.showForResult(this, 3025)
                    TicketEventLogger.logInspection(
                        context,
                        TicketEventLogger.InspectionSource.TICKET, ticket
                    )
                    AmplitudeEvents.logInspectionViewed(context)
                }
            }
        }
    }

    private fun displayConfirmCancelDialog() {
        // Offered only for a ticket that is cancellable now. A confirm under 3043 calls
        // doCancelTicket, which checks again.
        if (ticket.isCancellable(System.currentTimeMillis())) {
            val dialogBuilder = DialogBuilder()
                .withTitle(getString(R.string.dialog_cancelTicket_title))
                .withMessage(getString(R.string.dialog_cancelTicket_message))
            dialogBuilder.positiveText = getString(R.string.confirm)
            dialogBuilder.negativeText = getString(R.string.close)
            ConfirmDialog.newInstance(dialogBuilder).showForResult(this, 3043)
        }
    }

    private fun displayConfirmStartTicketNow() {
        val status = TicketHelper.currentStatus(ticket)
        // Only for pending tickets. A confirm under 3041 goes to doStartTicketNow, which checks
        // the status again because it may have changed while the dialog was open.
        if (status == TicketStatus.PENDING) {
            val dialogBuilder = DialogBuilder()
                .withTitle(getString(R.string.start_ticket_now))
                .withMessage(getString(R.string.dialog_startTicketNow_message))
            dialogBuilder.positiveText = getString(R.string.confirm)
            dialogBuilder.negativeText = getString(R.string.cancel)
            ConfirmDialog.newInstance(dialogBuilder).showForResult(this, 3041)
        }
    }

    private fun displayConfirmDeleteTicketDialog() {
        // There is no status check before deleting. A confirm under 3042 calls doDeleteTicket.
        val dialogBuilder = DialogBuilder()
            .withTitle(getString(R.string.delete))
            .withMessage(getString(R.string.confirm_delete_ticket_singular))
        dialogBuilder.positiveText = getString(R.string.delete)
        dialogBuilder.negativeText = getString(R.string.cancel)
        ConfirmDialog.newInstance(dialogBuilder).showForResult(this, 3042)
    }

    // Asks the user to check the system clock settings
    fun displayInaccurateSystemClockDialog(exception: DialogContent) {
        if (!FragmentState.isActive(this)) {
            return
        }

        // The content stays hidden behind the dialog. Its result under 3011 closes the screen
        // whatever the user picks, and onResume dismisses a leftover clock dialog before
        // redrawing.
        requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.GONE

        // At most one clock dialog is shown at a time.
        if (ClockSettingsDialog.find(getParentFragmentManager()) == null) {
            val dialogBuilder = DialogBuilder(exception)
            dialogBuilder.positiveText = getString(R.string.view_settings)
            dialogBuilder.negativeText = getString(R.string.close)
            ClockSettingsDialog.newInstance(dialogBuilder).showForResult(this, 3011)
        }
    }

    /*
    Asks for confirmation before terminating a valid ticket
     */
    private fun displayConfirmSetExpirationDate() {
        // Only for valid tickets that have an expiration time. The dialog names the earliest end
        // time derived from that expiration, and a confirm under 4083 runs doChangeExpirationDate,
        // which derives the end time the same way.
        val status = TicketHelper.currentStatus(ticket)
        if (status == TicketStatus.VALID) {

            val expirationTime = ticket.getExpirationTime() ?: return
            val earliestDate = CalendarUtils.earliestEndTime(expirationTime)
            val dialogBuilder = DialogBuilder()
            dialogBuilder.withTitle(getString(R.string.terminate_ticket_dialog_title))
            val earliestDateLocal = TimeFormat.formatDate(earliestDate)
            dialogBuilder.withMessage(
                getString(R.string.terminate_ticket_dialog_body, earliestDateLocal)
            )
            dialogBuilder.positiveText = getString(R.string.confirm)
            dialogBuilder.negativeText = getString(R.string.close)
            ConfirmDialog.newInstance(dialogBuilder)
                .showForResult(this, 4083)
        }
    }

    private fun startActivityChangeStartDate() {
        // During a maintenance window, when the expected working time still lies ahead, only the
        // maintenance dialog shows. Otherwise, for a pending ticket, the date picker opens with
        // the current start, the allowed date-times and a message naming the latest allowed start.
        // The chosen time comes back under 2003.
        val context = context ?: return

        if (isServerMaintenance) {
            MaintenanceDialog.newInstance(context).showForResult(this, 3009)
        } else {

            val status = TicketHelper.currentStatus(ticket)
            if (status == TicketStatus.PENDING) {

                val zoneInfo = ticket.productTemplate.getValidDateTimes(ticket)

                // departure is the boundary before the latest allowed time, and it is what the
                // too-late message shows.
                val departure = zoneInfo.getBoundary(ValidDateTimes.Direction.BEFORE, zoneInfo.latest)
                val minutesLeft = getString(
                    R.string.timepicker_too_late,
                    TimeFormat.formatDateTime(departure.timeInMillis, true, true, true, context)
                )

                val eventInfo =
                    PickDateConfig(
                        getString(R.string.change_start_time),
                        getString(R.string.start_date),
                        getString(R.string.start_time),
                        minutesLeft,
                        getString(R.string.confirm),
                        CalendarUtils.newInstance(ticket.getValidStartMs()),
                        zoneInfo,
                    )


                // The extra notice goes to the picker only when the ticket has additional tickets;
                // otherwise null is passed.
                val additionalTicketText = if (ticket.ticket.additionalTickets.isEmpty()) {
                    null
                } else {
                    getString(R.string.additional_ticket_change_start_date_info)
                }
                startActivityForResult(
                    PickDateFragment.createActivityIntent(context, eventInfo, additionalTicketText),
                    2003
                )
            }
        }
    }

    private fun startActivityPurchaseAdditionalTicket() {
        val context = context ?: return

        // Starts the additional-ticket purchase from the details page. PurchaseCallback handles
        // the outcome using the dialog controller and the offline snackbar controller.
        val intent = TicketActions(ticket, PurchaseSource.DETAILS_PAGE)

        val successCallback = PurchaseCallback(
            context,
            this,
            mDialogController,
            mOfflineSnackbarController
        )

        TicketOperations.startPurchase(intent, successCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.d(TAG, "Got activityResult requestCode $requestCode and resultCode: $resultCode")
        // Dispatches the results of the dialogs and screens this fragment opened, matched by
        // request code. Several codes act only on RESULT_OK with data, and 4083, 3041, 3042 and
        // 3043 need only RESULT_OK. The codes 3011, 3025, 3045, 4084, 4043 and 4086 act on any
        // result. Codes not listed here are only passed on to the superclass, as every result is.
        when (requestCode) {
            2003 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns the chosen start under the time extra.
                    val time = data.getLongExtra("time", 0L)
                    doChangeTicketStartDate(ChangeStartDateCommand(ticket, time))
                }
            2026 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The zone-change command is rebuilt from its bundle. A result without one is
                    // ignored.
                    data.getBundleExtra(ChangeZonesCommand.bundleKey())?.let {
                        changeZones(ChangeZonesCommand(it))
                    }
                }
            3010 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    doSendReceipt(EmailAddress(data.getStringExtra("resultEmail")))
                }
            3011 -> finishActivity()
            3025 ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // Result of the error dialog that handleIntentExceptions opens for response 932: the
            // email dialog opens with the stored address.
            3045 ->
                context?.let {
                    displayInputEmailDialog(readEmailAddress(it))
                }
            4007 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    doSendReceipt(EmailAddress(data.getBundleExtra("returnPackage")))
                }
            // Retry from the offline snackbar after a start-date change failed.
            // onTicketServiceMsgLostNetwork handed the service data to the snackbar, and the
            // command comes back under returnPackage and then CTSD.
            4052 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getBundleExtra("returnPackage")?.let { outerBundle ->
                        outerBundle.getBundle("CTSD")
                            ?.let { bundle ->
                                val command = ChangeStartDateCommand(bundle)
                                doChangeTicketStartDate(command)
                            }
                    }
                }
            // Retry of a daily update from the offline snackbar, with its command nested under
            // returnPackage and the update command's key.
            4053 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getBundleExtra("returnPackage")?.let { outerBundle ->
                        outerBundle.getBundle(DailyUpdateCommand.bundleKey())
                            ?.let {
                                doDailyUpdate(
                                    DailyUpdateCommand(it)
                                )
                            }
                    }
                }
            //Terminate ticket by settings expiration date
            4083 -> if (resultCode == Activity.RESULT_OK) {
                doChangeExpirationDate()
            }
            //ChangeZones
            4084 -> {
                startActivityChangeZones()
            }
            // Revalidates with the server and then redraws, as onResume does when online.
            4043 -> validateTimeAndTicket {
                fetchSecureTicket { ticket ->
                    redraw(ticket)
                }
            }
            4078 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    doSendReceipt(EmailAddress(data.getBundleExtra(EmailAddress.KEY)))
                }
            // Starts the additional-ticket purchase again, whatever the result.
            4086 -> startActivityPurchaseAdditionalTicket()
            3041 -> if (resultCode == Activity.RESULT_OK) {
                doStartTicketNow()
            }
            3042 -> if (resultCode == Activity.RESULT_OK) {
                doDeleteTicket()
            }
            3043 -> if (resultCode == Activity.RESULT_OK) {
                doCancelTicket()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * As task root it navigates to the purchase list, which also finishes this activity. Otherwise
     * it just finishes. Without an activity nothing happens.
     */
    fun finishActivity() {
        val activity = activity
        if (activity != null && activity.isTaskRoot) {
            doNavigateUp()
        } else {
            activity?.finish() ?: return
        }
    }

    /**
     * Sends a receipt for this ticket alone to emailAddress. The callback also gets the address as
     * a bundle.
     */
    private fun doSendReceipt(emailAddress: EmailAddress) {
        val context = context ?: return
        val receiptPred = listOf(ticket)

        val receiptCallback = ReceiptCallback(
            context,
            this,
            mDialogController,
            mOfflineSnackbarController,
            emailAddress.toBundle()
        )

        ReceiptRequests.sendReceiptEmail(
            emailAddress,
            receiptPred,
            receiptCallback
        )
    }

    /*
    * Starts a pending ticket now. If the ticket is no longer pending,
    * an error dialog is displayed instead.
    */
    private fun doStartTicketNow() {
        val context = context ?: return
        val status = TicketHelper.currentStatus(ticket)
        // The status is checked again at confirm time. A pending ticket is logged, the spinner
        // replaces the content, and the service gets a start-date change to the current
        // product-calendar time. The service reply then clears the spinner and redraws. A ticket
        // that is no longer pending gets the already-started message instead.
        if (status == TicketStatus.PENDING) {

            AmplitudeEvents.logTicketActivated(context, ticket)

            TicketEventLogger.logTicketAction(
                context, TicketEventLogger.TicketUpdateAction.START_NOW, ticket
            )

            mOfflinePageController.showSpinner(R.string.dialog_changeTicketDate_spinner)

            requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.GONE

            // The property is read once, so the command is built from a single ticket object.
            val ticket = ticket
            val cmd = ChangeStartDateCommand(
                ticket, ProductCalendar.now().timeInMillis
            )

            bindToService(TicketForegroundService.createChangeStartDateIntent(context, cmd))
        } else {
            //show error dialog
            val dialogBuilder = DialogBuilder()
                .withTitle(getString(R.string.dialog_ticketStartedChangeTime_title))
                .withMessage(getString(R.string.dialog_ticketAlreadyStarted_message))
            dialogBuilder.positiveText = getString(R.string.close)
            val messageDialog = MessageDialog.newInstance(dialogBuilder)
            messageDialog.showForResult(this, 3044)
        }
    }

    private fun doChangeExpirationDate() {
        val context = context ?: return
        val status = TicketHelper.currentStatus(ticket)
        // Acts only if the ticket is still valid and has an expiration time. It hides the content
        // behind the spinner and asks the service to set the end to the earliest end time derived
        // from the expiration, identified by order id and ticket id.
        if (status == TicketStatus.VALID) {
            val expirationTime = ticket.getExpirationTime() ?: return

            mOfflinePageController.showSpinner(R.string.dialog_loading_spinner)
            val contentGroup = requireView().findViewById<LinearLayout>(R.id.content_grp)
            contentGroup?.visibility = View.GONE

            val command = ChangeExpirationDateCommand(
                ticket.ticket.orderId,
                CalendarUtils.earliestEndTime(expirationTime).timeInMillis,
                ticket.ticket.id
            )

            bindToService(TicketForegroundService.createChangeExpirationDateIntent(context, command))
        }
    }

    private fun doOpenChangeZonesBottomFragment() {
        val frozenTicket = ticket
        val status = TicketHelper.currentStatus(frozenTicket)
        // Opens the zone-change bottom sheet for a valid ticket, passing the ticket bundle and
        // this fragment as target. show can throw IllegalStateException, for example after state
        // is saved. The exception is logged and the sheet is not shown.
        if (status == TicketStatus.VALID) {
            val args = Bundle()
            args.putBundle(TicketWrapper.bundleKey(), frozenTicket.toBundle())
            val changeZoneBottomFragment = ChangeZonesBottomSheet()
            changeZoneBottomFragment.arguments = args
            changeZoneBottomFragment.setTargetFragment(this, 2025)
            try {
                changeZoneBottomFragment.show(
                    parentFragmentManager,
                    changeZoneBottomFragment.javaClass.name
                )
            } catch (e: IllegalStateException) {
                AppLog.e(ChangeZonesBottomSheet.TAG, "Could not show bottomsheet", e)
            }
        }
    }

    private fun startActivityChangeZones() {
        // Needs the ticket's actionDef; without it nothing starts. Runs the purchase flow for the
        // zone change, and ZonesCallback handles the outcome.
        val context = context ?: return
        val toFrom =
            ticket.actionDef ?: return

        val toFromPredicate =
            TicketLookup(toFrom, PurchaseSource.DETAILS_PAGE)

        val callback = ZonesCallback(
            context,
            this,
            mDialogController,
            mOfflineSnackbarController
        )

        TicketOperations.startPurchase(
            toFromPredicate,
            callback
        )
    }

    private fun changeZones(cmd: ChangeZonesCommand) {
        val context = context ?: return
        // The status is checked again. For a valid ticket the command goes to the service, and the
        // CHANGE_ZONES reply then navigates to the purchase list.
        if (TicketHelper.currentStatus(ticket) == TicketStatus.VALID) {
            mOfflinePageController.showSpinner(R.string.dialog_loading_spinner)
            val contentGroup = requireView().findViewById<LinearLayout>(R.id.content_grp)
            contentGroup?.visibility = View.GONE

            bindToService(TicketForegroundService.createChangeZonesIntent(context, cmd))
        }
    }

    private fun doChangeTicketStartDate(cmd: ChangeStartDateCommand) {
        val context = context ?: return
        val status = TicketHelper.currentStatus(ticket)
        // Uses the same guard and spinner as doStartTicketNow, but with a start time that comes
        // from the picker or from an offline retry.
        if (status == TicketStatus.PENDING) {
            TicketEventLogger.logTicketAction(
                context,
                TicketEventLogger.TicketUpdateAction.CHANGE_START,
                ticket
            )

            mOfflinePageController.showSpinner(R.string.dialog_changeTicketDate_spinner)

            requireView().findViewById<LinearLayout>(R.id.content_grp).visibility = View.GONE
            bindToService(TicketForegroundService.createChangeStartDateIntent(context, cmd))
        } else {
            val dialogBuilder = DialogBuilder()
                .withTitle(getString(R.string.dialog_ticketStartedChangeTime_title))
                .withMessage(getString(R.string.dialog_ticketAlreadyStarted_message))
            dialogBuilder.positiveText = getString(R.string.close)
            val messageDialog = MessageDialog.newInstance(dialogBuilder)
            messageDialog.showForResult(this, 3044)
        }
    }

    private fun doRepeatPurchase() {
        val context = context ?: return

        // Starts buying the same ticket again from the details page, and RepeatCallback handles
        // the outcome.
        val actionPredicate = RepeatPurchase(ticket, PurchaseSource.DETAILS_PAGE)
        val repeatCallback = RepeatCallback(
            context,
            this,
            mDialogController,
            mOfflineSnackbarController
        )

        TicketOperations.startPurchase(
            actionPredicate,
            repeatCallback
        )
    }

    private fun doCancelTicket() {
        val context = context ?: return
        val now = System.currentTimeMillis()
        // Cancellability is checked again at confirm time. Error codes 50 and 904 are registered
        // as expected on the callback, and the same codes get their own handling in
        // handleTicketServiceException. A ticket that can no longer be cancelled gets the
        // already-started message.
        if (ticket.isCancellable(now)) {
            val immutableMutableTicket = ticket.ticket
            //Create an instance of cancelCallback that handles both beginning the cancelation and handling the successful/failed call
            val dbCallback = CancelCallback(
                context,
                this,
                mDialogController,
                mOfflineSnackbarController
            ).apply {
                addExpectedErrorCode(50)
                addExpectedErrorCode(904)
            }

            TicketRequests.cancelTicket(immutableMutableTicket, dbCallback)
        } else {
            val dialogBuilder = DialogBuilder()
                .withTitle(getString(R.string.dialog_ticketStartedChangeTime_title))
                .withMessage(getString(R.string.dialog_ticketAlreadyStarted_message))
            dialogBuilder.positiveText = getString(R.string.close)
            val messageDialog = MessageDialog.newInstance(dialogBuilder)
            messageDialog.showForResult(this, 3044)
        }
    }

    private fun doDeleteTicket() {
        val context = context ?: return

        // Deletes this ticket without a status check, and DeleteCallback handles what follows.
        val deleteCallback = DeleteCallback(
            context,
            this
        )

        TicketOperations.deleteTickets(listOf(ticket), deleteCallback)
    }

    private val isServerMaintenance: Boolean
        get() {
            // True while the stored expected-working time lies after the current time.
            return MaintenancePrefs.getExpectedWorkingAt(activity) > System.currentTimeMillis()
        }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a binding that is still held when the fragment is destroyed.
        unbindFromService()
    }

    // Binds to the ticket foreground service, or passes the command to an already bound service
    private fun bindToService(intent: Intent?) {
        // The first call binds with a new TicketHandler and hands intent to the bind call. While
        // bound, a further intent starts the foreground service directly over the existing
        // connection, and a null intent does nothing. Without an activity nothing happens.
        val activity = activity ?: return
        val ticketServiceMessenger = ticketServiceClientMessenger
        if (ticketServiceMessenger == null) {
            // The class name routes replies to this client and is the same name sent in the
            // clientState messages.
            ticketServiceClientMessenger = ServiceClientMessenger.bind(
                TicketHandler(this),
                requireActivity().applicationContext,
                javaClass.name,//Tag for routing
                TicketForegroundService::class.java,
                intent
            )
        } else {
            intent?.let {
                ContextCompat.startForegroundService(
                    requireActivity(),
                    it
                )
            }
        }
    }

    /**
     * @param message Message coming from the ticket foreground service
     */
    private fun handleTicketServiceMessage(message: Message) {

        // Unbind from service
        unbindFromService()
        // Every reply ends the current operation. The binding is released first, so a later redraw
        // shows the content. The spinner, offline page and refresh snackbar are then cleared and
        // the content is shown before the message type is read. An unrecognised message is logged
        // after this reset.
        mOfflinePageController.hide()
        mOfflineSnackbarController.hide()
        val snackbarController = fragmentSnackbar
        snackbarController.let {
            // The snackbar is dismissed once, and isDismissed prevents a second dismiss.
            if (it.snackbar != null) {
                if (!it.isDismissed) {
                    it.snackbar!!.dismiss()
                    it.isDismissed = true
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.content_grp)?.visibility = View.VISIBLE

        val type = TicketServiceMessage.fromMessage(message) ?: run {
            AppLog.e(
                TAG,
                "Message sent from TicketForegroundService is unrecognized. What: " + message.what
            )
            return
        }

        AppLog.d(TAG, "Got UpdateTicketMessage: $type")
        val bundle = TicketServiceMessage.getData(message)
        when (type) {
            TicketServiceMessage.RELOAD_TICKET -> onTicketServiceMsgReloadTicket(bundle)
            TicketServiceMessage.LOST_NETWORK -> onTicketServiceMsgLostNetwork(bundle)
            TicketServiceMessage.EXCEPTION -> {
                // The service stores the failure under the exception key, and the cast expects an
                // Exception there.
                val ex = bundle.getSerializable("exception") as Exception
                handleTicketServiceException(ex)
                // Redraw the local ticket so the UI reflects the failed operation
                fetchSecureTicket(
                    afterFetch = { ticket ->
                        val contentGroupView =
                            requireView().findViewById<LinearLayout>(R.id.content_grp)

                        contentGroupView?.let {
                            Transitions.animateChanges(contentGroupView) {
                                redraw(ticket)
                            }
                        }
                    }
                )
            }
            // After a zone change the screen leaves for the purchase list.
            TicketServiceMessage.CHANGE_ZONES -> doNavigateUp()
            else -> {
            }
        }
    }

    /**
     * Displays the error belonging to an exception reported by the ticket service.
     *
     * @param exception
     */
    private fun handleTicketServiceException(exception: Exception) {
        // Server exceptions are mapped by response code. 50 and 904 get dedicated dialogs, and 911
        // gets the clock dialog through the error message reader. 982, 983 and 986 only redraw,
        // without any dialog. 1009 gets an error dialog with request code 3021, and the rest get a
        // generic error dialog. Other app exceptions get the error dialog, and anything else only
        // a short toast.
        if (exception is AppServerException) {
            AppLog.d(
                TAG,
                "Handling app server response code: " + exception.responseCode
            )

            // Depending on the response code we can handle error messages in different ways.
            when (exception.responseCode) {
                50 -> mDialogController.showServerError(exception, false)
                904 -> mDialogController.showUpdateFailed(false)
                // When errorMessageReader is null, no clock dialog is shown.
                911 ->
                    errorMessageReader?.readErrorMessage(exception, true) { dialogContent ->
                        displayInaccurateSystemClockDialog(dialogContent as DialogContent)
                    }
                982, 983, 986 -> {
                    fetchSecureTicket { ticket ->
                        val contentGroupView =
                            requireView().findViewById<LinearLayout>(R.id.content_grp)

                        contentGroupView?.let {
                            Transitions.animateChanges(contentGroupView) {
                                redraw(ticket)
                            }
                        }
                    }
                }
                1009 -> mDialogController.showError(exception, 3021)
                980, 981 -> mDialogController.showError(exception)
                else -> mDialogController.showError(exception)
            }
        } else if (exception is RuterException) {
            mDialogController.showError(exception)
        } else {
            Toast.makeText(
                activity, R.string.exception_server_error_title,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onTicketServiceMsgLostNetwork(data: Bundle) {
        // The service reports which command failed offline under cmd, and valueOf throws for an
        // unknown name. Retry snackbars are offered for start-date changes (4052, needs CTSD) and
        // daily updates (4053, needs the update command key). Other commands get no retry.
        val cmdString = data.getString("cmd") ?: return

        val cmd = TicketForegroundService.Command.valueOf(cmdString)
        when (cmd) {
            TicketForegroundService.Command.CHANGE_START_DATE -> if (data.containsKey("CTSD")) {
                fragmentSnackbar.show(
                    mOfflineSnackbarController.createRetrySnackbar(
                        4052,
                        data
                    )
                )
            }
            TicketForegroundService.Command.DAILY_UPDATE -> if (data.containsKey(DailyUpdateCommand.bundleKey())) {
                fragmentSnackbar.show(
                    mOfflineSnackbarController.createRetrySnackbar(
                        4053,
                        data
                    )
                )
            }
            else -> {
            }
        }
    }

    /**
     * Returns true and opens the purchase list when a ticket that was pending or valid on load is
     * now in any other status. A ticket that already had another status at load never triggers
     * this, so it stays viewable. This activity is not finished here.
     */
    private fun forceToNewTicketFragmentIfExpired(): Boolean {

        val now = System.currentTimeMillis()
        val currentStatus = ticket.status(now)
        // Did ticket potentially expire while the fragment was not shown?
        val shouldKickToNewTicketFragment =
            isAdded && mConfirmedOrValidOnLoad && currentStatus != TicketStatus.PENDING && currentStatus != TicketStatus.VALID

        if (shouldKickToNewTicketFragment) {
            val activity = activity
            if (activity != null) {
                AppLog.d(
                    TAG,
                    "Ticket is no longer valid, forcing user back to main activity"
                )

                val intent = ListPurchasesFragment.createIntent(activity)
                startActivity(intent)
            }
        }

        return shouldKickToNewTicketFragment
    }

    private fun onTicketServiceMsgReloadTicket(bundle: Bundle) {
        // Reads the optional UpdateAction stored by the daily update; a missing entry gives null.
        val displayInspectionDialogCmd =
            bundle.getString(DailyUpdateCommand.UpdateAction.bundleKey())?.run { DailyUpdateCommand.UpdateAction.valueOf(
                this
            )}

        // With DISPLAY_INSPECTION_DIALOG the ticket is redrawn and then the inspection dialog
        // opens, which completes a tap on the inspection button that had to wait for a daily
        // update. Any other reply only redraws.
        if (DailyUpdateCommand.UpdateAction.DISPLAY_INSPECTION_DIALOG == displayInspectionDialogCmd) {
            fetchSecureTicket(
                afterFetch = { ticket ->
                    val contentGroupView = requireView().findViewById<LinearLayout>(R.id.content_grp)

                    contentGroupView?.let {
                        Transitions.animateChanges(
                            contentGroupView
                        ) {
                            redraw(ticket)
                        }
                    }
                    displayInspectionDialog(ticket)
                }
            )
        } else {
            fetchSecureTicket(
                afterFetch = { ticket ->
                    val contentGroupView = requireView().findViewById<LinearLayout>(R.id.content_grp)

                    contentGroupView?.let {
                        Transitions.animateChanges(
                            contentGroupView
                        ) {
                            redraw(ticket)
                        }
                    }
                }
            )
        }
    }

    // Shows the error dialog for an exception passed in with the intent
    private fun handleIntentExceptions(bundle: Bundle?) {
        // Only server exceptions are shown. Response 932 uses request code 3045, so closing the
        // dialog opens the email dialog. Other responses use 0, which onActivityResult does not
        // match.
        if (bundle != null && bundle.containsKey(SERVICE_EXCEPTION)) {
            val exceptionBundle = bundle.getBundle(SERVICE_EXCEPTION) ?: return
            val exceptionWrapper = SerializableException(exceptionBundle)
            if (exceptionWrapper.exception is AppServerException) {
                val exception = exceptionWrapper.exception as AppServerException
                val requestCode = if (exception.responseCode == 932) 3045 else 0
                val reader = errorMessageReader ?: return
                reader.readErrorMessage(exception, true) { dialogContent ->
                    val dialogBuilder = DialogBuilder(dialogContent as DialogContent)
                    dialogBuilder.positiveText = getString(R.string.close)
                    MessageDialog.newInstance(dialogBuilder).showForResult(this, requestCode)
                }
            }
        }
    }

    private fun unbindFromService() {
        // Without an activity the messenger is left as it is. Otherwise it is unbound and cleared.
        val activity = activity ?: return
        val msr = ticketServiceClientMessenger
        if (msr != null) {
            msr.unbind(activity.applicationContext)
        }
        ticketServiceClientMessenger = null
    }

    private fun validateTimeAndTicket(callback: () -> Unit) {
        val context = context
        // Closes the screen when there is no view or context. Otherwise it asks the server whether
        // the ticket is valid, and ValidateCallback receives callback and the offline page
        // controller.
        if (view == null || context == null) {
            AppLog.e(TAG, "Insanity check failed - checkTicketValid")
            finishActivity()
            return
        }

        val currentTicket = ticket.ticket

        val dbCallback = ValidateCallback(
            context,
            this,
            callback,
            mDialogController,
            mOfflinePageController
        )

        TicketRequests.checkTicketValid(currentTicket, dbCallback)
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back is consumed only when this activity is the task root, and it then goes to the
            // purchase list. Returning false leaves the key to the caller.
            KeyEvent.KEYCODE_BACK -> {
                val defaultReturn = true
                val activity = activity
                if (activity != null && activity.isTaskRoot) {
                    doNavigateUp()
                    return defaultReturn
                }
            }
        }

        return false
    }

    private fun setupRealtimeFavoritesView() {
        // The realtime departures view is set up only for pending or valid tickets; other statuses
        // leave it as inflated.
        when (TicketHelper.currentStatus(ticket)) {
            TicketStatus.PENDING, TicketStatus.VALID -> {
                val realtimeDeparturesView =
                    requireView().findViewById<RealtimeDeparturesView>(R.id.realtime_departures_view)

                realtimeDeparturesView.setup(
                    mDialogController,
                    false,
                    TicketEventLogger.RealtimeFavoriteSource.TICKET_CHANGE
                )
            }
            else -> {
            }
        }
    }

    /**
     * Routes the card panel's buttons. Cancel, delete, start now and set expiration first ask for
     * confirmation. Change zones opens the bottom sheet, and refresh redraws, which may start a
     * daily update. Change start date, repeat purchase and additional ticket start their flows
     * directly.
     */
    private val onPanelAction = object : TicketCardPanel.Callback {

        override fun onChangeZones() = doOpenChangeZonesBottomFragment()

        override fun onSetExpirationDate() = displayConfirmSetExpirationDate()

        override fun onRefresh() {
            fetchSecureTicket(
                afterFetch = { ticket ->
                    redraw(ticket, false)
                }
            )
        }

        override fun onStartNow() = displayConfirmStartTicketNow()

        override fun onChangeStartDate() = startActivityChangeStartDate()

        override fun onRepeatPurchase() = doRepeatPurchase()

        override fun onPurchaseAdditionalTicket() = startActivityPurchaseAdditionalTicket()

        override fun onCancel() = displayConfirmCancelDialog()

        override fun onDelete() = displayConfirmDeleteTicketDialog()
    }

    companion object {

        /**
         * Log tag for this fragment, also used in the handler's log line.
         */
        val TAG = ViewTicketFragment::class.java.name

        private const val SERVICE_EXCEPTION = "serviceException"
        /**
         * Short keys: one for the saved load-time status flag and one for the inspection flag in
         * createIntent.
         */
        private const val PENDING_OR_VALID_ON_LOAD = "prol"
        private const val DISPLAY_INSPECTION_DIALOG = "did"

        /**
         * Builds the intent for ViewTicketActivity. It puts the ticket bundle under the key the
         * ticket getter reads, adds the inspection flag, and, when given, an exception bundle that
         * handleIntentExceptions shows.
         */
        fun createIntent(
            context: Context,
            ticket: TicketWrapper,
            displayInspectionDialog: Boolean = false,
            exception: Bundle? = null
        ): Intent {
            val intent = Intent(context, ViewTicketActivity::class.java)
            intent.putExtra(TicketWrapper.bundleKey(), ticket.toBundle())
            intent.putExtra(DISPLAY_INSPECTION_DIALOG, displayInspectionDialog)
            exception?.let { intent.putExtra(SERVICE_EXCEPTION, it) }

            return intent
        }
    }
}

// The names this fragment uses for callbacks of this package (the classes that stand for them).
internal typealias CancelCallback = CancelTicketTask
/**
 * The fragment body uses only these alias names, so pointing one at another class changes just the
 * right-hand side here.
 */
internal typealias DeleteCallback = NavigateUpTask
internal typealias RepeatCallback = PurchaseConfirmTask
internal typealias ReceiptCallback = SendReceiptTask
internal typealias TicketCallback = TicketListTask
internal typealias ValidateCallback = ViewTicketErrorCallback
internal typealias ZonesCallback = ChangeZonesCallback
