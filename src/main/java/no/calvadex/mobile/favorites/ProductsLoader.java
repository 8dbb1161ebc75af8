/*
 * Loads a product catalog for the filter described by the loader's Bundle. loadInBackground builds
 * a ProductFilter from the bundle and calls ProductCache.loadProducts with the fetch policy fixed
 * at construction. That policy therefore decides whether a catalog is reused from memory or
 * rebuilt from the database; actions are not included.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

import kotlin.jvm.internal.Intrinsics;

public final class ProductsLoader extends AbstractLoaderCallbacks<ProductCatalog> {
    final ContextManagerProvider contextProvider;
    final RequestCallback callback;
    final CacheServiceManager.FetchPolicy fetchPolicy;

    // 60 is the loader id
    public ProductsLoader(ContextManagerProvider contextManagerProvider, RequestCallback callback, CacheServiceManager.FetchPolicy fetchPolicy) {
        // Loader id 60 is passed to the superclass, as InfoPageLoader passes 13.
        super(contextManagerProvider, 60, callback);
        this.contextProvider = contextManagerProvider;
        this.callback = callback;
        this.fetchPolicy = fetchPolicy;
    }

    @Override
    public final Holder<ProductCatalog> loadInBackground(Bundle bundle) {
        // A null bundle fails here before any filter is built; the bundle's contents define the
        // ProductFilter that ProductCache uses as its memory cache key.
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        Holder<ProductCatalog> products = ProductCache.loadProducts(context, new ProductFilter(bundle), fetchPolicy);
        Intrinsics.checkExpressionValueIsNotNull(products, "getProducts(context, query, cacheMode)");
        return products;
    }
}
