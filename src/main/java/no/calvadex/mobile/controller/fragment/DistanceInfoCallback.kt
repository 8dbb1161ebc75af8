/*
 * Handles the reply to the distance-info request made by TicketMachineController.requestDistance
 * by rebuilding the original route as a TicketSelection and handing it to the supplied callback.
 * On success the reply is attached to the selection, and the selected alternative fills in the
 * zone count when none was set. On server error codes 200, 201 and 221 a selection is still
 * delivered, with the failing endpoint or endpoints replaced by a NoZone built from the request.
 * Other errors go to the base class, and the callback is not run.
 */
package no.calvadex.mobile.controller.fragment

import android.view.View
import no.akt.aktbillett.R
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.zone.NoZone
import no.calvadex.mobile.model.zone.ZoneOnly
import no.calvadex.mobile.model.zone.PickedZoneStop as ZoneOrAddressSource
import no.calvadex.mobile.model.zone.ZoneSource
import no.calvadex.mobile.model.action.TicketAction as Route
import no.calvadex.mobile.model.action.distance.TicketMachineAction
import no.calvadex.mobile.model.action.distance.Question as DistanceInfo
import no.calvadex.mobile.model.action.distance.TicketMachineAction as DistanceInfoRequest
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.request.callback.ViewRequestCallback as BaseCallback
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab

class DistanceInfoCallback(view: View?,
                                  controller: TicketMachineController,
                                  callback: (TicketSelection) -> Unit,
                                  route: Route,
                                  request: DistanceInfoRequest,
                                  handler: OfflinePageController,
                                  dialogController: ExceptionDialogHelper) :

    BaseCallback(handler,
        dialogController,
        R.string.dialog_loading_spinner,
        4047,
        view) {
    val view: View?
    val controller: TicketMachineController
    val callback: (TicketSelection) -> Unit
    val request: DistanceInfoRequest
    val route: Route

    init {
        this.view = view
        this.controller = controller
        this.callback = callback
        this.route = route
        this.request = request
    }
    override fun <T> onSuccess(o: T) {
        // A reply that arrives after the fragment is detached is dropped, and the callback is not
        // run.
        if (!controller.fragment.isAdded) {
            return
        }

        val enteredRoute = buildEnteredRoute()
        val distanceInfo = o as DistanceInfo

        // The server's zone count only fills a gap. For example, a route count of 0 and an
        // alternative with 3 zones gives 3, while a route count of 2 stays 2.
        if (distanceInfo.selectedAlternative != null && enteredRoute.zoneCount == 0) {
            val zoneSummary = distanceInfo.selectedAlternative!!
            enteredRoute.setZoneCount(zoneSummary.zoneCount)
        }
        enteredRoute.setDistanceInfo(distanceInfo)
        callback.invoke(enteredRoute)
    }

    private fun buildEnteredRoute(): TicketSelection {
        val fromZone = route.getFromZone()
        // A route with no destination uses the from zone as the to zone as well.
        val toZone: ZoneOrAddressSource? =
            if (route.getToZone() != null) route.getToZone()
            else route.getFromZone()
        val actionDef = route.getActionDef()

        val enteredRoute = TicketSelection(actionDef, request.type)
        val product = controller.newPurchaseDetails.productTemplate

        // The zone system id comes from the product template's owner. If the product or its owner
        // is missing, it falls back to 109, which then takes the plain branch below.
        val zoneSystemId: Int = if (product != null && product.owner != null) product.owner!!.ownerId else 109
        // Only a TicketMachineAction under another zone system has its endpoints rebuilt as
        // label-only zones tagged with that id. Other routes reuse their own zone objects.
        if (route is TicketMachineAction && zoneSystemId != 109) {
            if (fromZone != null) {
                enteredRoute.setFrom(ZoneSource.Companion.create(null, ZoneOnly(fromZone.getLabel()), zoneSystemId))
            }
            if (toZone != null) {
                enteredRoute.setTo(ZoneSource.Companion.create(null, ZoneOnly(toZone.getLabel()), zoneSystemId))
            }
        } else {
            enteredRoute.setFrom(fromZone)
            enteredRoute.setTo(toZone)
        }
        enteredRoute.setVia(route.getTravelArea()?.viaZone?.let { ZoneOnly(it) })
        if (request.type != TicketMachineTab.FROM_TO) {
            // A single zone with a named area is shown by its area name
            val hasZoneArea = !route.getZoneArea()?.zoneName.isNullOrBlank()
            // The area name is used only when from and to are the same zone. Otherwise the to zone
            // is used, which is the from zone when no to zone was given.
            val zone: ZoneOrAddressSource? =
                if (hasZoneArea && route.getFromZone() == route.getToZone()) ZoneOnly(route.getZoneArea()?.zoneName ?: "")
                else toZone
            enteredRoute.setZone(zone)
        }
        return enteredRoute
    }

    override fun onError(e: AppException) {
        if (e is AppServerException) {
            val errorCode = e.code
            if (errorCode == 200 || errorCode == 201 || errorCode == 221) {
                val route = buildEnteredRoute()
                when (errorCode) {
                    200 -> route.setFrom(NoZone(request.from))
                    201 -> route.setTo(NoZone(request.to))
                    221 -> {
                        route.setFrom(NoZone(request.from))
                        route.setTo(NoZone(request.to))
                    }
                }
                // For these three codes the selection is delivered and the base onError is skipped
                // by the return below.
                markErrorHandled(true)
                callback.invoke(route)
                return
            }
        }
        super.onError(e)
    }
}
