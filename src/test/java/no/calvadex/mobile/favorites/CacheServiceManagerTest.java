/*
 * Checks how CacheServiceManager and CacheDao choose between memory, database and server copies,
 * using the context and server that NewUserOnStandIn provides. Each read runs getCache on a worker
 * through onWorker. Stopping the server proves that a value came from a stored copy, and evictAll2
 * clears memory so the next read must use the database.
 */
package no.calvadex.mobile.favorites;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import no.calvadex.mobile.db.dao.CacheDao;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.model.FareLimit;
import no.calvadex.mobile.model.cache.CacheContainer;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.cache.data.ContactFormCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.activity.fragment.NewUserOnStandIn;

/**
 * Reads go memory, then database, then server; the fetch policy decides when a stored copy that
 * is expired or in another language may be used.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceManagerTest extends NewUserOnStandIn {
    /**
     * Builds a CacheKey from the type and policy, and passes null as the third argument to
     * getCache.
     */
    private Object get(CachedData.DataType type, FetchPolicy policy) throws Exception {
        return onWorker(() -> CacheServiceManager.getCache(context, new CacheKey(type, policy), null).value);
    }

    @Test
    public void downloadedDataIsStoredAndReadBackWithoutTheServer() throws Exception {
        // The first read downloads the limit: 1000 and 25 come from the server, and the expiration
        // lies in the future.
        FareLimit limit = (FareLimit) get(CachedData.DataType.FARE_LIMIT, FetchPolicy.NORMAL_UPDATED);
        assertEquals(1000, limit.maxLimit);
        assertEquals(25, limit.interval);
        assertTrue(limit.expiration > System.currentTimeMillis());

        // With the server stopped and memory evicted, this read can only come from the database,
        // and a matching version confirms it is the stored copy.
        server.stop();
        CacheContainer.evictAll2();
        FareLimit stored = (FareLimit) get(CachedData.DataType.FARE_LIMIT, FetchPolicy.NORMAL_UPDATED);
        assertEquals(1000, stored.maxLimit);
        assertEquals(limit.version, stored.version);

        // FORCE_UPDATE goes to the server even though a valid stored copy exists, so it fails
        // while the server is down.
        try {
            get(CachedData.DataType.FARE_LIMIT, FetchPolicy.FORCE_UPDATE);
            fail("a forced update needs the server");
        } catch (Exception expected) {
        }
    }

    @Test
    public void anInvalidatedCopyIsRefreshedOrUsedAsFallbackByPolicy() throws Exception {
        get(CachedData.DataType.FARE_LIMIT, FetchPolicy.NORMAL_UPDATED);
        // Invalidating leaves the stored copy in place but expired; its expiration reads back as 0
        // below.
        onWorker(() -> {
            CacheServiceManager.invalidateCache(context, CachedData.DataType.FARE_LIMIT);
            return null;
        });
        server.stop();

        // NORMAL_UPDATED refuses the expired copy and needs the server. ACCEPT_EXPIRED and
        // WITH_FALLBACK both still return the stored value.
        try {
            get(CachedData.DataType.FARE_LIMIT, FetchPolicy.NORMAL_UPDATED);
            fail("an expired copy must be refreshed");
        } catch (Exception expected) {
        }
        FareLimit expired = (FareLimit) get(CachedData.DataType.FARE_LIMIT, FetchPolicy.ACCEPT_EXPIRED);
        assertEquals(0, expired.expiration);
        assertEquals(1000, ((FareLimit) get(CachedData.DataType.FARE_LIMIT, FetchPolicy.WITH_FALLBACK)).maxLimit);
    }

    @Test
    public void aCopyInAnotherLanguageIsOnlyAFallback() throws Exception {
        // A contact-form copy in language "xx", valid for one hour (3,600,000 ms), is written
        // straight to the database.
        onWorker(() -> {
            JsonCachedData other = new ContactFormCache(context, CachedData.DataType.CONTACT_FORM);
            other.setJson("{\"ContactForms\":[]}");
            other.language = "xx";
            other.expiration = System.currentTimeMillis() + 3_600_000;
            CacheDao.writeCache(context, CachedData.DataType.CONTACT_FORM, other);
            return null;
        });
        // ACCEPT_EXPIRED rejects a copy in another language even when it has not expired, while
        // ACCEPT_EXPIRED_IGNORE_LANGUAGE returns it.
        assertNull(onWorker(() -> CacheDao.readCache(context, CachedData.DataType.CONTACT_FORM, FetchPolicy.ACCEPT_EXPIRED)));
        assertNotNull(onWorker(() -> CacheDao.readCache(context, CachedData.DataType.CONTACT_FORM, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE)));

        // With the server down, only ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE falls back to the "xx"
        // copy.
        server.stop();
        try {
            get(CachedData.DataType.CONTACT_FORM, FetchPolicy.ACCEPT_EXPIRED);
            fail("another language must be fetched again");
        } catch (Exception expected) {
        }
        CachedData fallback = (CachedData) get(CachedData.DataType.CONTACT_FORM, FetchPolicy.ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE);
        assertEquals("xx", fallback.language);
    }

    @Test
    public void deletingRemovesMemoryAndStoredCopy() throws Exception {
        get(CachedData.DataType.FARE_LIMIT, FetchPolicy.NORMAL_UPDATED);
        // Deleting removes both the memory entry and the database row, which is checked with the
        // policy that would accept any stored copy.
        onWorker(() -> {
            CacheServiceManager.deleteCache(context, CachedData.DataType.FARE_LIMIT);
            return null;
        });
        assertNull(CacheContainer.get2(CachedData.DataType.FARE_LIMIT));
        assertNull(onWorker(() -> CacheDao.readCache(context, CachedData.DataType.FARE_LIMIT, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE)));
    }
}
