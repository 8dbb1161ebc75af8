package no.calvadex.mobile.purchase

import android.content.Context
import no.calvadex.mobile.db.dao.TicketDao
import no.calvadex.mobile.db.query.TicketQuery
import no.calvadex.mobile.favorites.CacheServiceManager
import no.calvadex.mobile.favorites.ProductCache
import no.calvadex.mobile.model.Result

class ActionsAndProductsLoader(
    private val query: TicketQuery,
    private val cacheMode: CacheServiceManager.FetchPolicy
) : (Context) -> Result<List<Any?>> {
    override fun invoke(context: Context): Result<List<Any?>> {
        val catalogResult =
            ProductCache.getActionsAndProducts(
                context,
                query.toPurchaseDbQuery(),
                cacheMode
            )
        // Without a catalog, orders are not loaded at all; the result is built from catalogResult
        // with an empty list.
        val catalog = catalogResult.value ?: return Result(catalogResult, emptyList())
        val roomOrders = TicketDao.TicketQueries.getOrders(
            context,
            query
        )
        // Each stored order is turned into a view against the same catalog, keeping query order.
        return Result(
            catalogResult,
            roomOrders.map { wrapper -> wrapper.createView(context, catalog) }
        )
    }
}
