/*
 * Creates each cache through CachedData.create with the app context, feeds it JSON through setJson
 * and reads it back through its accessors: ticket actions, passenger profiles, payment types,
 * phone country codes, ticket notification groups and receipt settings. The notification and
 * receipt caches also read and write app preferences, so their results depend on the order of
 * those writes within a test. Actions, notification groups and receipt settings each get JSON
 * missing required fields, and setJson is expected to throw EndpointException with code 5013.
 */
package no.calvadex.mobile.model.cache.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.cloudbackup.EmailAutoReceiptPreferences;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.ProductGroup;
import no.calvadex.mobile.model.ProductGroupCache;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.cache.data.products.ProfileDef;
import no.calvadex.mobile.model.cache.data.settings.SettingsCache;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.model.phone.CountryCodes;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.model.zone.ZoneOnly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cached reference data the server hands out, parsed by the app's cache classes (JSON written from what they read). */
@RunWith(RobolectricTestRunner.class)
public class CatalogCacheParsingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one action JSON object in which only id, name, zone type and level vary; extra is
     * spliced in just before the closing brace, so it has to start with a comma. The distance URL
     * holds placeholders in braces that buildUrl fills, and Modules lists 4 and then 7.
     */
    private static String action(int id, String name, String zoneType, int level, String extra) {
        return "{\"Id\":" + id + ",\"Purchase\":true,\"PrePurchase\":false,\"PurchaseExt\":false,\"Level\":" + level
                + ",\"ZoneType\":\"" + zoneType + "\",\"MaxCount\":5,\"MaxTotalNrPassengers\":9,\"Name\":\"" + name
                + "\",\"Desc\":\"About " + name + "\",\"Icon\":3,\"MinNrOfZones\":1,\"MaxNrOfZones\":4,"
                + "\"ChildFreeWeekend\":true,\"FromToPicker\":true,\"ZonePicker\":false,\"ZoneStepper\":false,"
                + "\"UrlGetDistance\":\"Distance?from={stopIDFrom}&zf={zoneFrom}&zt={zoneTo}&all={validAllZones}&ot={orderType}\","
                + "\"Modules\":[4,7]" + extra + "}";
    }

    @Test
    public void actionsAreParsedWithZoneRulesAndDistanceUrl() {
        ActionsData data = (ActionsData) CachedData.create(context, CachedData.DataType.ACTIONS);
        data.setJson("{\"Actions\":[" + action(109, "Single ticket", "ZoneToZone", 1, "") + ","
                + action(110, "Period", "Radius", 2, ",\"UrlGetAssociatedTickets\":\"Associated/110\"") + "]}");

        // getActions(null) returns both actions here.
        assertEquals(2, data.getActions(null).size());
        ActionDef single = data.findById(109);
        assertEquals("Single ticket", single.name);
        assertEquals(ZoneType.ZONE_TO_ZONE, single.zoneType);
        assertEquals(9, single.maxTotalPassengers);
        assertNull(single.urlGetAssociatedTickets);
        // A ZoneToZone action with one to four zones is neither fixed nor zone based; the Radius
        // action below is zone based.
        assertFalse(single.hasFixedZones());
        assertFalse(single.isZoneBased());
        // containsLast is true for 7, the last entry of Modules, and false for 4 even though 4 is
        // also listed.
        assertTrue(single.modules.containsLast(7));
        assertFalse(single.modules.containsLast(4));
        // Worked example: stopIDFrom is left empty for these ZoneOnly stops, zoneFrom becomes "1",
        // zoneTo keeps "2V" as given, validAllZones becomes false, and MOBILE_TICKET is written as
        // 20.
        assertEquals("Distance?from=&zf=1&zt=2V&all=false&ot=20",
                single.buildUrl(new ZoneOnly("1"), new ZoneOnly("2V"), false, TicketOrderType.MOBILE_TICKET));

        ActionDef period = data.findById(110);
        assertTrue(period.isZoneBased());
        assertEquals("Associated/110", period.urlGetAssociatedTickets);
        // An unknown id gives null rather than an exception.
        assertNull(data.findById(1));
        // The bundle form keeps the action.
        assertEquals(period, new ActionDef(period.toBundle()));
        // The zone type must come back as the RADIUS enum after the bundle round trip.
        assertEquals(ZoneType.RADIUS, new ActionDef(period.toBundle()).zoneType);
    }

    @Test
    public void brokenCatalogJsonIsAnEndpointError() {
        ActionsData data = (ActionsData) CachedData.create(context, CachedData.DataType.ACTIONS);
        try {
            // An action with only an Id lacks the required fields, so setJson throws
            // EndpointException 5013 instead of keeping a partial catalog.
            data.setJson("{\"Actions\":[{\"Id\":1}]}");
            fail();
        } catch (EndpointException e) {
            assertEquals(5013, e.code);
        }
    }

    @Test
    public void profilesAreFoundByOwnerAndTextsBySingularOrPlural() {
        ProfileCache cache = (ProfileCache) CachedData.create(context, CachedData.DataType.PROFILES);
        cache.setJson("{\"ProfileOwners\":[{\"ProductOwnerID\":2,\"Profiles\":["
                + "{\"ID\":1,\"Descriptions\":[{\"ActionId\":109,\"Description\":\"From 20 years\"}]},"
                + "{\"ID\":3,\"Descriptions\":[]}]}],"
                + "\"ProfileText\":[{\"ID\":11,\"NameS\":\"Adult\",\"NameP\":\"Adults\"}]}");

        // Lookup goes by owner id and then profile id; the description for action 109 comes from
        // the Descriptions list, and an action without one gives an empty string, not null.
        ProfileDef adult = cache.getProfile(2, 1);
        assertEquals("From 20 years", adult.getDescription(109));
        assertEquals("", adult.getDescription(110));
        assertEquals(3, cache.getProfile(2, 3).id);
        // An unknown profile id under a known owner and an unknown owner both give null.
        assertNull(cache.getProfile(2, 9));
        assertNull(cache.getProfile(5, 1));
        // With true and a count of 1 the singular comes back as stored; with false and a count of
        // 2 the plural comes back in lower case.
        assertEquals("Adult", cache.getProfileText(11).getName(true, 1));
        assertEquals("adults", cache.getProfileText(11).getName(false, 2));
    }

    @Test
    public void paymentTypesKeepServerOrderAndSkipUnknownMethods() {
        PaymentTypeCache cache = (PaymentTypeCache) CachedData.create(context, CachedData.DataType.PAYMENT_TYPES);
        cache.setJson("{\"PaymentTypes\":["
                + "{\"MethodOfPaymentID\":66,\"Name\":\"Vipps\",\"AllowsPaymentAgreement\":true},"
                + "{\"MethodOfPaymentID\":999,\"Name\":\"Unknown\"},"
                + "{\"MethodOfPaymentID\":1,\"Name\":\"Visa\",\"AllowsPaymentAgreement\":null},"
                + "{\"MethodOfPaymentID\":2,\"Name\":\"Mastercard\"}]}");

        // The keys follow the server list, 66 then 1 then 2, and method 999 is absent, so
        // paymentTypes keeps insertion order and skips methods the app does not know.
        assertEquals(new ArrayList<>(java.util.Arrays.asList(66, 1, 2)), new ArrayList<>(cache.paymentTypes.keySet()));
        assertTrue(cache.paymentTypes.get(66).allowsPaymentAgreement);
        // A null AllowsPaymentAgreement reads as false.
        assertFalse(cache.paymentTypes.get(1).allowsPaymentAgreement);
        // findDefault picks Visa, id 1, from the three kept methods, though it is not first in
        // server order.
        PaymentMethod visa = PaymentMethod.findDefault(cache.paymentTypes.values());
        assertEquals(1, visa.getMethodId());
        // A bundle round trip gives back an equal PaymentMethod.
        assertEquals(visa, PaymentMethod.fromBundle(visa.toBundle()));
    }

    @Test
    public void countryCodesAreSortedAndFilteredWithNorwayFirst() {
        CountryCodes codes = (CountryCodes) CachedData.create(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES);
        codes.setJson("{\"Codes\":["
                + "{\"Code\":\"+46\",\"Name\":\"Sweden\",\"Iso\":\"se\"},"
                + "{\"Code\":\"+47\",\"Name\":\"Norway\",\"Iso\":\"no\"},"
                + "{\"Code\":\"+45\",\"Name\":\"Denmark\",\"Iso\":\"dk\"},"
                + "{\"Code\":\"+1\",\"Name\":\"United States\",\"Iso\":\"us\"}]}");

        List<String> names = new ArrayList<>();
        for (CountryCode code : codes.countryCodes) names.add(code.countryName);
        // countryCodes come out sorted by name whatever the server order.
        assertEquals(java.util.Arrays.asList("Denmark", "Norway", "Sweden", "United States"), names);
        // findByCode needs the leading plus, and the dialing code comes back as the number 46.
        assertEquals(46, codes.findByCode("+46").getDialingCode());
        assertNull(codes.findByCode("46"));

        // Norway leads, then the given ISO code, then names starting with / containing the text.
        List<String> filtered = new ArrayList<>();
        // With ISO "SE" and no text, Norway comes first, Sweden second for its ISO code, then the
        // rest by name; count is 2, matching the two entries placed ahead of the rest.
        for (CountryCode code : codes.filter(null, "SE").items) filtered.add(code.countryName);
        assertEquals(java.util.Arrays.asList("Norway", "Sweden", "Denmark", "United States"), filtered);
        assertEquals(2, codes.filter(null, "SE").count);
        filtered.clear();
        // With text "n", Norway leads, and Denmark, Sweden and United States each contain an n and
        // follow in name order.
        for (CountryCode code : codes.filter("n", null).items) filtered.add(code.countryName);
        assertEquals(java.util.Arrays.asList("Norway", "Denmark", "Sweden", "United States"), filtered);
        filtered.clear();
        // With text "s", Sweden starts with s and United States contains one; neither Norway nor
        // Denmark has an s, so Norway is dropped too and only leads when it matches.
        for (CountryCode code : codes.filter("s", null).items) filtered.add(code.countryName);
        assertEquals(java.util.Arrays.asList("Sweden", "United States"), filtered);
    }

    @Test
    public void countriesSharingDialingCode47KeepAlphabeticalOrder() {
        CountryCodes codes = (CountryCodes) CachedData.create(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES);
        codes.setJson("{\"Codes\":["
                + "{\"Code\":\"+47\",\"Name\":\"Svalbard and Jan Mayen\",\"Iso\":\"sj\"},"
                + "{\"Code\":\"+46\",\"Name\":\"Sweden\",\"Iso\":\"se\"},"
                + "{\"Code\":\"+47\",\"Name\":\"Norway\",\"Iso\":\"no\"}]}");

        List<String> filtered = new ArrayList<>();
        for (CountryCode code : codes.filter("a", null).items) filtered.add(code.countryName);
        // With text "a", the two +47 countries both match and keep alphabetical order, Norway
        // first; Sweden has no a and is dropped.
        assertEquals(java.util.Arrays.asList("Norway", "Svalbard and Jan Mayen"), filtered);
    }

    @Test
    public void notificationGroupsShareOneGroupPerIdAndResetUnofferedMinutes() {
        ProductGroupCache cache = (ProductGroupCache) CachedData.create(context, CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES);
        String json = "{\"Groups\":["
                + "{\"PtID\":[50,51],\"Default\":15,\"Minutes\":[5,15,30],\"Name\":\"Single tickets\",\"DefaultEnabled\":true},"
                + "{\"PtID\":[60],\"Default\":1440,\"Minutes\":[60,1440],\"Name\":\"Period tickets\",\"DefaultEnabled\":false}]}";
        // The first group lists two PtIDs, and each id maps to the same group object, as the
        // identity check below shows.
        cache.setJson(json);

        assertEquals(2, cache.getGroups().size());
        ProductGroup single = cache.getGroup(51);
        assertTrue(single == cache.getGroup(50));
        assertEquals("Single tickets", single.name);
        assertNull(cache.getGroup(52));
        // Defaults until the user chooses: only the enabled group's ids count, once per id the group is listed under.
        assertEquals(java.util.Arrays.asList(50, 51, 50, 51), cache.getEnabledProductTypeIds(context));
        // With no stored choice, the group's Default of 15 minutes is used.
        assertEquals(15, TicketNotificationPreferences.getTicketNotificationMinutes(context, single));

        ProductGroup period = cache.getGroup(60);
        TicketNotificationPreferences.setTicketNotificationEnabled(context, true, period);
        TicketNotificationPreferences.setTicketNotificationEnabled(context, false, single);
        // Once choices are stored, only the period group's id 60 is listed, and only once.
        assertEquals(java.util.Arrays.asList(60), cache.getEnabledProductTypeIds(context));

        // A stored choice the server no longer offers goes back to the group default on the next parse.
        TicketNotificationPreferences.setTicketNotificationMinutes(context, 7, single);
        // 7 is not in the single group's Minutes list, while 60 is in the period group's list.
        TicketNotificationPreferences.setTicketNotificationMinutes(context, 60, period);
        cache.setJson(json);
        // After re-parsing, the single group's 7 has reset to its Default of 15, while the period
        // group keeps its offered 60.
        assertEquals(15, TicketNotificationPreferences.getTicketNotificationMinutes(context, cache.getGroup(50)));
        assertEquals(60, TicketNotificationPreferences.getTicketNotificationMinutes(context, cache.getGroup(60)));

        try {
            // A group with only PtID lacks the other fields and fails with 5013.
            cache.setJson("{\"Groups\":[{\"PtID\":[1]}]}");
            fail();
        } catch (EndpointException e) {
            assertEquals(5013, e.code);
        }
    }

    @Test
    public void receiptSettingPicksStoredKeyThenDefaultThenLast() {
        SettingsCache settings = (SettingsCache) CachedData.create(context, CachedData.DataType.RECEIPT_SETTINGS);
        // Default names "Period"; the "None" option has a null PtID and "All" has no PtID key at
        // all.
        settings.setJson("{\"Default\":\"Period\",\"Settings\":["
                + "{\"Key\":\"None\",\"Name\":\"Never\",\"PtID\":null},"
                + "{\"Key\":\"Period\",\"Name\":\"Period tickets\",\"PtID\":[60,61]},"
                + "{\"Key\":\"All\",\"Name\":\"All tickets\"}]}");

        // getNames keeps server order.
        assertEquals(java.util.Arrays.asList("Never", "Period tickets", "All tickets"), java.util.Arrays.asList(settings.getNames()));
        // With nothing stored, the Default key "Period" gives index 1.
        assertEquals(1, settings.getSelectedIndex());
        assertEquals("Period", settings.getSelected().key);
        // Only the null PtID counts as an empty selection; the option without a PtID key does not.
        assertTrue(settings.options.get(0).isEmptySelection());
        assertFalse(settings.options.get(1).isEmptySelection());
        assertFalse(settings.options.get(2).isEmptySelection());

        EmailAutoReceiptPreferences.setAutoReceipt("None", context);
        // A stored key that is still offered wins over the Default.
        assertEquals(0, settings.getSelectedIndex());
        assertEquals("None", settings.getSelected().key);
        // An unknown stored key: the index and the option both fall back to the default.
        EmailAutoReceiptPreferences.setAutoReceipt("Gone", context);
        assertEquals(1, settings.getSelectedIndex());
        assertEquals("Period", settings.getSelected().key);

        try {
            // An empty Settings list with no Default is rejected with 5013.
            settings.setJson("{\"Settings\":[]}");
            fail();
        } catch (EndpointException e) {
            assertEquals(5013, e.code);
        }
    }
}
