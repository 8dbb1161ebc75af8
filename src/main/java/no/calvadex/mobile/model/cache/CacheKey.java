/*
 * Pairs a cached data type with a fetch policy and converts that pair to and from a Bundle,
 * storing each enum by its name.
 */
package no.calvadex.mobile.model.cache;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.CachedData.DataType;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;

/**
 * Cache key is composed of a data type and a policy
 */
public final class CacheKey implements BundleSerializable {

    /**
     * Constructor
     */
    public CacheKey(final DataType dataType, final FetchPolicy scope) {
        this.dataType = dataType;
        this.scope = scope;
    }

    /**
     * Constructor
     *
     * @param b bundle
     */
    public CacheKey(final Bundle b) {
        // Reads the names that toBundle wrote. Enum.valueOf throws if a key is missing or holds a
        // name that is not in the enum.
        this.dataType = DataType.valueOf(b.getString("CachedDataType"));
        this.scope = FetchPolicy.valueOf(b.getString(FetchPolicy.className));
    }

    public final DataType dataType;
    public final FetchPolicy scope;

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        // This data type key is the same one that CachedData uses in its own bundles.
        b.putString("CachedDataType", dataType.name());
        b.putString(FetchPolicy.className, scope.name());
        return b;
    }

}
