/*
 * Pairs a list of country codes with a separate count, stored as given without checking that they
 * agree.
 */
package no.calvadex.mobile.model;

import java.util.List;

import no.calvadex.mobile.model.phone.CountryCode;

public final class ItemList {
    /** The list of items. */
    public final List<CountryCode> items;
    public final int count;

    public ItemList(List<CountryCode> items, int count) {
        this.items = items;
        this.count = count;
    }
}
