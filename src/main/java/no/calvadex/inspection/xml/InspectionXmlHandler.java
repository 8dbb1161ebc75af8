/*
 * Builds one Inspection from a streamed SAX document. startElement pushes each element's local
 * name onto a stack, clears the text buffer, and creates whatever object that element opens: a
 * ticket, profile, passenger group, zone or result. endElement routes the collected text by the
 * names of the grandparent, parent and current element, then pops the stack and completes objects.
 * Zones become from, to and via; profiles or passenger groups are attached to the ticket; and
 * finished tickets are added to inspection. The current* fields hold the objects being built, so
 * value elements must sit inside the elements that create them. For example, productTemplate or
 * counter values must come after an independentContract start tag.
 */
package no.calvadex.inspection.xml;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.model.InspectionResult;
import no.calvadex.inspection.model.TicketProfile;
import no.calvadex.inspection.model.InspectionTicket;
import no.calvadex.inspection.model.Zone;
import no.calvadex.inspection.model.media.MediaType;
import no.calvadex.mobile.util.DateFormats;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class InspectionXmlHandler extends DefaultHandler {

    /**
     * Taken from inspectionResult/contractId. When independentImage ends, it selects the inspected
     * ticket from ticketsById.
     */
    private String currentId;
    private InspectionTicket currentTicket;
    private InspectionResult currentResult;
    /**
     * currentProfile comes from the description attribute of contractPassengerInfo or
     * contractTariff. currentPassengerGroup comes from a profileN child of contractPlusPassengers.
     */
    private TicketProfile currentProfile, currentPassengerGroup;
    private Zone currentZone;

    /**
     * The result, to be read after parsing has finished.
     */
    public final Inspection inspection = new Inspection();

    //region XML feat. state
    private final List<TicketProfile> pendingProfiles = new ArrayList<>();
    /**
     * Holds the local names of the open elements: peek is the current element, get(depth - 1) its
     * parent and get(depth - 2) its grandparent. It also keeps passenger groups, which collect in
     * pendingProfiles until their ticket ends.
     */
    private final Stack<String> elementStack = new Stack<>();
    /**
     * Reset at every start tag, so at an end tag it holds the text since the latest start tag. For
     * a leaf element this is its whole content, even when SAX splits it over several characters
     * calls.
     */
    private final CharArrayWriter textBuffer = new CharArrayWriter();
    /**
     * Matches the trailing digits. "profile3" gives 3, and "profile12" gives 12.
     */
    private final Pattern profileIndexPattern = Pattern.compile("profile(\\d+)$");
    /**
     * Filled in document order inside one contractValidityInfoV2 block, then assigned to the
     * ticket when that block ends.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Keyed by the text of id elements, so that independentImage can find the inspected ticket.
     */
    private final Map<String, InspectionTicket> ticketsById = new HashMap<>();
    //endregion

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        // Pushed first so that depth counts this element, with the root at depth 0.
        elementStack.push(localName);
        textBuffer.reset();
        final int depth = elementStack.size() - 1;
        // Passenger groups are given as profileN elements
        if (depth > 0 && elementStack.get(depth - 1).equals("contractPlusPassengers")) {
            for (final Matcher m = profileIndexPattern.matcher(localName); m.find(); ) {
                if (m.groupCount() > 0) {
                    currentPassengerGroup = new TicketProfile(Integer.valueOf(m.group(1)),
                            attributes.getValue("description"));
                }
            }
            return;
        }
        switch (localName) {
            case "independentContract":
                currentTicket = new InspectionTicket();
                break;
            case "contractPassengerInfo":
                // Only the first description per ticket is kept. A contractTariff after
                // contractPassengerInfo, or any profile once groups are pending, is skipped.
                if (!pendingProfiles.isEmpty() || currentProfile != null) {
                    // A profile is already known for this ticket
                    break;
                }

                // Add profile immidiately, adjust count when we know how many there are
                currentProfile = new TicketProfile(attributes.getValue("description"));
                break;
            case "contractTariff":
                if (!pendingProfiles.isEmpty() || currentProfile != null) {
                    // A profile is already known for this ticket
                    break;
                }
                // Add profile immidiately, adjust count when we know how many there are
                currentProfile = new TicketProfile(attributes.getValue("description"));
                break;
            case "contractValidityInfoV2":
                // Cleared on each start so that zones from an earlier validity block do not carry
                // over.
                zones.clear();
                break;
            case "contractValidityZones":
                currentZone = new Zone();
                currentZone.name = attributes.getValue("description");
                break;
            case "productTemplate":
                // Relies on currentTicket, which the enclosing independentContract created.
                currentTicket.productDescription = attributes.getValue("description");
                break;
            case "inspectedContract":
                currentResult = new InspectionResult();
                break;
            case "inspectionResult":
                // Replaces any earlier overall result, which the description and code children
                // then fill in.
                inspection.inspectionResult = new InspectionResult();
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        textBuffer.write(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        // Elements with no text skip routing entirely. Whitespace between child tags still counts
        // as text.
        final int len = textBuffer.size();
        if (len > 0) {
            final String data = textBuffer.toString();
            final int depth = elementStack.size() - 1;
            // Values are dispatched on the grandparent element first, then on the parent element
            if (depth > 1) {
                // Depth >1 means at least one nesting
                switch (elementStack.get(depth - 2)) {
                    case "independentContract":
                        handleTicketId(data);
                        break;
                    case "mediaSpecificInfo":
                        // This covers two paths: mediaSpecificInfo > desfireContract >
                        // lastValidationDateTime sets the validation time, and mediaSpecificInfo >
                        // qrContract > ticketID sets the card number.
                        if (depth > 0) {
                            switch (elementStack.get(depth - 1)) {
                                case "desfireContract":
                                    switch (elementStack.peek()) {
                                        case "lastValidationDateTime":
                                            currentTicket.validation = DateFormats.parseIsoTimestamp(data);
                                            break;
                                    }
                                    break;
                                case "qrContract":
                                    switch (elementStack.peek()) {
                                        case "ticketID":
                                            inspection.ecardNumber = data;
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
            if (depth > 0) {
                switch (elementStack.get(depth - 1)) {
                    case "inspectionResult":
                        // Results of inspection
                        switch (elementStack.peek()) {
                            case "description":
                                inspection.inspectionResult.message = data;
                                break;
                            case "code":
                                // Integer.valueOf throws NumberFormatException on non-numeric
                                // text, which ends the parse. The same holds for every numeric
                                // field below.
                                inspection.inspectionResult.code = Integer.valueOf(data);
                                break;
                            case "contractId":
                                currentId = data;
                                break;
                        }
                        break;
                    case "independentContract":
                        handleTicketId(data);
                        break;
                    case "contractValidityInfoV2":
                        switch (elementStack.peek()) {
                            case "validityStartDateTime":
                                currentTicket.activation = DateFormats.parseIsoTimestamp(data);
                                break;
                            case "contractValidityZones":
                                // The zone's id comes from its text content, while its name was
                                // taken from the description attribute at the start tag.
                                currentZone.zoneId = Integer.valueOf(data);
                                break;
                        }
                        break;
                    case "counter":
                        switch (elementStack.peek()) {
                            case "counterEndDateTime":
                                currentTicket.expiration = DateFormats.parseIsoTimestamp(data);
                                break;
                            case "counterStartDateTime":
                                // Also writes activation. Whichever of counterStartDateTime or
                                // validityStartDateTime ends later wins.
                                currentTicket.activation = DateFormats.parseIsoTimestamp(data);
                                break;
                        }
                        break;
                    case "contractJourneyDataV2":
                        switch (elementStack.peek()) {
                            case "contractJourneyDistance":
                                currentTicket.zoneRadius = Integer.valueOf(data);
                                break;
                        }
                        break;
                    case "contractPassengerInfo":
                        switch (elementStack.peek()) {
                            case "contractPassengerTotal":
                                currentProfile.count = Integer.valueOf(data);
                                break;
                        }
                        break;
                    case "contractPlusPassengers":
                        // The text of a profileN element sets that group's count; for example,
                        // <profile2>3</profile2> gives count 3.
                        currentPassengerGroup.count = Integer.valueOf(data);
                        break;
                    case "contractSaleData":
                        switch (elementStack.peek()) {
                            case "contractSaleDateTime":
                                currentTicket.sale = DateFormats.parseIsoTimestamp(data);
                                break;
                        }
                        break;
                    case "desfireMedia":
                        switch (elementStack.peek()) {
                            case "storedValue":
                                // Multiplied by ten before storing, so 125 becomes 1250.
                                inspection.cent = Integer.valueOf(data) * 10;
                                break;
                            case "mediaSerialNumberId":
                                // Zero-padded to ten digits, so 12345 becomes "0000012345". Serial
                                // numbers are parsed as long to fit ten digits.
                                inspection.ecardNumber = String.format(Locale.US, "%010d", Long.valueOf(data));
                                // mediaType is assigned only on this path.
                                inspection.mediaType = MediaType.DESFIRE;
                                break;
                        }
                        break;
                }
            }
        }
        // Pop element stack after extracting
        final String name = elementStack.pop();
        if (!elementStack.isEmpty()) {
            final String peek = elementStack.peek();
            // When a profileN ends, the group is queued only if its index matches and its count is
            // above 0. For example, profile2 with count 0 is dropped. The return skips the switch
            // below.
            if (peek.equals("contractPlusPassengers")) {
                // Within passenger groups; this group is done
                for (final Matcher m = profileIndexPattern.matcher(name); m.find(); ) {
                    if (m.groupCount() > 0
                            && Integer.valueOf(m.group(1)) == currentPassengerGroup.id
                            && currentPassengerGroup.count > 0) {
                        // Wrap up current passenger group (if good)
                        pendingProfiles.add(currentPassengerGroup);
                    }
                }
                // Cleared so the next profileN starts a fresh group.
                currentPassengerGroup = null;
                return;
            }
        }
        switch (localName) {
            case "independentImage":
                // Stays null if no ticket was stored under currentId. The matching id element must
                // therefore end before independentImage does.
                inspection.inspectedTicket = ticketsById.get(currentId);
                // No more to do
                break;
            case "independentContract":
                // Wrap up current ticket and put in queue
                if (pendingProfiles.isEmpty()) {
                    if (currentProfile != null) {
                        // Normal flow, profile already present
                        currentTicket.profiles.add(currentProfile);
                    }
                } else {
                    // Contract spec has passenger groups detailing the profiles.
                    // In this case, use this list over main description.
                    final List<TicketProfile> profs = new ArrayList<>(pendingProfiles);
                    currentTicket.profiles.addAll(profs);
                }
                // Both are reset per ticket so the next independentContract can record its own
                // profile.
                pendingProfiles.clear();
                currentProfile = null;
                inspection.tickets.add(currentTicket);
                break;
            case "contractValidityInfoV2":
                // The first three zones map to from, to and via in that order, and any further
                // zones are ignored. Two zones set from and to and leave via null.
                int index = 0;
                for (final Zone z : zones) {
                    switch (index) {
                        case 0:
                            currentTicket.fromZone = z;
                            break;
                        case 1:
                            currentTicket.toZone = z;
                            break;
                        case 2:
                            currentTicket.viaZone = z;
                            break;
                    }
                    index++;
                }
                break;
            case "contractValidityZones":
                // Added at the zone's end tag, so the list keeps document order.
                zones.add(currentZone);
                currentZone = null;
                break;
            case "inspectedContract":
                // Attaches the result collected inside inspectedContract to the ticket currently
                // being built.
                currentTicket.inspectionResult = currentResult;
                currentResult = null;
                break;
        }

    }

    /**
     * Receives text whose parent or grandparent is independentContract. Result values under
     * inspectedContract go to currentResult, and any element named id registers the current
     * ticket.
     */
    private void handleTicketId(final String id) {
        final int depth = elementStack.size() - 1;
        if (depth > 0 && elementStack.get(depth - 1).equals("inspectedContract")) {
            handleResultValue(id);
        }
        // For example, independentContract > id with text "42" stores the current ticket under
        // "42".
        if (elementStack.peek().equals("id")) {
            // Remember the ticket by its id for the inspected ticket lookup
            ticketsById.put(id, currentTicket);
        }
    }

    /**
     * Only description and code are written into the result of the ticket being built.
     */
    private void handleResultValue(final String id) {
        // We came from the result of the inspection.
        switch (elementStack.peek()) {
            case "description":
                currentResult.message = id;
                break;
            case "code":
                currentResult.code = Integer.valueOf(id);
                break;
            default:
                // Ignore all other values for now
                break;
        }
    }
}
