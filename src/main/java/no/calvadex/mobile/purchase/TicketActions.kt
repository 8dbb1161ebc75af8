/*
 * Provides two background operations for ticket association, each run through workerTask. The body
 * runs on the IO dispatcher, and its result or exception reaches the callback from the main
 * thread. One operation fetches associable tickets from the server and attaches the matching
 * locally stored tickets. The other rebuilds the purchase's profile counts from the chosen ticket
 * and the cached profiles, then writes the result back onto the same NewPurchaseDetails.
 */
package no.calvadex.mobile.purchase

import no.calvadex.mobile.api.AssociatedTicketsRequests
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.db.query.PurchaseQuery
import no.calvadex.mobile.data.callback.AbstractCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.model.ClientInfo
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.action.association.AssociableTicket
import no.calvadex.mobile.model.action.association.AssociableTicketList
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.cache.data.ProfileCache
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.action.ProfileCounter
import no.calvadex.mobile.thread.task.workerTask

/**
 * Actions related to ticket service.
 */
class TicketActions : TicketService() {

    companion object {
        /**
         * Load list of possible tickets that can be associated.
         * @param enteredRoute Entered route information.
         * @param callback Callback with possible associable tickets
         */
        fun loadAssociableTickets(
            actions: ActionDef,
            enteredRoute: TicketSelection,
            callback: AbstractCallback<Holder<AssociableTicketList>>
        ) {
            // Here `it` is the callback's application context. On IO failures doTask reruns the
            // whole block up to three times, which repeats the server call.
            workerTask(callback) {
                val response = AssociatedTicketsRequests.fetchAssociatedTickets(
                    ClientInfo.create(it),
                    actions,
                    enteredRoute
                )
                // A response with no value aborts the task with an AppException, so onData is
                // never called.
                val associableTickets =
                    response.value ?: throw AppException()
                // Find matching Tickets in local database for association.
                val idList = ArrayList<Long>()
                // The server ticket ids, in server order, become the id filter for the local
                // lookup.
                for (ticket in associableTickets.tickets) {
                    idList.add(ticket.ticketId)
                }
                val localTicketsQuery = PurchaseQuery()
                localTicketsQuery.purchaseKind = PurchaseQuery.PurchaseKind.TICKETS
                localTicketsQuery.purchaseIds = idList
                // Purchases are read with WITH_FALLBACK, and filterIsInstance drops any loaded
                // purchase that is not a TicketWrapper.
                val localTickets =
                    PurchaseList.Companion.loadPurchases(
                        it,
                        localTicketsQuery,
                        CacheServiceManager.FetchPolicy.WITH_FALLBACK
                    ).filterIsInstance(TicketWrapper::class.java)
                // Local matches are stored on the server result, so the callback receives both in
                // one holder.
                associableTickets.roomTickets = localTickets
                response
            }
        }

        /**
         * Applies on new purchase details
         * @param newPurchaseDetails New purchase details to notify client about
         * @param associableTicket Ticket that the client selected related to the purchase
         * @param callback Callback with updated new purchase details
         */
        fun applyPurchaseDetails(
            newPurchaseDetails: NewPurchaseDetails,
            associableTicket: AssociableTicket,
            callback: SnackbarLoadingRequest<NewPurchaseDetails>
        ) {
            workerTask(callback) {
                val catalogResult = CacheServiceManager.getCache<ProfileCache>(
                    it,
                    CacheKey(
                        CachedData.DataType.PROFILES,
                        CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE
                    ),
                    null
                )
                // The cast throws if the cache holds no value or another type. When the network is
                // up, workerTask wraps this in CodeException 5014 and passes it to onError.
                val productCache = catalogResult.value as ProfileCache

                // All three values must already be set; a missing one stops the task with
                // IllegalStateException.
                val associatedTicket =
                    newPurchaseDetails.associatedTicket ?: throw IllegalStateException()
                val associableTickets =
                    associatedTicket.state ?: throw IllegalStateException()
                val productTemplate =
                    newPurchaseDetails.productTemplate ?: throw IllegalStateException()
                val profileCounter = ProfileCounter()

                // Each profile of the associated ticket's state becomes one DistanceProfile, added
                // with its count. Every profile gets the same quantity from the selected ticket,
                // and a profile without a productProfile aborts the task.
                for (profile in associableTickets.profiles) {
                    val quantity = associableTicket.quantity
                    val profileState =
                        DistanceProfile(
                            productCache,
                            profile.profileId,
                            profile.productProfile?.id
                                ?: throw IllegalStateException(),
                            quantity,
                            productTemplate
                        )
                    profileCounter.addProfile(profileState, profile.count)
                }
                // This replaces any earlier profiles, and the same input object, now changed, is
                // returned to onData.
                newPurchaseDetails.profiles = profileCounter
                associatedTicket.association = associableTicket
                (newPurchaseDetails.route as TicketSelection).selectedZones =
                    associableTicket.codes
                newPurchaseDetails
            }
        }
    }
}
