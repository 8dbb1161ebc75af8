/*
 * Immutable pair holding an account cursor reader and payment type cache data. The referenced
 * objects themselves are not copied.
 */
package no.calvadex.mobile.db;

import no.calvadex.mobile.model.CursorTypeReader;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;

public final class CacheSnapshot {
    public final CursorTypeReader account;
    public final PaymentTypeCache cacheData;

    public CacheSnapshot(CursorTypeReader account, PaymentTypeCache cacheData) {
        this.account = account;
        this.cacheData = cacheData;
    }
}
