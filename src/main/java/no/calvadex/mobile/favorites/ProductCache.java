/*
 * Builds product catalogs for a ProductFilter from two layers: a process-wide LruCache of catalogs
 * keyed by filter, and product rows from the database combined with cached profile texts.
 * loadProducts first requests the PRODUCTS entry through CacheServiceManager. It then reuses the
 * in-memory catalog only where the fetch policy permits it, and otherwise rebuilds the catalog and
 * stores it. loadProductsAndActions adds the ACTIONS entry on top, loadProductsForQuery calls it
 * with an empty filter, and evictMemCache clears the memory layer.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.os.SystemClock;
import android.util.LruCache;

import java.util.List;

import no.calvadex.mobile.db.dao.ProductDao;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.ProfileCache;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.cache.products.ProductCacheLoader;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public class ProductCache {

    /**
     * Static-only class; the constructor throws so no instance can be made.
     */
    ProductCache() {
        throw new UnsupportedOperationException();
    }

    public static Holder<ProductCatalog> loadProducts(Context context, ProductFilter filter, CacheServiceManager.FetchPolicy fetchPolicy) {
        long start = SystemClock.elapsedRealtime();
        // The PRODUCTS lookup runs first on every call under the given policy, even when the
        // catalog is then served from memory; its holder is used only to wrap the result.
        Holder productCatalogHolder = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PRODUCTS, fetchPolicy), new ProductCacheLoader(context));
        // A forced update skips the memory lookup; otherwise lookup uses ProductFilter's equals
        // and hashCode, so equal filters share one catalog.
        ProductCatalog cachedProductCatalog = (fetchPolicy.isForceUpdate()) ? null : (ProductCatalog)getMemCache().get(filter);
        // Rebuild when any case holds: no cached catalog; expired texts under a policy that
        // rejects expired data; a forced update; or texts in a language other than the current one
        // under a policy without expired fallback. Example: after the language changes, such a
        // catalog is rebuilt when expired fallback is not allowed and reused when it is. The null
        // check comes first, so later tests never touch a missing catalog.
        boolean fallbackToDiskCache = cachedProductCatalog == null || (!fetchPolicy.allowsExpired() && cachedProductCatalog.profileTexts.isExpired()) || fetchPolicy.isForceUpdate() || (!fetchPolicy.allowsExpiredFallback() && cachedProductCatalog.profileTexts.language != null && !cachedProductCatalog.profileTexts.language.equals(Locales.getCurrentLanguage()));
        if (fallbackToDiskCache) {
            // Retrieved list of products from disk via db where there was no fresh data in the products memory cache
            List<Product> cachedProductList = ProductDao.loadProducts(context, filter);
            Holder<ProfileCache> cachedProfiles = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.PROFILES, fetchPolicy), null);
            // Profile texts are required to build a catalog; without them the call fails instead
            // of returning products without texts.
            if (cachedProfiles.value == null) throw new AppException();
            // Create product catalog from product list and profile texts
            cachedProductCatalog = new ProductCatalog(filter, cachedProductList, (ProfileCache)cachedProfiles.value);
            // Populate memory cache with the catalog materialized from disk cache
            getMemCache().put(filter, cachedProductCatalog);
            Logger.logInfo(TAG, "All products read from db in " + (SystemClock.elapsedRealtime() - start) + "ms");
        } else {
            Logger.logInfo(TAG, "All products read in from cache in " + (SystemClock.elapsedRealtime() - start) + "ms");
        }
        // On both paths the catalog is returned wrapped together with the PRODUCTS holder from the
        // first lookup.
        return new Holder<>(productCatalogHolder, cachedProductCatalog);
    }

    public static Holder<CatalogData> loadProductsAndActions(Context context, ProductFilter productsQuery, CacheServiceManager.FetchPolicy fetchPolicy) {
        final Holder<ProductCatalog> productsHolder = ProductCache.loadProducts(context, productsQuery, fetchPolicy);

         // ACTIONS is read under the same fetch policy with no loader, after the products are in
         // hand, so combine receives both holders.
         Holder<ActionsData> cachedActions = CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.ACTIONS, fetchPolicy), null);
         return new Holder<>(productsHolder, CatalogData.Companion.combine(cachedActions, productsHolder));
    }

    public static Holder<CatalogData> loadProductsForQuery(Context context, PurchaseQuery purchaseQuery, CacheServiceManager.FetchPolicy fetchPolicy) {
        // No product ids are set on this filter: the catalog holds every stored product template,
        // as a purchase list keeps its catalog and must resolve a ticket type bought after it loaded.
        ProductFilter productsQuery = new ProductFilter();
        return loadProductsAndActions(context, productsQuery, fetchPolicy);
    }

    /**
     * Only the memory layer is cleared; the next loadProducts for each filter then rebuilds its
     * catalog from the database.
     */
    public static void evictMemCache() {
        ProductCache.getMemCache().evictAll();
        Logger.logInfo(TAG, "mem cache evicted");
    }

    private static LruCache<ProductFilter, ProductCatalog> getMemCache() {
        // Double-checked lazy creation: memCache is volatile, so a thread that skips the lock
        // still sees a fully built cache.
        if (memCache == null) {
            synchronized (ProductCache.class) {
                if (memCache == null) {
                    // sizeOf is not overridden, so the limit counts entries: at most ten filters'
                    // catalogs are kept, and the least recently used is dropped first.
                    memCache = new LruCache<ProductFilter, ProductCatalog>(10);
                }
            }
        }
        return memCache;
    }

    private static volatile LruCache<ProductFilter, ProductCatalog> memCache;
    private static final String TAG = ProductCache.class.getName();
}
