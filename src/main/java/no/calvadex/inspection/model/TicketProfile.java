/*
 * Holds one passenger category: a description, an optional numeric id and the number of passengers
 * in it. All three are written to a Bundle.
 */
package no.calvadex.inspection.model;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Ticket profile describes number of passengers of a certain passenger category.
 */
public final class TicketProfile implements BundleSerializable {

    /**
     * Defaults to 1, so a profile whose total is never given still counts as one passenger.
     */
    public int count = 1;
    public final String description;
    public int id;

    public TicketProfile(final int id, final String description) {
        // Delegates so that the final description is assigned in one place. With the one-argument
        // constructor, id stays 0.
        this(description);
        this.id = id;
    }

    public TicketProfile(final String description) {
        this.description = description;
    }

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putInt("count", count);
        b.putInt("id", id);
        b.putString("description", description);
        return b;
    }
}
