/*
 * Builds ticket actions from JSON that differ only in zone type, zone limits and the stepper flag,
 * then drives a TicketSelection through its stop, via and zone-count setters, checking
 * hasRequiredSelection after each step. The FROM_TO test attaches a distance Question built from
 * an answer written in the test and reads the tariff index, via, confirm text and travel area it
 * yields. The ZONES test covers fixed, stepper and radius actions, and both tests check that the
 * state survives toBundle and the bundle constructor.
 */
package no.calvadex.mobile.model.action.distance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.model.zone.NoZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When a zone selection is complete, how many zones it is priced for, and the server's distance answer. */
@RunWith(RobolectricTestRunner.class)
public class TicketSelectionTest {

    /**
     * Only ZoneType, MinNrOfZones, MaxNrOfZones and ZoneStepper vary; equal minimum and maximum
     * make a fixed-zone action.
     */
    private static ActionDef action(String zoneType, int minZones, int maxZones, boolean zoneStepper) throws Exception {
        return new ActionDef(new JSONObject("{\"Id\":109,\"Purchase\":true,\"PrePurchase\":false,\"PurchaseExt\":false,"
                + "\"Level\":1,\"ZoneType\":\"" + zoneType + "\",\"MaxCount\":5,\"MaxTotalNrPassengers\":9,"
                + "\"Name\":\"Single\",\"Desc\":\"\",\"Icon\":1,\"MinNrOfZones\":" + minZones + ",\"MaxNrOfZones\":" + maxZones + ","
                + "\"ChildFreeWeekend\":false,\"FromToPicker\":true,\"ZonePicker\":true,\"ZoneStepper\":" + zoneStepper + ","
                + "\"UrlGetDistance\":\"Distance\",\"Modules\":[]}"));
    }

    private static Question answer(TicketSelection selection, int zones, String from, String to) throws Exception {
        // A Question needs the request it answers, so one is built from the selection's own tab,
        // action and stops.
        TicketMachineAction request = new TicketMachineAction(selection.tab, selection.getActionDef(),
                selection.fromStop, selection.toStop, null, false, TicketOrderType.MOBILE_TICKET);
        // The answer has a single alternative with the given zone count and zones, and ZoneVia
        // joins them with a dash, so zones "1" and "4" give the via "1-4".
        return new Question(request, "{\"DefaultPtID\":50,\"Question\":\"Which way?\",\"Alternatives\":[{\"NrOfZones\":" + zones
                + ",\"Via\":\"Sentrum\",\"Prefix\":\"\",\"ZoneFrom\":\"" + from + "\",\"ZoneTo\":\"" + to
                + "\",\"ZoneVia\":\"" + from + "-" + to + "\",\"AdjacentZones\":false,\"ConfirmText\":\"Via Sentrum\"}]}");
    }

    @Test
    public void fromToSelectionIsCompleteWithBothStopsAndPricedByTheServersZoneCount() throws Exception {
        // No stop is set yet, so the selection starts incomplete.
        TicketSelection selection = new TicketSelection(action("ZoneToZone", 1, 6, false), TicketMachineTab.FROM_TO);
        assertFalse(selection.hasRequiredSelection());
        selection.setFrom(new ZoneOnly("1"));
        // A NoZone to-stop does not count as chosen, so the selection stays incomplete.
        selection.setTo(new NoZone());
        assertFalse(selection.hasRequiredSelection());
        selection.setTo(new ZoneOnly("3"));
        assertTrue(selection.hasRequiredSelection());
        // Without the distance answer there is nothing to price yet.
        assertFalse(selection.isZoneBased());
        // A tariff index of 0 and a null travel area mark the selection as not yet priced.
        assertEquals(0, selection.getTariffIndex());
        assertNull(selection.getTravelArea());

        // The answer moves the stops to the zones the server chose.
        selection.setDistanceInfo(answer(selection, 3, "1", "4"));
        assertTrue(selection.isZoneBased());
        // The tariff index is the answer's NrOfZones, 3, not a count derived from the chosen zones
        // 1 and 3, and the to-stop's label changes from "3" to the answer's ZoneTo "4".
        assertEquals(3, selection.getTariffIndex());
        assertEquals("4", selection.toStop.getLabel());
        assertEquals("1-4", selection.getVia());
        assertEquals("Via Sentrum", selection.getConfirmText());
        ZoneSelection area = selection.getTravelArea();
        assertEquals(3, area.numberOfZones);
        // showCount is false for this FROM_TO selection.
        assertFalse(area.showCount);
        assertEquals("1", area.fromZone);
        assertEquals("4", area.toZone);

        // A new stop drops the answer, and the selection state survives a bundle.
        TicketSelection restored = new TicketSelection(selection.toBundle());
        // The copy is taken before setTo, so it still carries the answer and index 3.
        assertEquals(3, restored.getTariffIndex());
        selection.setTo(new ZoneOnly("2"));
        // Setting a new to-stop clears distanceInfo and the index drops back to 0, so any stop
        // change needs a fresh distance answer.
        assertNull(selection.distanceInfo);
        assertEquals(0, selection.getTariffIndex());
    }

    @Test
    public void zoneCountRulesOfTheZonesTab() throws Exception {
        // A fixed-zone action is always complete.
        assertTrue(new TicketSelection(action("ZoneToZone", 2, 2, false), TicketMachineTab.ZONES).hasRequiredSelection());

        // Zone stepper: one zone needs a from-stop, two also a via-stop, the maximum needs none.
        TicketSelection stepper = new TicketSelection(action("ZoneToZone", 1, 4, true), TicketMachineTab.ZONES);
        // The stepper starts at one zone with no from-stop, so it is incomplete until setFrom.
        assertFalse(stepper.hasRequiredSelection());
        stepper.setFrom(new ZoneOnly("1"));
        assertTrue(stepper.hasRequiredSelection());
        stepper.setZoneCount(2);
        // Raising the count to 2 also requires a via-stop.
        assertFalse(stepper.hasRequiredSelection());
        stepper.setVia(new ZoneOnly("1"));
        // A via in zone "1", the same as the from-zone, is not accepted; zone "2" on the next
        // lines is.
        assertFalse(stepper.hasRequiredSelection());
        stepper.setVia(new ZoneOnly("2"));
        assertTrue(stepper.hasRequiredSelection());
        stepper.setZoneCount(3);
        // Count 3 lies below the maximum of 4 and is incomplete even with from and via set.
        assertFalse(stepper.hasRequiredSelection());
        stepper.setZoneCount(4);
        // At the maximum of 4 the selection is complete, and it stays complete after a bundle
        // round trip.
        assertTrue(new TicketSelection(stepper.toBundle()).hasRequiredSelection());

        // Radius: a from-stop, or the maximum count.
        TicketSelection radius = new TicketSelection(action("Radius", 1, 4, false), TicketMachineTab.ZONES);
        assertFalse(radius.hasRequiredSelection());
        radius.setZoneCount(4);
        // A radius action at its maximum count of 4 is complete without a from-stop.
        assertTrue(radius.hasRequiredSelection());
        radius.setZoneCount(2);
        radius.setFrom(new ZoneOnly("5"));
        // Below the maximum, a from-stop makes it complete.
        assertTrue(radius.hasRequiredSelection());
        radius.setDistanceInfo(answer(radius, 2, "5", "6"));
        // For radius too, the tariff index follows the answer's zone count.
        assertEquals(2, radius.getTariffIndex());
    }
}
