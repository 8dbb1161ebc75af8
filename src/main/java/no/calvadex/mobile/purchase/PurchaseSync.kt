package no.calvadex.mobile.purchase

import android.content.ContentValues
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.sqlite.db.SupportSQLiteDatabase
import no.calvadex.mobile.base.AssociatePurchasePrefs
import no.calvadex.mobile.cloudbackup.RouteCardPreferences
import no.calvadex.mobile.db.AppDatabase
import no.calvadex.mobile.db.dao.BaseDao
import no.calvadex.mobile.db.dao.PickupCodeHelper
import no.calvadex.mobile.db.dao.TicketDao
import no.calvadex.mobile.db.query.PurchaseQuery
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.favorites.ProductCache
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.JourneyRequest
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.cache.data.ProfileCache
import no.calvadex.mobile.model.cache.data.products.ActionsData
import no.calvadex.mobile.model.cache.data.products.ProductCatalog
import no.calvadex.mobile.model.cache.data.products.ProductFilter
import no.calvadex.mobile.model.action.ProfileCounter
import no.calvadex.mobile.model.action.TicketAction
import no.calvadex.mobile.model.action.TicketActionImpl
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.TicketMachineAction
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.model.zone.PickedZoneStop
import no.calvadex.mobile.model.pickup.PickupCodeFilter
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.room.Ticket
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus
import no.calvadex.mobile.thread.task.workerTask
import no.calvadex.mobile.data.callback.AbstractCallback as Callback
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.util.DateUtils
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab

/**
 * Builds, queries, updates and deletes purchases on worker threads.
 */
class PurchaseSync private constructor() {

    companion object {
        private val TAG = PurchaseSync::class.java.name

        /**
         * Builds the purchase details for the given [request] together with the products
         * that are loaded when the details are associated with a ticket.
         */
        @JvmStatic
        fun buildPurchase(
            request: PurchaseSourceBase,
            callback: Callback<Holder<NewPurchaseDetails>>
        ) {
            workerTask(callback) { context ->
                val details: NewPurchaseDetails

                // The branch depends on the runtime type of the request. Any other source type
                // reaches UnsupportedOperationException.
                if (request is PurchaseWrapperSource) {
                    // Get the profiles data from the cache
                    val profileData = CacheServiceManager.getCache<ProfileCache>(
                        context, CacheKey(
                            CachedData.DataType.PROFILES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED
                        ), null
                    ).value ?: throw AppException()

                    val purchase: PurchaseWrapper = request.purchaseWrapper
                    // A wrapper without an action cannot be priced, so it fails here before any
                    // profile is built.
                    val action = purchase.action ?: throw IllegalArgumentException()
                    val product = purchase.productTemplate
                    // Build the counter from the profiles data
                    val counter = ProfileCounter()
                    for (e in purchase.profiles)
                        counter.addProfile(
                            DistanceProfile(
                                profileData, 109, e.profileId, e.product?.id
                                    ?: throw IllegalStateException("Missing profile text"),
                                e.productId, purchase.productTemplate
                            ), e.count
                        )
                    // Build the action details from the purchase
                    val selection: TicketAction = TicketActionImpl(
                        action, purchase.details
                    )
                    // Build the details information
                    details = NewPurchaseDetails(
                        action,
                        product,
                        purchase.zoneCount,
                        selection,
                        counter,
                        purchase is PickupCodeWrapper, null, null,
                        request.source, null, 64 or 128 or 512
                    )

                } else if (request is ThirdPartyLaunchSource) {
                    details = NewPurchaseDetails(
                        request.action, null, 0, null, null, false, null, null,
                        request.source, null, 766
                    )
                    // Apply launcher request values
                    val launchRequest: JourneyRequest = request.launcherRequest
                    // Add selected day
                    launchRequest.time?.let {
                        // The start date is set only when the launcher request carries a time.
                        // Otherwise the details keep their default start.
                        details.setStartDate(DateUtils.DateCalculations.calendarForMillis(it))
                    }
                    // Add selected ticket type
                    details.route = TicketMachineAction(
                        TicketMachineTab.FROM_TO, request.action, launchRequest.from as PickedZoneStop?,
                        launchRequest.to as PickedZoneStop?, launchRequest.via, false, details.getPurchaseType()
                    )

                } else if (request is ExtendTicketSource) {
                    // Get cached actions
                    val actions = CacheServiceManager.getCache<ActionsData>(
                        context, CacheKey(
                            CachedData.DataType.ACTIONS, CacheServiceManager.FetchPolicy.NORMAL_UPDATED
                        ), null
                    ).value ?: throw AppException()
                    // Create the purchase details
                    details = NewPurchaseDetails.Companion.createFromRequest(request, actions)
                } else if (request is ProductActionSource) {
                    // Create a ticket selection directly from the action source
                    val tab: Int = RouteCardPreferences.getLastUsedTabIndex(context)
                    // Only the FROM_TO tab index maps to FROM_TO. Every other value, including an
                    // unknown one, falls back to ZONES.
                    val selectTab = if (tab == TicketMachineTab.FROM_TO.index) TicketMachineTab.FROM_TO else
                        TicketMachineTab.ZONES
                    details = NewPurchaseDetails(
                        request.action, null, 0, TicketSelection(
                            request.action, selectTab
                        ), null, false, null, null, request.source, null, 758
                    )
                } else if (request is ProductActionAlternativeSource) {
                    // Create a ticket selection directly from the action source
                    val tab: Int = RouteCardPreferences.getLastUsedTabIndex(context)
                    val selectTab = if (tab == TicketMachineTab.FROM_TO.index) TicketMachineTab.FROM_TO else
                        TicketMachineTab.ZONES
                    details = NewPurchaseDetails(
                        request.action, null, 0, TicketSelection(
                            request.action, selectTab
                        ), null, true, null, null, request.source, null, 726
                    )
                } else {
                    throw UnsupportedOperationException()
                }

                // Load the products only when the details are associated with a ticket
                val products: Holder<ProductCatalog> = if (details.associatedTicket != null) {
                    val query = ProductFilter()
                    val productId = AssociatePurchasePrefs.getAssociatedProductTemplateId(context)
                    if (productId != null) {
                        query.addProductId(productId)
                    } else {
                        // With no stored associated product id, the filter gets an explicit empty
                        // id list instead of keeping its default.
                        query.productIds = ArrayList()
                    }
                    // Load the storable products
                    val result = ProductCache.loadProducts(
                        context, query,
                        CacheServiceManager.FetchPolicy.NORMAL_UPDATED
                    )
                    val catalog: ProductCatalog? = result.value
                    // The associated details are stored only when a catalog was loaded. The holder
                    // is still returned when its value is null, so the caller can see the result.
                    if (catalog != null) {
                        // Store details that's used for associating tickets
                        AssociatePurchasePrefs.storeAssociatedDetails(
                            context, details
                        )
                    }
                    result
                } else {
                    // Gives the caller the same Holder shape, with a null value under the products
                    // cache name.
                    Holder<ProductCatalog>(null, CachedData.DataType.PRODUCTS.endpoint)
                }
                return@workerTask Holder(products, details)
            }
        }

        /**
         * Builds the purchase details for the given [request]; same as [buildPurchase].
         */
        @JvmStatic
        fun queryPurchases(request: PurchaseSourceBase, callback: Callback<Holder<NewPurchaseDetails>>) =
            buildPurchase(request, callback)

        /**
         * Deletes all invalid tickets and pickup codes on a worker thread.
         */
        @JvmStatic
        fun deleteAllExpired(callback: LocalRequest<Unit>) {
            workerTask(callback, InvalidTicketCleaner)
        }

        /**
         * Builds the live data for the given query on a worker thread.
         */
        @JvmStatic
        fun queryPurchases(query: PurchaseQuery, callback: LocalRequest<LiveData<PagedList<PurchaseWrapper>>>) {
            // Plain queries default to WITH_FALLBACK.
            queryPurchasesWithMode(query, callback, CacheServiceManager.FetchPolicy.WITH_FALLBACK)
        }

        /**
         * Builds the live data for the given query on a worker thread, using the given cache mode.
         */
        @JvmStatic
        fun queryPurchasesWithMode(
            query: PurchaseQuery, callback: LocalRequest<LiveData<PagedList<PurchaseWrapper>>>,
            cacheMode: CacheServiceManager.FetchPolicy
        ) {
            workerTask(callback) {
                // Errors raised while building the live data are passed to callback.onError and
                // not thrown from the worker task.
                return@workerTask PurchaseList.Companion.getPurchasesLiveData(callback.appContext, query, cacheMode
                ) { error ->
                    callback.onError(error)
                }
            }
        }

        /**
         * Updates suggestion status for the given purchases.
         *
         * @param purchases    List of purchases.
         * @param excludeSuggestion Flag indicating if the ticket should be excluded from suggestions.
         */
        @JvmStatic
        fun markSuggestionsDeleted(
            purchases: List<PurchaseWrapper>, excludeSuggestion: Boolean, callback: LocalRequest<Unit>
        ) {
            workerTask(callback) { context ->
                val tickets: List<TicketWrapper> = purchases.filterIsInstance<TicketWrapper>()
                val codes: List<PickupCodeWrapper> = purchases.filterIsInstance<PickupCodeWrapper>()
                if (tickets.isNotEmpty()) {
                    // Used only to log how long the ticket updates took.
                    val now = System.currentTimeMillis()
                    // Note that the update is always done with update by query.
                    for (ticket in tickets) {
                        // Build the profiles string
                        val builder = StringBuilder()
                        // The format must match the GROUP_CONCAT expression in the selection,
                        // which is profile_id|count joined by '|'. For example, profiles (3, count
                        // 2) and (7, count 1) give "3|2|7|1".
                        ticket.profiles.forEachIndexed { i, profile ->
                            builder.append("${profile.profileId}|${profile.count}")
                            if (i < ticket.profiles.size - 1) builder.append("|")
                        }
                        val profileString = builder.toString()
                        val args = ArrayList<String>()
                        // Match with the primary key and the profile values used
                        val selection = StringBuilder()
                        // The update is by query, not by this row's id. It changes every ticket
                        // with the same product template, product, profile combination and valid
                        // area, so equivalent tickets share the suggestion flag.
                        selection.append(" _id IN (SELECT t._id FROM tickets t")
                            .append(" WHERE 1=1 AND")
                        selection.append(" t.product_template_id = ? AND") // Add the product template ID
                        args.add(ticket.productTemplate.productTypeId.toString())
                        // Add selected product ID
                        selection.append(" t.product_id = ? AND")
                        args.add(ticket.ticket.productId.toString())
                        // Note that the profile states we need to have concatenated values
                        selection.append(" (SELECT GROUP_CONCAT(profile_id || '|' || count, '|') FROM ticket_profiles tp WHERE tp.ticket_id = t._id) = ?")
                        args.add(profileString)
                        // Add the valid area selection
                        ticket.details.appendWhere(selection, args)
                        // Closes the "_id IN (SELECT" subquery opened at the start of the
                        // selection.
                        selection.append(")")
                        // Update values set
                        val values = ContentValues()
                        // SQLite has no boolean type, so ContentValues stores this as 1 or 0.
                        values.put("exclude_suggestion", excludeSuggestion)
                        AppDatabase.companion.getWritableDatabase(context).update(
                            "tickets", 2 /* CONFLICT_ABORT */,
                            values, selection.toString(), args.toTypedArray()
                        )
                    }

                    val time: Long = System.currentTimeMillis() - now
                    Logger.logInfo(TicketDao.getTag(), "Updated suggestions in tickets table in ${time}ms")
                }

                // Pickup codes are handled by the helper. It is called even when the list holds no
                // pickup codes.
                PickupCodeHelper.updateSuggestions(context, codes.toMutableList(), excludeSuggestion)

                return@workerTask Unit
            }
        }

        /** The ticket view's name for [queryPurchases] of a purchase source. */
        @JvmStatic
        fun startPurchase(request: PurchaseSourceBase, callback: Callback<Holder<NewPurchaseDetails>>) =
            queryPurchases(request, callback)

        /** The ticket view's name for [deletePurchases]. */
        @JvmStatic
        fun deleteTickets(purchases: List<PurchaseWrapper>, callback: LocalRequest<Unit>) =
            deletePurchases(purchases, callback)

        /**
         * Delete all selected purchases.
         * @param purchases The purchases to delete.
         */
        @JvmStatic
        fun deletePurchases(purchases: List<PurchaseWrapper>, callback: LocalRequest<Unit>) {
            workerTask(callback) { context: Context ->
                // Use the current time for when to expire
                val currentMs = System.currentTimeMillis()
                // Collect the purchases that can be deleted
                val notAllowed = purchases.filter { p -> p.isExpired(currentMs) }
                // Log when not all purchases can be deleted
                if (notAllowed.size != purchases.size) {
                    Logger.logDebug(PurchaseList.tag(), "Not all selected purchases can be deleted")
                }

                val tickets: List<TicketWrapper> = purchases.filterIsInstance<TicketWrapper>()
                // Tickets are keyed by ticket.id and pickup codes by pickupInfo.id. Each delete
                // runs only when its own key list is non-empty.
                val ticketKeys = tickets.map { it.ticket.id }.toIntArray()
                // Only execute if we have a non-empty list
                if (ticketKeys.isNotEmpty()) AppDatabase.companion.getDatabase(
                    context, null
                ).productDao().deleteTicketsAndRelated(ticketKeys)


                val codes: List<PickupCodeWrapper> = purchases.filterIsInstance<PickupCodeWrapper>()
                val codeKeys = codes.map { it.info.primaryKey }.toIntArray()
                // Only execute if we have a non-empty list
                if (codeKeys.isNotEmpty()) AppDatabase.companion.getDatabase(
                    context, null
                ).ticketDao().deleteWithProfiles(codeKeys)

                return@workerTask Unit
            }
        }


        /**
         * Deletes all invalid tickets and pickup codes from the database.
         */
        @JvmStatic
        internal val InvalidTicketCleaner: (Context) -> Unit = { context ->
            synchronized(BaseDao::class.java) {
                // Both cleanup blocks lock the BaseDao class, so they run one at a time with any
                // other code that locks the same monitor. db stays null if getWritableDatabase
                // throws, which is why the finally block checks it before ending a transaction.
                var db: SupportSQLiteDatabase? = null
                try {
                    db = AppDatabase.companion.getWritableDatabase(context)
                    // The three deletes share one transaction. Any exception skips
                    // setTransactionSuccessful, so endTransaction rolls all of them back and the
                    // ticket tables are never left half-cleaned.
                    db.beginTransaction()
                    // The same WHERE text is reused by all three deletes, so the child tables and
                    // the tickets table always pick out the same set of tickets.
                    val invalidExpression = StringBuilder()
                    invalidExpression.append(" WHERE 1=1 AND ")
                    invalidExpression.append(TicketDisplayStatus.INVALID.sqlCondition)
                    // Keep tickets whose order is associated with a ticket that is before valid or valid
                    invalidExpression.append(" AND order_id NOT IN")
                    invalidExpression.append(" (SELECT associated_order_id FROM tickets WHERE "
                                + TicketDisplayStatus.BEFORE_VALID.sqlCondition + " OR "
                                + TicketDisplayStatus.VALID.sqlCondition + ")")

                    // Delete the raw profile information
                    db.execSQL("DELETE FROM ticket_profiles WHERE ticket_id IN (SELECT _id FROM tickets"
                                + " $invalidExpression)")

                    // Delete the ticket data
                    db.execSQL("DELETE FROM tickets_data WHERE _id IN (SELECT _id FROM tickets"
                                + " $invalidExpression)")

                    // Delete the tickets
                    db.execSQL("DELETE FROM tickets $invalidExpression")

                    db.setTransactionSuccessful()

                    Logger.logInfo(TicketDao.getTag(), "All invalid tickets deleted from database")
                } catch (e: Exception) {
                    throw CodeException(e, 5014)
                } finally {
                    db?.endTransaction()
                }
            }
            synchronized(BaseDao::class.java) {
                // This is a separate transaction. If the pickup code cleanup fails, the ticket
                // cleanup above has already been committed.
                var db: SupportSQLiteDatabase? = null
                try {
                    db = AppDatabase.companion.getWritableDatabase(context)
                    db.beginTransaction()
                    val invalidExpression =
                        " WHERE 1=1 AND " + PickupCodeFilter.INVALID.filterQuery
                    // Delete the raw profile information
                    db.execSQL("DELETE FROM pickup_code_profiles WHERE pickup_code_id " +
                                "IN (SELECT _id FROM pickup_codes" +
                                " $invalidExpression)")
                    // Delete the pickup codes
                    db.execSQL("DELETE FROM pickup_codes $invalidExpression")
                    db.setTransactionSuccessful()
                    Logger.logInfo(PickupCodeHelper.TAG, "All invalid pickup codes from database")
                } catch (e: Exception) {
                    throw CodeException(e, 5014)
                } finally {
                    db?.endTransaction()
                }
            }
        }
    }
}
