/*
 * Checks that InspectMediumListenerImpl turns an inspectMedium report into an Inspection, where
 * the report's last argument is a Base64-encoded inspection XML. The Inspection holds the card
 * data, an overall result and one InspectionTicket per independentContract. Each test builds a new
 * listener, calls report(code, description, contractId, image) and reads getResult. The tests
 * share only the IMAGE text and the at and base64 helpers. The last test checks that a failing
 * report throws ServerFailureException and leaves the earlier result in place.
 */
package no.calvadex.inspection.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import no.a.a.service.ServerFailureException;
import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.model.InspectionTicket;
import no.calvadex.inspection.model.media.MediaType;
import no.calvadex.mobile.ticket.config.InspectMediumListenerImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inspection image that an inspectMedium command carries (Base64 XML), read into an Inspection. */
@RunWith(RobolectricTestRunner.class)
public class InspectionXmlParserTest {

    /**
     * The two contracts cover the two profile paths. K1 has a tariff, a passenger element and an
     * expiry counter but no validity zones. K2 has passenger groups (one of them zero), sale,
     * start and validation times, two validity zones and a journey distance. The times carry
     * milliseconds and an offset without a colon, so the parser has to read that form.
     */
    private static final String IMAGE = "<inspection>\n"
            + "  <inspectionResult><code>200</code><description>Valid ticket</description><contractId>K2</contractId></inspectionResult>\n"
            + "  <desfireMedia><mediaSerialNumberId>12345</mediaSerialNumberId><storedValue>150</storedValue></desfireMedia>\n"
            + "  <independentImage>\n"
            + "    <independentContract>\n"
            + "      <id>K1</id>\n"
            + "      <inspectedContract><code>410</code><description>Expired</description></inspectedContract>\n"
            + "      <productTemplate description=\"Single\"/>\n"
            + "      <contractTariff description=\"Adult\"/>\n"
            + "      <contractPassengerInfo description=\"Child\"><contractPassengerTotal>2</contractPassengerTotal></contractPassengerInfo>\n"
            + "      <counter><counterEndDateTime>2024-03-01T11:00:00.000+0100</counterEndDateTime></counter>\n"
            + "    </independentContract>\n"
            + "    <independentContract>\n"
            + "      <id>K2</id>\n"
            + "      <inspectedContract><code>200</code></inspectedContract>\n"
            + "      <productTemplate description=\"Period\"/>\n"
            + "      <contractPassengerInfo description=\"Adult\"><contractPassengerTotal>5</contractPassengerTotal></contractPassengerInfo>\n"
            + "      <contractPlusPassengers>\n"
            + "        <profile1 description=\"Adult\">3</profile1>\n"
            + "        <profile2 description=\"Child\">0</profile2>\n"
            + "        <profile3 description=\"Senior\">1</profile3>\n"
            + "      </contractPlusPassengers>\n"
            + "      <contractSaleData><contractSaleDateTime>2024-03-01T08:00:00.000+0100</contractSaleDateTime></contractSaleData>\n"
            + "      <contractValidityInfoV2>\n"
            + "        <validityStartDateTime>2024-03-01T09:00:00.000+0100</validityStartDateTime>\n"
            + "        <contractValidityZones description=\"Centre\">1</contractValidityZones>\n"
            + "        <contractValidityZones description=\"North\">4</contractValidityZones>\n"
            + "      </contractValidityInfoV2>\n"
            + "      <contractJourneyDataV2><contractJourneyDistance>30</contractJourneyDistance></contractJourneyDataV2>\n"
            + "      <mediaSpecificInfo><desfireContract><lastValidationDateTime>2024-03-01T09:30:00.000+0100</lastValidationDateTime></desfireContract></mediaSpecificInfo>\n"
            + "    </independentContract>\n"
            + "  </independentImage>\n"
            + "</inspection>\n";

    /**
     * Turns an ISO offset date-time into epoch milliseconds, so the expected times can be written
     * in plain ISO form and still equal the long values read from the image.
     */
    private static Long at(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    /**
     * Base64.DEFAULT breaks the output into lines, so the listener's decoding has to accept line
     * breaks inside the image.
     */
    private static String base64(String xml) {
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void inspectionImageFillsCardTicketsAndResult() {
        InspectMediumListenerImpl listener = new InspectMediumListenerImpl();
        // A new listener holds no result until a report arrives.
        assertNull(listener.getResult());
        // The contractId K2 picks the inspected ticket, which is checked below with assertSame
        // against the second contract.
        listener.report(200L, "Valid ticket", "K2", base64(IMAGE));
        Inspection inspection = listener.getResult();

        // The serial number 12345 comes back left-padded with zeros to ten digits.
        assertEquals("0000012345", inspection.ecardNumber);
        assertEquals(MediaType.DESFIRE, inspection.mediaType);
        // The image's storedValue of 150 is expected as 1500 in cent.
        assertEquals(1500, inspection.cent);
        assertEquals(200, inspection.inspectionResult.code);
        assertEquals("Valid ticket", inspection.inspectionResult.message);
        // There is one ticket per independentContract, kept in document order.
        assertEquals(2, inspection.tickets.size());

        InspectionTicket first = inspection.tickets.get(0);
        assertEquals("Single", first.productDescription);
        // Each ticket has its own result, taken from inspectedContract (here 410), apart from the
        // overall 200.
        assertEquals(410, first.inspectionResult.code);
        assertEquals("Expired", first.inspectionResult.message);
        // the first tariff or passenger element names the only profile; a later passenger total counts it
        assertEquals(1, first.profiles.size());
        assertEquals("Adult", first.profiles.get(0).description);
        assertEquals(2, first.profiles.get(0).count);
        assertEquals(at("2024-03-01T11:00:00+01:00"), first.expiration);
        // K1 has no contractValidityInfoV2, so its zones stay null.
        assertNull(first.fromZone);

        InspectionTicket second = inspection.tickets.get(1);
        assertSame(second, inspection.inspectedTicket);
        // passenger groups replace the main profile, and a group of 0 is dropped
        assertEquals(2, second.profiles.size());
        assertEquals("Adult", second.profiles.get(0).description);
        assertEquals(3, second.profiles.get(0).count);
        // The number in the group's element name becomes the profile id, so profile1 gives id 1.
        assertEquals(1, second.profiles.get(0).id);
        assertEquals("Senior", second.profiles.get(1).description);
        assertEquals(at("2024-03-01T08:00:00+01:00"), second.sale);
        assertEquals(at("2024-03-01T09:00:00+01:00"), second.activation);
        assertEquals(at("2024-03-01T09:30:00+01:00"), second.validation);
        // With two validity zones, the first becomes fromZone and the last becomes toZone, which
        // leaves viaZone null.
        assertEquals(1, second.fromZone.zoneId);
        assertEquals("Centre", second.fromZone.name);
        assertEquals(4, second.toZone.zoneId);
        assertNull(second.viaZone);
        // zoneRadius is read from contractJourneyDistance.
        assertEquals(30, second.zoneRadius);
    }

    @Test
    public void aTenDigitCardNumberAndATwoDigitPassengerGroupAreRead() {
        // Swaps in a ten-digit serial and a passenger group element with a two-digit number.
        String image = IMAGE.replace(">12345<", ">3000000001<")
                .replace("<profile3 description=\"Senior\">1</profile3>", "<profile12 description=\"Senior\">1</profile12>");
        InspectMediumListenerImpl listener = new InspectMediumListenerImpl();
        listener.report(200L, "Valid ticket", "K2", base64(image));
        Inspection inspection = listener.getResult();

        // A serial that already has ten digits is kept as it is, with no padding.
        assertEquals("3000000001", inspection.ecardNumber);
        InspectionTicket second = inspection.tickets.get(1);
        assertEquals(2, second.profiles.size());
        assertEquals("Senior", second.profiles.get(1).description);
        // The id comes from the whole number after "profile", not one digit: profile12 gives 12.
        assertEquals(12, second.profiles.get(1).id);
    }

    @Test
    public void brokenImageFailsAndKeepsThePreviousResult() {
        InspectMediumListenerImpl listener = new InspectMediumListenerImpl();
        // A first good report sets a result to compare against.
        listener.report(200L, "ok", "K2", base64(IMAGE));
        Inspection before = listener.getResult();
        try {
            // The image is cut off inside desfireMedia, so parsing fails. The exception carries
            // the code passed to report, here 500.
            listener.report(500L, "bad", null, base64("<inspection><desfireMedia>"));
            fail();
        } catch (ServerFailureException e) {
            assertEquals(500, e.statusCode);
        }
        // The failed report does not replace the stored result: the same Inspection object is
        // still returned.
        assertSame(before, listener.getResult());
    }
}
