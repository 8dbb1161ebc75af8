/*
 * Runs long ticket and payment jobs in a background service and reports each outcome to whichever
 * screen asked for it. A caller starts the service with an intent built by one of the companion
 * factories, which put a Command name under "cmd" and its parameters under "data". onStartCommand
 * parses that, shows a foreground notification and launches one AbstractAppServerAsyncTask whose
 * loadData does the network and storage work. The task's hooks turn results, errors and progress
 * into Messages sent through clientRegistry to a named client class. Clients bind through the
 * Messenger from onBind and register or unregister via ServiceHandler. Only one task may run at a
 * time, tracked in currentTask.
 */
package no.calvadex.mobile.service.ticket

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment
import no.calvadex.mobile.activity.fragment.ConfirmUsePickupCodeFragment
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment
import no.calvadex.mobile.activity.fragment.ViewTicketFragment
import no.calvadex.mobile.api.OrderApi
import no.calvadex.mobile.api.RestClient
import no.calvadex.mobile.api.PrePurchaseApi
import no.calvadex.mobile.api.TicketApi
import no.calvadex.mobile.api.TicketListApi
import no.calvadex.mobile.controller.fragment.RestoreController
import no.calvadex.mobile.db.query.TicketFilter
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.loader.AbstractAppServerAsyncTask
import no.calvadex.mobile.favorites.SecurityServiceManager
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.payment.PaymentStore
import no.calvadex.mobile.purchase.TicketService
import no.calvadex.mobile.model.ClientInfo
import no.calvadex.mobile.model.ConfirmationState
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.OnMoveListener
import no.calvadex.mobile.model.PaymentReference
import no.calvadex.mobile.model.SyncType
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.cache.data.PaymentTypeCache
import no.calvadex.mobile.model.payment.AppInstalledPayment
import no.calvadex.mobile.model.ticket.PagingState
import no.calvadex.mobile.model.ticket.SearchState
import no.calvadex.mobile.model.payment2.PurchaseOrder
import no.calvadex.mobile.model.payment2.SavedPaymentMethod
import no.calvadex.mobile.base.ConsentPrefs
import no.calvadex.mobile.base.FareLimitPrefs
import no.calvadex.mobile.base.PasswordPrefs
import no.calvadex.mobile.base.RegistrationPrefs
import no.calvadex.mobile.service.ServiceServerMessenger
import no.calvadex.mobile.service.ticket.request.ConfirmPhoneRequest
import no.calvadex.mobile.service.ticket.request.TicketRequest
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.NotificationChannels
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.analytics.TicketAnalytics
import java.lang.ref.WeakReference
import java.util.ArrayList

class TicketForegroundService : Service() {

    /**
     * Each constant's name travels as the "cmd" string extra and is turned back into a constant
     * with valueOf in onStartCommand, so renaming a constant changes what intents must carry.
     */
    enum class Command {
        DO_PURCHASE,
        CHANGE_START_DATE,
        DAILY_UPDATE,
        DO_RESTORE,
        DOWNLOAD_TICKET_CS,
        DOWNLOAD_PRE_PURCHASED_TICKET,
        CHANGE_EXPIRATION_DATE,
        CHANGE_ZONES
    }

    /**
     * Created in onCreate around a Messenger for handler, so it is null only before onCreate;
     * every task hook and the handler reach clients through it by class name.
     */
    var clientRegistry: ServiceServerMessenger? = null

    /**
     * Created in onCreate; it receives the register, unregister and visibility messages that
     * clients send through the binder returned by onBind.
     */
    protected lateinit var handler: ServiceHandler
    /**
     * Holds the most recently started task; hasRunningTask reads it to refuse a second command and
     * to decide whether the service may stop when the last client leaves.
     */
    private var currentTask: AsyncTask<Bundle?, *, *>? = null

    /**
     * Builds the handler first, because the ServiceServerMessenger wraps a Messenger over it and
     * onBind hands out that Messenger's binder.
     */
    override fun onCreate() {
        Logger.logInfo(LOG_TAG, "Creating new Ticket service")

        Logger.detectDebuggable(applicationContext)

        super.onCreate()
        handler = ServiceHandler(this)
        clientRegistry = ServiceServerMessenger(Messenger(handler))
    }

    /**
     * Every path returns the superclass result, so the service's restart mode is the Service
     * default whatever command ran or was rejected.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.logInfo(LOG_TAG, "Starting service")

        // A null intent carries no command, so nothing runs.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }

        // Get/verify name of command
        val cmdStr = intent.getStringExtra("cmd")

        // A missing or empty "cmd" extra is ignored rather than parsed, since valueOf would throw
        // on it.
        if (TextUtils.isEmpty(cmdStr)) {
            return super.onStartCommand(intent, flags, startId)
        }

        // While the current task is still RUNNING a new command is dropped, not queued; the caller
        // gets no message about the rejection.
        if (hasRunningTask()) {
            Logger.logDebug(LOG_TAG, "Cannot run, last task not completed!")
            return super.onStartCommand(intent, flags, startId)
        }

        // Find the given enumeration value
        val command = Command.valueOf(cmdStr!!)
        Logger.logInfo(LOG_TAG, "Starting service command $command")

        // Get data-bundle (if any)
        val data = intent.getBundleExtra("data")

        // Every branch follows the same pattern: show a notification, rebuild its parameters from
        // data, start one task with them as a Bundle, and store that task in currentTask before
        // execute. Each task's onTaskFinished calls stopForeground(true) to remove the
        // notification.
        when (command) {
            TicketForegroundService.Command.DO_PURCHASE -> {
                // Create a notification
                showForegroundNotification(getString(R.string.fservice_purchase_title))

                // createPurchaseIntent nests the order under PurchaseOrder.TAG, so data must be
                // present here; this instance is kept for the fingerprint check near the end of
                // loadData, while the task builds its own PurchaseOrder from the bundle passed to
                // execute.
                val requestedOrder = PurchaseOrder(data!!.getBundle(PurchaseOrder.TAG))

                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {

                    // Filled at the start of loadData and read by the other hooks to send the
                    // order's current state back to the purchase screen.
                    private var purchaseOrder: PurchaseOrder? = null

                    // Runs the purchase in up to three stages: create the order if its payment
                    // bundle is missing or unfinished, complete it when the confirmation URL
                    // points at the complete-order method, then fetch and confirm the ticket. If
                    // the order needs external payment input it stops after the first stage with a
                    // null value.
                    override fun loadData(data: Bundle): Holder<ConfirmationState> {
                        Logger.logInfo(LOG_TAG, "doPurchase")

                        purchaseOrder = PurchaseOrder(data)

                        // A paymentBundle that is already completed skips order creation, so a
                        // retried purchase whose bundle was completed does not add a second order.
                        if (purchaseOrder!!.paymentBundle == null || !purchaseOrder!!.paymentBundle!!.isCompleted()) {
                            Logger.logInfo(LOG_TAG, "addOrder")

                            val addRequest = ClientInfo.create(applicationContext)
                            // The fingerprint is updated from the order's authentication before
                            // addOrder is called.
                            SecurityServiceManager.updateFingerprint(applicationContext, purchaseOrder!!.authentication)
                            val orderHolder = OrderApi.Factory.addOrder(addRequest, purchaseOrder!!)

                            // The new payment bundle is stored on the order before the URL check,
                            // so the PAYMENT_INPUT_REQUESTED message below carries it.
                            purchaseOrder!!.paymentBundle = orderHolder.value

                            // Does the order need external payment input from the user?
                            if (!orderHolder.value!!.paymentUrl.isEmpty()) {
                                Logger.logInfo(LOG_TAG, "PaymentUrl not empty")

                                val extraData = Bundle()
                                extraData.putBundle(PurchaseOrder.TAG, purchaseOrder!!.toBundle())
                                clientRegistry!!.send(PaymentMessage.toMessage(PaymentMessage.PAYMENT_INPUT_REQUESTED, extraData),
                                        ConfirmPurchaseFragment::class.java.name)

                                // We are done here
                                return Holder<ConfirmationState>(null, orderHolder.label)

                            }
                        }

                        // From here on paymentBundle is set: either it was completed on entry or
                        // addOrder just filled it.
                        assert(purchaseOrder!!.paymentBundle != null)

                        // Only a confirmation URL containing "Order/CompleteOrder" takes this
                        // branch; any other URL goes straight to the ticket-URL fallback and the
                        // ticket fetch.
                        if (purchaseOrder!!.paymentBundle!!.paymentConfirmationUrl.contains(API_COMPLETE_ORDER_METHOD_URI)) {
                            Logger.logInfo(LOG_TAG, "completeOrder")

                            val clientInfo = ClientInfo.create(applicationContext)
                            // Expired cached payment types are accepted; if the cache has no value
                            // at all the task fails with IllegalStateException, which reaches
                            // onTaskFailed.
                            val paymentTypes = CacheServiceManager.getCache<PaymentTypeCache>(applicationContext,
                                    CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED),
                                    null).value as PaymentTypeCache? ?: throw IllegalStateException()

                            // Complete the order
                            OrderApi.Factory.PaymentReferenceRequest(clientInfo, purchaseOrder!!.paymentBundle!!.paymentConfirmationUrl, purchaseOrder!!, paymentTypes).sendToServer(RestClient.HttpMethod.GET)
                            // The reference is read from the payment bundle after the
                            // complete-order request has been sent to the server with GET.
                            val refInfo = purchaseOrder!!.paymentBundle?.getPaymentReference()


                            // Save the payment reference immediately
                            if (refInfo != null) {
                                val filter = TicketFilter()
                                filter.setId(refInfo.id)

                                // Looks up a stored payment with the same id, accepting an expired
                                // entry.
                                val cachedPayments = PaymentStore.queryFirstPayment(applicationContext, filter,
                                        CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED)
                                val same = cachedPayments?.value

                                // When the stored payment equals the new one, the custom name is
                                // copied over and the stored object is saved again before the new
                                // reference itself is saved below.
                                if (same != null && same == refInfo) {
                                    refInfo.copyCustomName(same)

                                    // Save updated PaymentReference
                                    PaymentStore.saveReferences(applicationContext, same)

                                }

                                // Only for orders flagged resetPassword: stored payments are
                                // counted and the last-saved mark is set.
                                if (purchaseOrder!!.resetPassword) {
                                    PaymentStore.countMatchingPayments(applicationContext, TicketFilter())

                                    PasswordPrefs.setLastSaved(applicationContext)
                                }

                                // Put the PaymentReference in the db
                                PaymentStore.saveReferences(applicationContext, refInfo)

                            }

                            // Notify about the saved payment reference, if any
                            val refInfo2 = purchaseOrder!!.paymentBundle!!.getPaymentReference()

                            if (refInfo2 != null) {
                                PasswordPrefs.setLastSaved(applicationContext)

                                // The setting is switched on only when it is off and the order the
                                // caller sent asked for fingerprint authentication.
                                if (!ConsentPrefs.ConsentPrefsHelper.isIaEnabled(applicationContext)
                                        && requestedOrder.authentication != null
                                        && requestedOrder.authentication!!.biometric.fingerprint) {
                                    ConsentPrefs.ConsentPrefsHelper.setIaEnabled(applicationContext, true)
                                }

                                // The saved reference goes to the purchase screen under the key
                                // "PaymentReference".
                                val extraData = Bundle()
                                extraData.putBundle("PaymentReference", refInfo2.toBundle())
                                clientRegistry!!.send(PaymentMessage.toMessage(PaymentMessage.NEW_PAYMENT_REFERENCE_SAVED, extraData),
                                        ConfirmPurchaseFragment::class.java.name)
                            }
                        }


                        // Applies the same fingerprint rule to the task's own order on every path
                        // that reaches this point, including orders that skipped the
                        // complete-order branch.
                        val authentication = purchaseOrder!!.authentication
                        if (authentication != null && authentication.biometric.fingerprint) {
                            if (!ConsentPrefs.ConsentPrefsHelper.isIaEnabled(applicationContext)) {
                                ConsentPrefs.ConsentPrefsHelper.setIaEnabled(applicationContext, true)
                            }
                        }


                        // Use the confirmation url as ticket url when none was returned
                        if (TextUtils.isEmpty(purchaseOrder!!.paymentBundle!!.ticketUrl)
                                && purchaseOrder!!.paymentMethod!!.type is AppInstalledPayment) {
                            purchaseOrder!!.paymentBundle!!.setTicketUrl(purchaseOrder!!.paymentBundle!!.paymentConfirmationUrl)
                            // Save reference for the external payment
                            if (purchaseOrder!!.paymentMethod!!.type is AppInstalledPayment
                                    && purchaseOrder!!.paymentMethod is SavedPaymentMethod) {
                                PaymentStore.saveReferences(applicationContext,
                                        PaymentReference.create(purchaseOrder!!.paymentMethod!!.type))
                            }
                        }


                        // The ConfirmationState holder returned here becomes the task result that
                        // onTaskSucceeded forwards.
                        val ticketHolder = TicketService.Companion.fetchAndConfirmTicket(applicationContext,
                                purchaseOrder!!.paymentBundle!!.ticketUrl, -1, true)

                        // Publish ecommerce purchase event
                        Analytics.AnalyticsEvents.logEcommercePurchase(context, purchaseOrder!!)
                        TicketAnalytics.TicketEvents.logTicketPurchased(context, purchaseOrder!!)


                        // Paying with a stored reference stamps it with the current time in
                        // milliseconds and writes it back, so its last use is recorded.
                        if (purchaseOrder!!.paymentMethod is PaymentReference) {
                            val selfAuth = purchaseOrder!!.paymentMethod as PaymentReference
                            selfAuth.lastUsed = System.currentTimeMillis()
                            // Save used in db
                            PaymentStore.saveReferences(context, selfAuth)
                        }

                        return ticketHolder
                    }

                    // Sends LOST_NETWORK to the purchase screen together with the order as it
                    // stands, including any payment bundle created in loadData.
                    override fun onTaskComplete() {
                        val extraData = Bundle()
                        extraData.putBundle(PurchaseOrder.TAG, purchaseOrder!!.toBundle())
                        clientRegistry!!.send(PaymentMessage.toMessage(PaymentMessage.LOST_NETWORK, extraData),
                                ConfirmPurchaseFragment::class.java.name)
                    }

                    // Only the last collected exception is forwarded; sendVisible is used here
                    // instead of send.
                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        val exception = exceptions[exceptions.size - 1]
                        val extraData = Bundle()
                        extraData.putBundle(PurchaseOrder.TAG, purchaseOrder!!.toBundle())
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.sendVisible(PaymentMessage.toMessage(PaymentMessage.EXCEPTION, extraData),
                                ConfirmPurchaseFragment::class.java.name)
                    }

                    // A null value is the external-payment case from loadData, which has already
                    // sent its own message.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value == null) {
                            return
                        }
                        val confirm = result.value
                        val extraData = Bundle()
                        extraData.putBundle("FetchTicketResponse", confirm!!.toBundle())
                        clientRegistry!!.send(PaymentMessage.toMessage(PaymentMessage.PURCHASE_SUCCESS_VIEW_TICKET, extraData),
                                ConfirmPurchaseFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(requestedOrder.toBundle())
            }
            // The outer request is kept so onTaskComplete can send the same parameters back under
            // "CTSD" along with the command name.
            TicketForegroundService.Command.CHANGE_START_DATE -> {
                showForegroundNotification(getString(R.string.fservice_change_date_title))

                val request = TicketUpdateParams(data)

                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {

                    // Rebuilds the parameters from the bundle passed to execute and lets
                    // TicketService change the ticket's start date.
                    override fun loadData(data: Bundle): Holder<ConfirmationState> {
                        val request = TicketUpdateParams(data)

                        return TicketService.INSTANCE.changeTicketStart(context, request)
                    }

                    override fun onTaskComplete() {
                        val extraData = Bundle()
                        extraData.putString("cmd", Command.CHANGE_START_DATE.name)
                        extraData.putBundle("CTSD", request.toBundle())

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.LOST_NETWORK, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    // Only the last collected exception is reported.
                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        showError(exceptions[exceptions.size - 1])
                    }

                    // A result carrying a serviceException counts as an error, and RELOAD_TICKET
                    // is then not sent.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value!!.serviceException != null) {
                            showError(result.value!!.serviceException!!.exception)
                            return
                        }

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.RELOAD_TICKET, null),
                                ViewTicketFragment::class.java.name)
                    }

                    // Uses sendVisible, whereas the showError helpers of the later ticket branches
                    // use send.
                    private fun showError(exception: Exception) {
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.sendVisible(TicketEvent.toMessage(TicketEvent.EXCEPTION, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(request.toBundle())
            }
            // Refreshes one ticket from its URL and passenger count.
            TicketForegroundService.Command.DAILY_UPDATE -> {
                showForegroundNotification(getString(R.string.fservice_daily_update))

                val request = TicketViewParams(data)

                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {

                    override fun loadData(data: Bundle): Holder<ConfirmationState> {
                        val request = TicketViewParams(data)

                        return TicketService.INSTANCE.refreshTicket(context,
                                request.passengerCount, request.ticketUrl)
                    }

                    // Sends the command name and the request under TicketViewParams' class name,
                    // so the ticket screen can rebuild the same refresh.
                    override fun onTaskComplete() {
                        val extraData = Bundle()
                        extraData.putString("cmd", Command.DAILY_UPDATE.name)
                        extraData.putBundle(TicketViewParams.getClassName(), request.toBundle())

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.LOST_NETWORK, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        showError(exceptions[exceptions.size - 1])
                    }

                    // A serviceException is reported and RELOAD_TICKET is not sent.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value!!.serviceException != null) {
                            showError(result.value!!.serviceException!!.exception)
                            return
                        }

                        val extraData = Bundle()
                        // The requested follow-up action, when there is one, rides along with
                        // RELOAD_TICKET as its enum name.
                        if (request.onUpdateAction != null) {
                            extraData.putString(TicketViewParams.UpdateAction.getClassName(), request.onUpdateAction!!.name)
                        }
                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.RELOAD_TICKET, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    private fun showError(exception: Exception) {
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.EXCEPTION, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(request.toBundle())
            }
            // Rebuilds the saved purchases and tickets for a user from a TicketRequest and reports
            // progress to the restore controller.
            TicketForegroundService.Command.DO_RESTORE -> {
                showForegroundNotification(getString(R.string.fservice_restore_title))

                val request = TicketRequest.fromBundle(data)

                object : AbstractAppServerAsyncTask<PagingState>(baseContext) {

                    // Fetches the search result, stores the returned zones as payment references,
                    // sets the fare-limit value from the result's radius and downloads each stop's
                    // ticket with retries, reporting each step through onMove.
                    override fun loadData(data: Bundle): Holder<PagingState> {
                        val request = TicketRequest.fromBundle(data)

                        // Reports the restore progress to the client
                        val callback = object : OnMoveListener {
                            // Each call sends a DISPLAY_PROGRESS_BAR message with "pos" and "tot"
                            // to the restore controller.
                            override fun onMove(position: Int, total: Int) {
                                val extraData = Bundle()
                                extraData.putInt("pos", position)
                                extraData.putInt("tot", total)
                                clientRegistry!!.send(SummaryMessage.toMessage(SummaryMessage.DISPLAY_PROGRESS_BAR, extraData),
                                        RestoreController::class.java.name)
                            }
                        }

                        val clientInfo = ClientInfo.create(context)
                        // The cache holder itself is used here, and its value is cast to
                        // PaymentTypeCache? for getTickets.
                        val paymentTypes = CacheServiceManager.getCache<PaymentTypeCache>(context,
                                CacheKey(CachedData.DataType.PAYMENT_TYPES, CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED),
                                null)

                        val searchHolder = TicketApi.getTickets(clientInfo, request, paymentTypes.value as PaymentTypeCache?)

                        // After a phone-confirmation request the phone number is marked saved and
                        // the cached actions and payment types are invalidated, so later reads
                        // fetch them again.
                        if (request is ConfirmPhoneRequest) {
                            RegistrationPrefs.RegistrationPrefsHelper.setPhoneNumberSaved(true, context)
                            CacheServiceManager.invalidateCache(context, CachedData.DataType.ACTIONS)
                            CacheServiceManager.invalidateCache(context, CachedData.DataType.PAYMENT_TYPES)
                        }

                        // A search result with no value fails the task with AppException, before
                        // any references are saved.
                        val searchState = searchHolder.value as SearchState? ?: throw AppException()

                        FareLimitPrefs.setFareLimitPassword(context, searchState.radius)

                        // The count returned for the saved zones becomes the imported count in the
                        // summary.
                        val importedCount = PaymentStore.saveReferences(context,
                                *searchState.zones.toTypedArray())

                        val lastSaved = PasswordPrefs.getLastSaved(context)
                        // A stored value of zero means no last-saved time was recorded yet, so one
                        // is set now; an existing value is kept.
                        if (lastSaved == 0L) {
                            PasswordPrefs.setLastSaved(context)
                        }

                        // Fetch all the tickets.
                        TicketService.INSTANCE.fetchTicketsWithRetry(context,
                                callback, searchState.stops)

                        // The summary holds the number of stops, the imported count and the
                        // enabled flag; for example three stops and two imported references give
                        // PagingState(3, 2, enabled).
                        val pagingState = PagingState(searchState.stops.size, importedCount, searchState.enabled)

                        return Holder(pagingState, searchHolder.label)
                    }

                    override fun onTaskComplete() {
                        clientRegistry!!.send(SummaryMessage.toMessage(SummaryMessage.LOST_NETWORK, null), RestoreController::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        val exception = exceptions[exceptions.size - 1]
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.send(SummaryMessage.toMessage(SummaryMessage.EXCEPTION, extraData), RestoreController::class.java.name)
                    }

                    // The summary reaches the restore controller under "ReconstructSummary".
                    override fun onTaskSucceeded(result: Holder<PagingState>) {
                        val extraData = Bundle()
                        extraData.putBundle("ReconstructSummary", result.value!!.toBundle())
                        clientRegistry!!.send(SummaryMessage.toMessage(SummaryMessage.SUMMARY, extraData), RestoreController::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(request.toBundle())
            }
            // Downloads the full ticket list for this client and then each ticket, reporting
            // progress to the pickup-code screen.
            TicketForegroundService.Command.DOWNLOAD_TICKET_CS -> {
                showForegroundNotification(getString(R.string.fservice_download_cs_title))

                object : AbstractAppServerAsyncTask<Unit>(baseContext) {
                    override fun loadData(data: Bundle?): Holder<Unit> {
                        // Reports the download progress to the client
                        val callback = object : OnMoveListener {
                            override fun onMove(position: Int, total: Int) {
                                val extraData = Bundle()
                                extraData.putInt("pos", position)
                                extraData.putInt("tot", total)
                                clientRegistry!!.send(TicketListMessage.toMessage(TicketListMessage.DISPLAY_PROGRESS_BAR, extraData),
                                        EnterPickupCodeFragment::class.java.name)
                            }
                        }

                        // No parameters are needed; the data bundle is null for this command.
                        val confirmationsHolder = TicketListApi.fetchTicketList(ClientInfo.create(context))

                        val confirmations = confirmationsHolder.value

                        // A null list skips the downloads but still returns a successful Unit
                        // result, so VIEW_TICKET_LIST is sent either way.
                        if (confirmations != null) {
                            TicketService.INSTANCE.fetchTicketsWithRetry(context, callback, confirmations)
                        }

                        return Holder(Unit, confirmationsHolder.label)
                    }

                    override fun onTaskComplete() {
                        clientRegistry!!.send(TicketListMessage.toMessage(TicketListMessage.LOST_NETWORK, null),
                                EnterPickupCodeFragment::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        val exception = exceptions[exceptions.size - 1]
                        val data = Bundle()
                        data.putSerializable("exception", exception)
                        clientRegistry!!.send(TicketListMessage.toMessage(TicketListMessage.EXCEPTION, data),
                                EnterPickupCodeFragment::class.java.name)
                    }

                    override fun onTaskSucceeded(result: Holder<Unit>) {
                        clientRegistry!!.send(TicketListMessage.toMessage(TicketListMessage.VIEW_TICKET_LIST, null),
                                EnterPickupCodeFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(null as Bundle?)
            }

            // Resolves a pickup code to a confirmation URL, then fetches and confirms that one
            // ticket.
            TicketForegroundService.Command.DOWNLOAD_PRE_PURCHASED_TICKET -> {

                showForegroundNotification(getString(R.string.fservice_download_cs_title))
                // createPrePurchasedIntent stores the code under "pickupCode"; it is copied into a
                // fresh bundle for the task below.
                val pickupCode = data!!.getString("pickupCode")
                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {
                    override fun loadData(data: Bundle): Holder<ConfirmationState> {

                        val pickupCode = data.getString("pickupCode")
                        val confirmationUrlHolder = PrePurchaseApi.getPrePurchasedTicket(ClientInfo.create(context), pickupCode!!)
                        // A missing confirmation URL fails the task with AppException before any
                        // ticket is fetched.
                        val confirmationUrl = confirmationUrlHolder.value ?: throw AppException()
                        return TicketService.Companion.fetchAndConfirmTicket(context!!, confirmationUrl, -1, false)
                    }

                    override fun onTaskComplete() {
                        clientRegistry!!.send(TicketDetailMessage.toMessage(TicketDetailMessage.LOST_NETWORK, null),
                                ConfirmUsePickupCodeFragment::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        showError(exceptions[exceptions.size - 1])
                    }

                    // On success the stored ticket's bundle is the message data itself, not nested
                    // under a key.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value!!.serviceException != null) {
                            showError(result.value!!.serviceException!!.exception)
                            return
                        }

                        val confirmationState = result.value!!
                        clientRegistry!!.send(TicketDetailMessage.toMessage(TicketDetailMessage.VIEW_TICKET,
                                confirmationState.storedTicket.toBundle()), ConfirmUsePickupCodeFragment::class.java.name)
                    }

                    private fun showError(exception: Exception) {
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.send(TicketDetailMessage.toMessage(TicketDetailMessage.EXCEPTION, extraData),
                                ConfirmUsePickupCodeFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }
                }.also {
                    currentTask = it
                }.execute(Bundle().also { it.putString("pickupCode",pickupCode) })

            }

            // Changes a ticket's expiration date through TicketService and then asks the ticket
            // screen to reload.
            TicketForegroundService.Command.CHANGE_EXPIRATION_DATE -> {
                showForegroundNotification(getString(R.string.terminate_ticket_loading))

                val request = TicketOrderParams(data)

                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {
                    override fun loadData(data: Bundle): Holder<ConfirmationState> {
                        val request = TicketOrderParams(data)

                        return TicketService.INSTANCE.changeExpirationDate(context, request)
                    }

                    // Sends the command name and the request under TicketOrderParams' class name
                    // to the ticket screen.
                    override fun onTaskComplete() {
                        val extraData = Bundle()
                        extraData.putString("cmd", Command.CHANGE_EXPIRATION_DATE.name)
                        extraData.putBundle(TicketOrderParams.getClassName(), request.toBundle())

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.LOST_NETWORK, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        showError(exceptions[exceptions.size - 1])
                    }

                    // A serviceException is reported instead of RELOAD_TICKET.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value!!.serviceException != null) {
                            showError(result.value!!.serviceException!!.exception)
                            return
                        }

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.RELOAD_TICKET, null),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }

                    private fun showError(exception: Exception) {
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.EXCEPTION, extraData),
                                ViewTicketFragment::class.java.name)
                    }
                }.also {
                    currentTask = it
                }.execute(request.toBundle())
            }

            // Changes the zones of a ticket through TicketService.
            TicketForegroundService.Command.CHANGE_ZONES -> {
                showForegroundNotification(getString(R.string.change_zones_loading))

                val request = ChangeTicketZonesRequest(data)

                object : AbstractAppServerAsyncTask<ConfirmationState>(baseContext) {
                    override fun loadData(data: Bundle): Holder<ConfirmationState> {
                        val request = ChangeTicketZonesRequest(data)
                        return TicketService.INSTANCE.changeZones(context, request)
                    }

                    // Sends the command name and the request under ChangeTicketZonesRequest's
                    // class name to the ticket screen.
                    override fun onTaskComplete() {
                        val extraData = Bundle()
                        extraData.putString("cmd", Command.CHANGE_ZONES.name)
                        extraData.putBundle(ChangeTicketZonesRequest.getClassName(), request.toBundle())

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.LOST_NETWORK, extraData),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFailed(exceptions: ArrayList<Exception>) {
                        showError(exceptions[exceptions.size - 1])
                    }

                    // Success is reported as a CHANGE_ZONES event, not RELOAD_TICKET as in the
                    // date branches.
                    override fun onTaskSucceeded(result: Holder<ConfirmationState>) {
                        if (result.value!!.serviceException != null) {
                            showError(result.value!!.serviceException!!.exception)
                            return
                        }

                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.CHANGE_ZONES, null),
                                ViewTicketFragment::class.java.name)
                    }

                    override fun onTaskFinished() {
                        stopForeground(true)
                    }

                    private fun showError(exception: Exception) {
                        val extraData = Bundle()
                        extraData.putSerializable("exception", exception)
                        clientRegistry!!.send(TicketEvent.toMessage(TicketEvent.EXCEPTION, extraData),
                                ViewTicketFragment::class.java.name)
                    }
                }.also {
                    currentTask = it
                }.execute(request.toBundle())
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Puts the service in the foreground with a progress notification (Android O and newer).
     */
    private fun showForegroundNotification(title: CharSequence) {
        // Below API 26 no notification is shown and the service is not moved to the foreground;
        // onTaskFinished still calls stopForeground(true).
        if (Build.VERSION.SDK_INT < 26) {
            return
        }

        // The channels are created before building, so the "progress" channel exists when the
        // notification is posted.
        NotificationChannels.createNotificationChannels(this)

        val builder = NotificationCompat.Builder(this, "progress").apply {
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(title)
            setPriority(NotificationCompat.PRIORITY_MIN)
        }

        // Every command uses the same notification id, so a new command's notification replaces
        // the previous one.
        startForeground(SyncType.TICKET_ONGOING.code, builder.build())
    }

    /**
     * True only while the stored task has not been cancelled and its status is RUNNING; PENDING
     * and FINISHED tasks do not block a new command.
     */
    private fun hasRunningTask(): Boolean {
        val task = currentTask
        return task != null && !task.isCancelled && currentTask!!.status == AsyncTask.Status.RUNNING
    }

    /**
     * Clients talk to the service only through this Messenger's binder; there is no direct
     * interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return clientRegistry!!.messenger.binder
    }

    /**
     * Handles incoming messages from clients.
     */
    protected class ServiceHandler(service: TicketForegroundService) : Handler() {

        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()

            //Garbage collector has cleaned up reference
            if (service == null) {
                Logger.logDebug(LOG_TAG, "Garbage collector cleaned up reference to service")
                return
            }

            when (msg.what) {
                // The client is stored under its class name with its reply Messenger and
                // visibility, so task hooks can address it by name; anything queued for it is
                // flushed at once.
                33 -> {
                    // A client connects and registers itself with its visibility
                    val bundle = msg.data
                    val className = bundle.getString("className")
                    service.clientRegistry!!.clients.put(className,
                            service.clientRegistry!!.ClientRegistration(msg.replyTo, bundle.getBoolean("visible")))

                    // Check for pending data
                    service.clientRegistry!!.flushPending()
                }
                // The client's entry is removed by class name. The service stops itself only when
                // no client remains and no task is running, so a running purchase survives its
                // screen unbinding.
                34 -> {
                    // A client disconnects
                    service.clientRegistry!!.clients.remove(msg.data.getString("className"))

                    // no more clients?
                    if (service.clientRegistry!!.clients.isEmpty() && !service.hasRunningTask()) {
                        service.stopSelf()

                        Logger.logInfo(LOG_TAG, "No more clients, stopping service")
                    }
                }
                // Updates the stored visibility of a registered client and flushes queued
                // messages; an unknown class name is ignored.
                35 -> {
                    // A client reports whether it is visible
                    val bundle = msg.data
                    val name = bundle.getString("className")
                    val visible = bundle.getBoolean("visible")
                    val registration = service.clientRegistry!!.clients.get(name)
                    if (registration != null) {
                        registration.visible = visible

                        //messages waiting? flush pending
                        service.clientRegistry!!.flushPending()
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    companion object {

        private const val LOG_TAG = "TicketForegroundService"

        /**
         * Substring matched against the payment confirmation URL to decide whether the
         * complete-order request is needed.
         */
        private const val API_COMPLETE_ORDER_METHOD_URI = "Order/CompleteOrder"

        /**
         * Checks if an instance of this service is running.
         *
         * @param context The context.
         * @return True if there is a running instance.
         */
        @JvmStatic
        fun isServiceRunning(context: Context): Boolean {
            val manager = context
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

            if (manager != null) {
                // Scans every running service reported by the system and compares class names with
                // this service.
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (TicketForegroundService::class.java.name == service.service.className) {
                        return true
                    }
                }
            }

            return false
        }

        /** The ticket view's name for [isServiceRunning]. */
        @JvmStatic
        fun isRunning(context: Context): Boolean = isServiceRunning(context)

        /**
         * Puts the command name under "cmd" and the parameters under "data", the two extras
         * onStartCommand reads.
         */
        private fun createIntent(context: Context, command: Command, data: Bundle?): Intent {
            val intent = Intent(context, TicketForegroundService::class.java)
            intent.putExtra("cmd", command.name)
            intent.putExtra("data", data)
            return intent
        }

        @JvmStatic
        fun createPurchaseIntent(context: Context, purchaseOrder: PurchaseOrder): Intent {
            val data = Bundle()
            data.putBundle(PurchaseOrder.TAG, purchaseOrder.toBundle())
            return TicketForegroundService.createIntent(context, Command.DO_PURCHASE, data)
        }

        /**
         * The request bundle becomes the data extra directly; the branch rebuilds it with
         * TicketUpdateParams(data).
         */
        @JvmStatic
        fun createChangeStartDateIntent(context: Context, request: TicketUpdateParams): Intent {
            return TicketForegroundService.createIntent(context, Command.CHANGE_START_DATE, request.toBundle())
        }

        /**
         * The request bundle is read back in the branch with TicketOrderParams(data).
         */
        @JvmStatic
        fun createChangeExpirationDateIntent(context: Context, request: TicketOrderParams): Intent {
            return TicketForegroundService.createIntent(context, Command.CHANGE_EXPIRATION_DATE, request.toBundle())
        }

        /**
         * The request bundle is read back in the branch with ChangeTicketZonesRequest(data).
         */
        @JvmStatic
        fun createChangeZonesIntent(context: Context, request: ChangeTicketZonesRequest): Intent {
            return TicketForegroundService.createIntent(context, Command.CHANGE_ZONES, request.toBundle())
        }

        /**
         * The request bundle is read back in the branch with TicketViewParams(data).
         */
        @JvmStatic
        fun createDailyUpdateIntent(context: Context, request: TicketViewParams): Intent {
            return TicketForegroundService.createIntent(context, Command.DAILY_UPDATE, request.toBundle())
        }

        /**
         * The request bundle is read back with TicketRequest.fromBundle, so subclasses such as
         * ConfirmPhoneRequest must survive that round trip.
         */
        @JvmStatic
        fun createRestoreIntent(context: Context, request: TicketRequest): Intent {
            return createIntent(context, Command.DO_RESTORE, request.toBundle())
        }

        /**
         * No data is passed because the ticket-list download needs no parameters.
         */
        @JvmStatic
        fun createDownloadTicketIntent(context: Context): Intent {
            return createIntent(context, Command.DOWNLOAD_TICKET_CS, null)
        }

        /**
         * The code is stored under "pickupCode", the key the branch reads.
         */
        @JvmStatic
        fun createPrePurchasedIntent(context: Context, pickupCode: String): Intent {
            val data = Bundle()
            data.putString("pickupCode", pickupCode)
            return TicketForegroundService.createIntent(context, Command.DOWNLOAD_PRE_PURCHASED_TICKET, data)
        }
    }
}
