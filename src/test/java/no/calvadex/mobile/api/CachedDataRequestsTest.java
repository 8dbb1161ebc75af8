/*
 * Tests of CachedDataRequests.fetchCachedData against the local server, context and info inherited
 * from OnLocalServer. For ACTIONS data, the first fetch sends no Version header and stores the
 * body, the Version header, and the ExpirationDate converted from seconds to milliseconds. A
 * second fetch then sends the stored version, and a reply with ReturnCode 140 leaves the cached
 * JSON as it was. For CONTACT_FORM data the client compares the Version header itself: an equal
 * version leaves the cache untouched, and a different one replaces both JSON and version.
 */
package no.calvadex.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;

/** Cached reference data: ExpirationDate and Version headers, code 140 and client-side versions. */
@RunWith(RobolectricTestRunner.class)
public class CachedDataRequestsTest extends OnLocalServer {
    @Test
    public void statefulDataSendsItsVersionAndKeepsTheCacheOn140() {
        // An expiry one hour out, in epoch seconds as the header carries it.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        JsonCachedData cache = new JsonCachedData(context, CachedData.DataType.ACTIONS);
        server.reply(200, "{\"Actions\":[]}", "ReturnCode", "100",
                "ExpirationDate", String.valueOf(expires), "Version", "7");
        CachedDataRequests.fetchCachedData(info, CachedData.DataType.ACTIONS, cache, null);
        // A new cache has no version yet, so none is sent.
        assertNull(server.last().header("Version"));
        assertEquals("/Product/Actions/109", server.last().pathAndQuery);
        assertEquals("{\"Actions\":[]}", cache.json);
        assertEquals("7", cache.version);
        // The seconds from the header are kept in milliseconds; for example, 1700000000 is stored
        // as 1700000000000.
        assertEquals(expires * 1000, cache.expiration);

        server.reply(200, "{\"Actions\":[1]}", "ReturnCode", "140", "Version", "7");
        CachedDataRequests.fetchCachedData(info, CachedData.DataType.ACTIONS, cache, null);
        assertEquals("7", server.last().header("Version"));
        // With code 140 the new body is ignored and the cached JSON stays as it was.
        assertEquals("{\"Actions\":[]}", cache.json);
    }

    @Test
    public void otherDataComparesTheVersionOnTheClient() {
        JsonCachedData cache = new JsonCachedData(context, CachedData.DataType.CONTACT_FORM);
        cache.version = "3";
        server.reply(200, "{\"ContactForms\":[1]}", "Version", "3");
        CachedDataRequests.fetchCachedData(info, CachedData.DataType.CONTACT_FORM, cache, null);
        // The reply's version equals the cached "3", so nothing is stored and json stays null.
        assertNull(cache.json);

        server.reply(200, "{\"ContactForms\":[2]}", "Version", "4");
        CachedDataRequests.fetchCachedData(info, CachedData.DataType.CONTACT_FORM, cache, null);
        assertEquals("{\"ContactForms\":[2]}", cache.json);
        assertEquals("4", cache.version);
    }
}
