/*
 * Wraps a PurchaseQuery and a fetch policy as a one-argument function from Context to the combined
 * products and actions data. Code that supplies the Context later can then run the lookup. invoke
 * delegates to ProductCache.loadProductsForQuery, which does not read the query and builds the
 * catalog from an empty ProductFilter.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.data.products.CatalogData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ProductsAndActionsCall extends Lambda<Holder<CatalogData>> implements Function1<Context, Holder<CatalogData>> {
    @Override
    public final Holder<CatalogData> invoke(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Holder<CatalogData> actionsAndProducts = ProductCache.loadProductsForQuery(context, query, fetchPolicy);
        Intrinsics.checkExpressionValueIsNotNull(actionsAndProducts, "getActionsAndProducts(context, query, cacheMode)");
        return actionsAndProducts;
    }

    public ProductsAndActionsCall(PurchaseQuery query, CacheServiceManager.FetchPolicy fetchPolicy) {
        // Arity 1 matches the single Context parameter of invoke.
        super(1);
        this.query = query;
        this.fetchPolicy = fetchPolicy;
    }

    /**
     * Both fields are set once in the constructor and read on each invoke, so repeated calls
     * repeat the same lookup.
     */
    final PurchaseQuery query;
    final CacheServiceManager.FetchPolicy fetchPolicy;
}
