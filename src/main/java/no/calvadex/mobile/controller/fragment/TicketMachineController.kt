/*
 * Drives the ticket-machine purchase screen. Once the view exists, it picks the module controller,
 * makes sure the purchase holds a usable route and then lays out the modules. Routes that are not
 * yet a TicketSelection are resolved through a distance-info request whose callback replaces
 * newPurchaseDetails.route. The shared NewPurchaseDetails is the state every step reads and
 * writes. Activity results drive the later steps: 4047 reruns route setup, 4050 loads associable
 * tickets, 3054, 3055 and 3056 answer the association dialogs, and 3018 can hand the trip to
 * another screen.
 */
package no.calvadex.mobile.controller.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment
import no.calvadex.mobile.activity.fragment.ThirdPartyLauncherFragment
import no.calvadex.mobile.activity.fragment.ViewTicketFragment
import no.calvadex.mobile.model.ContextManagerProvider
import no.calvadex.mobile.favorites.TransitRequests
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.purchase.TicketActions
import no.calvadex.mobile.model.JourneyRequest
import no.calvadex.mobile.model.SnackbarController
import no.calvadex.mobile.model.zone.StopZone as StopSource
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.action.TicketAction as Route
import no.calvadex.mobile.model.action.distance.TicketMachineAction
import no.calvadex.mobile.model.action.association.AssociableTicketList
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.feature.purchase.AssociateTicketController
import no.calvadex.mobile.feature.purchase.PurchaseModules
import no.calvadex.mobile.feature.purchase.PurchaseModulesController
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.util.ToolbarHelper as IntentHelper
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.cloudbackup.RouteCardPreferences
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab

class TicketMachineController(
    fragment: FragmentControllerBase,
    dialogController: ExceptionDialogHelper,
    offlineSnackbarController: OfflineSnackbarController,
    offlinePageController: OfflinePageController,
    fragmentSnackbar: SnackbarController,
    newPurchaseDetails: NewPurchaseDetails,
    onChange: () -> Unit
) : BaseFragmentController(fragment) {

    /**
     * Null until onViewCreated sets it, so the module actions and the 4047 result path do nothing
     * before then.
     */
    var controller: PurchaseModules? = null

    internal val fragment: FragmentControllerBase = fragment
    private val dialogController: ExceptionDialogHelper = dialogController
    private val offlineSnackbarController: OfflineSnackbarController = offlineSnackbarController
    private val offlinePageController: OfflinePageController = offlinePageController
    private val fragmentSnackbar: SnackbarController = fragmentSnackbar
    internal val newPurchaseDetails: NewPurchaseDetails = newPurchaseDetails
    private val onChange: () -> Unit = onChange

    override fun onViewCreated(viewGroup: View, bundle: Bundle?) {
        // A purchase with an associated ticket gets AssociateTicketController, which also receives
        // the offline page controller. Other purchases get PurchaseModulesController.
        this.controller = if (newPurchaseDetails.associatedTicket == null)
            PurchaseModulesController(fragment, newPurchaseDetails, dialogController, offlineSnackbarController, fragmentSnackbar, fragment.requireActivity(), onChange)
        else
            AssociateTicketController(fragment, newPurchaseDetails, dialogController, offlineSnackbarController, offlinePageController, fragmentSnackbar, fragment.requireActivity(), onChange)

        val view = fragment.view
        val ticketMachineController = this.controller
        if (view != null && ticketMachineController != null) {
            setupRoute(AddModulesAction(ticketMachineController, view))
        }

        val string = context.getString(R.string.profiles_information)
        // The profiles information text is shown only when the resource isn't blank and the action
        // lists module id 2.
        if (!string.isNullOrBlank() && newPurchaseDetails.action.modules.moduleIds.contains(2)) {
            val textView = viewGroup.findViewById<TextView>(R.id.profiles_information)
            ViewUtils.setTextOrHide(textView, string)
            textView.visibility = View.VISIBLE
        }

        super.onViewCreated(viewGroup, bundle)
    }

    // Makes sure the purchase has a route, requesting distance info when needed, then runs the callback
    private fun setupRoute(b: () -> Unit) {
        val route = newPurchaseDetails.route
        // A TicketMachineAction with no endpoints, no fixed zones and module id 1 skips the
        // distance lookup and starts as an empty selection on the zones tab.
        if (route is TicketMachineAction) {
            if (route.from == null && route.to == null &&
                    !route.actionDef.hasFixedZones() && route.actionDef.modules.moduleIds.contains(1)) {
                newPurchaseDetails.route = TicketSelection(route.actionDef, TicketMachineTab.ZONES)
                b()
                return
            }
        }

        // Any other route that is not yet a selection waits for the distance reply. b() runs only
        // inside the callback, so modules are laid out after the route is replaced. If the request
        // fails with an unhandled error, the callback never runs and neither does b().
        if (route != null && route !is TicketSelection) {
            this.requestDistance(route) { enteredRoute ->
                this.newPurchaseDetails.route = enteredRoute
                val distanceInfo = enteredRoute.distanceInfo
                if (distanceInfo != null) {
                    val profileCounter = newPurchaseDetails.profiles
                    if (profileCounter != null) {
                        // Keep only the counts for profiles the distance info offers
                        val hashMap = LinkedHashMap<DistanceProfile, Int>()
                        // The result follows the order of distanceInfo.profiles. For example,
                        // counts {adult: 2, child: 1} against offered [child, senior] leave
                        // {child: 1}.
                        for (profile in distanceInfo.profiles) {
                            for (next in profileCounter.profileCounts.entries) {
                                if (profile == next.key) {
                                    hashMap[profile] = next.value
                                }
                            }
                        }
                        // The map is cleared and refilled in place, so the same profileCounts
                        // instance holds the filtered counts.
                        profileCounter.profileCounts.clear()
                        profileCounter.profileCounts.putAll(hashMap)
                    }
                }
                b()
            }
            return
        }

        if (newPurchaseDetails.route == null) {
            // With no route at all, the last used tab picks the initial selection: FROM_TO when
            // that index was stored, ZONES otherwise.
            this.newPurchaseDetails.route = TicketSelection(this.newPurchaseDetails.action, if (RouteCardPreferences.getLastUsedTabIndex(context) == TicketMachineTab.FROM_TO.index) TicketMachineTab.FROM_TO else TicketMachineTab.ZONES)
            b()
            return
        }
        // A route that is already a TicketSelection is kept as it is.
        b()
    }

    private fun requestDistance(route: Route, callback: (TicketSelection) -> Unit) {
        // The built request is both sent and kept by the callback, which reads its type, from and
        // to when building the selection.
        val distanceParams = route.buildAction(newPurchaseDetails)
        val view: View? = fragment.view
        // The root view is null when the fragment has no view yet, and it is passed to the
        // callback as it is.
        val rootView: View? = view?.findViewById(R.id.ticket_machine_root)

        TransitRequests.loadDistanceInfo(this,
            distanceParams,
            DistanceInfoCallback(
                rootView,
                this,
                callback,
                route,
                distanceParams,
                offlinePageController,
                dialogController))
    }

    fun showLoading(): Boolean {
        return newPurchaseDetails.action.modules.moduleIds.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Logger.logDebug(CLASS_NAME, "Got activityResult requestCode $requestCode/ resultCode: $resultCode")

        // The nested checks split the codes: 4047 (the code given to DistanceInfoCallback) at the
        // outer else, 4050 next, 3054 and 3055 in the else below, and 3018 and 3056 in the when.
        if (requestCode != 4047) {
            if (requestCode != 4050) {
                if (requestCode != 3054 && requestCode != 3055) {
                    when (requestCode) {
                        3018 -> {
                            // The journey is handed to ThirdPartyLauncherFragment only after an OK
                            // with a complete selection, and then this activity closes. A null
                            // from or to stop returns without launching anything.
                            if (resultCode == Activity.RESULT_OK && newPurchaseDetails.route is TicketSelection) {
                                val enteredRoute = newPurchaseDetails.route as TicketSelection
                                if (enteredRoute.hasRequiredSelection()) {
                                    val from = enteredRoute.fromStop as StopSource? ?: return
                                    val to = enteredRoute.toStop as StopSource? ?: return
                                    val via = enteredRoute.getVia()
                                    fragment.activity!!.startActivity(ThirdPartyLauncherFragment.Companion.createIntent(context, JourneyRequest(from, to, via)))
                                    fragment.activity!!.finish()
                                }
                            }
                        }
                        3056 -> {
                            fragment.activity?.finish()
                        }
                    }
                } else {
                    // The dialog's return bundle carries the associable list under returnPackage.
                    // OK applies it, cancel closes the screen, and any other result shows an
                    // existing ticket or the main screen.
                    if (intent != null) {
                        val returnPackage = intent.getBundleExtra("returnPackage")!!
                        val associableTicketList = AssociableTicketList(returnPackage)
                        if (resultCode == Activity.RESULT_OK) {
                            onReturnPackage(associableTicketList)
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            fragment.activity?.finish()
                        } else {
                            // Show an existing ticket covering the route, if there is one
                            if (requestCode == 3054) {
                                // Only the first ticket among the available ids is opened. With
                                // none, the activity still finishes.
                                val ticketList: List<TicketWrapper> = associableTicketList.filterByIds(associableTicketList.getAvailableIds())
                                if (ticketList.size > 0) {
                                    startActivity(ViewTicketFragment.Companion.createIntent(
                                        context,
                                        ticketList[0]))
                                }
                            } else {
                                this.startActivity(IntentHelper.createIntent(fragment.activity, MainActivity::class.java, null))
                            }
                            fragment.activity?.finish()
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // An OK for 4050 loads the associable tickets for the current selection.
                onRouteBought()
            }
        } else if (resultCode == Activity.RESULT_OK && fragment.view != null) {
            // An OK for 4047 reruns setupRoute, so the route is resolved again and the modules are
            // refreshed afterwards.
            val view: View? = fragment.view
            val ticketMachineController = this.controller
            if (view != null && ticketMachineController != null) {
                setupRoute(RefreshModulesAction(ticketMachineController, view))
            }
        }
    }

    fun onRouteBought() {
        // RouteBoughtCallback, created with request code 4050, receives the loaded list and
        // chooses a dialog or onReturnPackage.
        TicketActions.Companion.loadAssociableTickets(newPurchaseDetails.action,
            newPurchaseDetails.route as TicketSelection,
            RouteBoughtCallback(this,
                context,
                fragment,
                dialogController,
                offlineSnackbarController))
    }

    private fun showCannotUseTicket(ticket: TicketWrapper) {
        val dialogText = DialogText()
            .withTitle(context.getString(R.string.dialog_additionalTicket_cannotUseTicketMustContainZone_title))
            .withMessage(context.getString(R.string.dialog_additionalTicket_cannotUseTicketMustContainZone_text, ticket.getDescription()))

        dialogText.negativeText = context.getString(R.string.close)

        // The positive button is offered only for a complete selection. Its 3018 result can launch
        // the journey elsewhere.
        if (newPurchaseDetails.route is TicketSelection && (newPurchaseDetails.route as TicketSelection).hasRequiredSelection()) {
            dialogText.positiveText = context.getString(R.string.dialog_additionalTicket_cannotUseTicketMustContainZone_posBtn)
        }
        ConfirmDialog.newInstance(dialogText).showFor(fragment, 3018)
    }

    internal fun onReturnPackage(associableTicketList: AssociableTicketList) {
        // Nothing happens without an associated ticket state. If the list lacks that ticket's
        // order id, the cannot-use dialog appears. Otherwise the purchase details are updated and
        // ConfirmPurchaseCallback continues to confirmation.
        val ticket = newPurchaseDetails.associatedTicket?.state ?: return
        val associableTicket = associableTicketList.findById(ticket.ticket.orderId)
        if (associableTicket == null) {
            showCannotUseTicket(ticket)
            return
        }
        TicketActions.Companion.applyPurchaseDetails(newPurchaseDetails, associableTicket, ConfirmPurchaseCallback(this, context, fragment, dialogController, offlineSnackbarController))
    }

    companion object Helpers {
        @JvmField
        val CLASS_NAME: String = TicketMachineController::class.java.name

        @JvmStatic
        fun onConfirmPurchase(controller: TicketMachineController, details: NewPurchaseDetails) {
            // A reply that arrives while the activity is finishing opens nothing.
            if (!controller.fragment.activity!!.isFinishing) {
                controller.startActivity(ConfirmPurchaseFragment.createActivityIntent(
                    controller.fragment.activity!!, details))
            }
        }
    }
}
