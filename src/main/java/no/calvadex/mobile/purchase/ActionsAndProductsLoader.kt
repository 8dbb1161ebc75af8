/*
 * Loads the product catalog for a ticket query under the given fetch policy, then reads the
 * matching local tickets and renders each one against that catalog. As a (Context) -> Holder
 * function, it can be handed to runTask or workerTask.
 */
package no.calvadex.mobile.purchase

import android.content.Context
import no.calvadex.mobile.db.dao.TicketDao
import no.calvadex.mobile.db.query.TicketQuery
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.favorites.ProductCache
import no.calvadex.mobile.model.Holder

class ActionsAndProductsLoader(
    private val query: TicketQuery,
    private val cacheMode: CacheServiceManager.FetchPolicy
) : (Context) -> Holder<List<Any?>> {
    override fun invoke(context: Context): Holder<List<Any?>> {
        val catalogResult =
            ProductCache.loadProductsForQuery(
                context,
                query.toRequest(),
                cacheMode
            )
        // When the catalog has no value, the database is never queried, and the result keeps the
        // catalog outcome with an empty list.
        val catalog = catalogResult.value ?: return Holder(catalogResult, emptyList())
        val roomOrders = TicketDao.TicketQueries.queryTickets(
            context,
            query
        )
        // Each ticket wrapper becomes one view, in the order the database query returned them.
        return Holder(
            catalogResult,
            roomOrders.map { wrapper -> wrapper.createView(context, catalog) }
        )
    }
}
