package no.calvadex.inspection.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Ticket - single advertised ticket for an inspection. Contains validity information
 * and {@linkplain TicketProfile ticket content}.
 *
 * @see TicketProfile
 */
public final class InspectionTicket implements Comparable, BundleSerializable {

    public String productDescription;
    public Long sale;
    public Long activation;
    public Long validation;
    public Long expiration;
    public Zone fromZone;
    public Zone toZone;
    public Zone viaZone;
    public int zoneRadius;
    public InspectionResult inspectionResult;
    public final List<TicketProfile> profiles = new ArrayList<>();

    /**
     * Compares this ticket by inspection result. If result code severity is equal,
     * expiration time is compared.
     *
     * @param o Ticket to compare to.
     * @return -1 if {@code o} is considered more severe than this ticket, 0 for
     * equal severity and 1 for this being the more severe ticket.
     * @see no.calvadex.inspection.model.InspectionResult#compareSeverity(InspectionResult)
     */
    @Override
    public int compareTo(final Object o) {
        // Both tickets must have an inspectionResult set, because it is dereferenced without a
        // null check.
        final InspectionTicket another = (InspectionTicket) o;
        final int compareCode = inspectionResult.compareSeverity(another.inspectionResult);
        // With equal severity, the ticket with the earlier expiration sorts first. A ticket with
        // no expiration sorts after one that has an expiration; two tickets without expiration
        // compare as equal.
        if (compareCode == 0) {
            // Result code doesn't help; compare ticket validity
            if (expiration == null) {
                return another.expiration == null ? 0 : 1;
            }
            if (another.expiration == null) {
                return -1;
            }
            return expiration.compareTo(another.expiration);
        }
        return compareCode;
    }

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putString("ProductDescription", productDescription);
        // inspectionResult is required here. The timestamp and zone keys below are only written
        // when the value is set.
        b.putBundle("InspectionResult", inspectionResult.toBundle());
        if (sale != null) {
            b.putLong("Sale", sale);
        }
        if (expiration != null) {
            b.putLong("Expiration", expiration);
        }
        if (activation != null) {
            b.putLong("Activation", activation);
        }
        if (validation != null) {
            b.putLong("Validation", validation);
        }
        if (fromZone != null) {
            b.putBundle("FromZone", fromZone.toBundle());
        }
        if (toZone != null) {
            b.putBundle("ToZone", toZone.toBundle());
        }
        if (viaZone != null) {
            b.putBundle("ViaZone", viaZone.toBundle());
        }
        b.putInt("ZoneRadius", zoneRadius);
        // ProfileCount gives how many profiles there are; they are stored as Profile0 to
        // Profile(n-1).
        b.putInt("ProfileCount", profiles.size());
        for (int p = 0; p < profiles.size(); ++p) {
            b.putBundle("Profile" + p, profiles.get(p).toBundle());
        }
        return b;
    }
}
