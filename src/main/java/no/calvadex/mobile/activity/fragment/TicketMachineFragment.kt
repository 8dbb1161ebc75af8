/*
 * Runs the ticket-machine step of a purchase: it keeps a NewPurchaseDetails request, sets up a
 * TicketMachineController with error, offline and snackbar helpers, and moves on once the request
 * is complete. The request is cached in a field but also copied into the activity intent and the
 * saved-state bundle under one key, so it survives recreation. The controller reports changes
 * through onModuleUpdated; when a discount is set and nothing is loading, the fragment opens the
 * next screen and finishes the activity. Which screen comes next depends on whether an associated
 * ticket exists and whether the activity was opened for editing.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.activity.TicketMachineActivity
import no.calvadex.mobile.base.AssociatePurchasePrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.controller.fragment.TicketMachineController
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.model.SnackbarController
import no.calvadex.mobile.view.module.ticketMachine.RouteCard

class TicketMachineFragment :
    FragmentControllerBase() {
    /**
     * Null until the getter first fills it from the intent or setNewTicketReq assigns it.
     */
    private var _newTicketReq: NewPurchaseDetails? = null

    // Falls back to the request passed in the activity intent.
    private val newTicketReq: NewPurchaseDetails
        get() {
            // Throws IllegalStateException when the field is empty and no activity or intent extra
            // is available, for example before the fragment is attached.
            return _newTicketReq ?: NewPurchaseDetails(
                activity?.intent?.getBundleExtra(
                    NewPurchaseDetails.getClassName()
                ) ?: throw IllegalStateException()
            ).also {
                _newTicketReq = it
            }
        }

    private fun setNewTicketReq(value: NewPurchaseDetails) {
        _newTicketReq = value
        // Keeps the intent extra in step with the field, so the getter's fallback always yields
        // the latest request.
        activity?.intent?.putExtra(NewPurchaseDetails.getClassName(), value.toBundle())
    }

    private lateinit var moduleController: TicketMachineController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restoring here, before the controller is built, means the controller gets the saved
        // request rather than the one from the original intent.
        savedInstanceState?.getBundle(NewPurchaseDetails.getClassName())?.also {
            setNewTicketReq(NewPurchaseDetails(it))
        }
        val exceptionDialogHelper = addController(
            ExceptionDialogHelper(
                this,
                errorMessageReader
            )
        )
        val offlineSnackbarController = addController(OfflineSnackbarController(this))
        val offlinePageController = addController(
            OfflinePageController(this, R.id.layout_root)
        )
        val snackbarController = SnackbarController()
        moduleController = addController(
            TicketMachineController(
                this,
                exceptionDialogHelper,
                offlineSnackbarController,
                offlinePageController,
                snackbarController,
                newTicketReq
            ) { onModuleUpdated() }
        )
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(NewPurchaseDetails.getClassName(), newTicketReq.toBundle())
        super.onSaveInstanceState(outState)
    }

    private fun onModuleUpdated() {
        // Copies the possibly changed request back into the intent.
        setNewTicketReq(newTicketReq)

        // Needs the view to exist: view!! throws if the callback arrives without one. The button
        // stays disabled until a discount is chosen.
        view!!.findViewById<Button>(ViewIds.next_btn).isEnabled =
            newTicketReq.hasDiscount()

        // When all data is present, open the next screen and finish this one.
        if (newTicketReq.hasDiscount() && !moduleController.showLoading()) {
            startNextActivity()
            // Zero resources turn off the transition animation, so the swap to the next screen is
            // not visible.
            @Suppress("DEPRECATION")
            activity?.overridePendingTransition(0, 0)
            activity?.finish()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            viewGroup: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(
            R.layout.ticket_machine_fragment, viewGroup, false
        ) as ViewGroup
        v.findViewById<Button>(ViewIds.next_btn).setOnClickListener {
            startNextActivity()
        }
        return v
    }

    private fun startNextActivity() {
        val ctx = context ?: return
        // The associated details are stored before any branch, so every path below persists them
        // first.
        AssociatePurchasePrefs.storeAssociatedDetails(ctx, newTicketReq)
        // Without an associated ticket, the confirm screen opens while loading and this activity
        // stays. Otherwise it opens only outside edit mode, and the activity then finishes, so in
        // edit mode it just closes. With an associated ticket, the controller handles the step.
        if (newTicketReq.associatedTicket == null) {
            if (moduleController.showLoading()) {
                startActivityConfirmPurchase()
                return
            }
            val act = activity ?: return
            if (!act.intent.getBooleanExtra(EDIT_PURCHASE, false)) {
                startActivityConfirmPurchase()
            }
            act.finish()
        } else {
            moduleController.onRouteBought()
        }
    }

    private fun startActivityConfirmPurchase() {
        val act = activity ?: return
        // Prevents a confirm screen being launched from an activity that is already closing.
        if (!act.isFinishing) {
            startActivity(ConfirmPurchaseFragment.createActivityIntent(act, newTicketReq))
        }
    }

    val routeCard: RouteCard?
        get() {
            // Null when the controller has no inner controller.
            return moduleController.controller?.routeCard
        }

    companion object {
        /**
         * Intent extra key; getBooleanExtra reads false when the extra is absent.
         */
        private const val EDIT_PURCHASE = "ep"

        fun createIntent(
                context: Context,
                purchaseRequest: NewPurchaseDetails,
                editPurchase: Boolean
        ): Intent {
            val intent = Intent(context, TicketMachineActivity::class.java)
            // Uses the same class-name key that onCreate and the newTicketReq getter read.
            intent.putExtra(NewPurchaseDetails.getClassName(), purchaseRequest.toBundle())
            intent.putExtra(EDIT_PURCHASE, editPurchase)
            return intent
        }
    }
}
