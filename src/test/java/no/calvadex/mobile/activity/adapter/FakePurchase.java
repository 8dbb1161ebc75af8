/*
 * A test purchase row that serves as both the PurchaseWrapper and its own PickupInfo, so
 * getInfo().getPrimaryKey() returns the constructor's key. Only the key and the group vary between
 * rows. Every other getter returns a fixed value such as 1, an empty string, an empty list or
 * null.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.room.PickupInfo;
import no.calvadex.mobile.model.room.ProfileInfo;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.validity.ZoneLabel;
import no.calvadex.mobile.model.validity.ZoneSelection;

/** A purchase row with only a row key and a group, for the list rules. */
public class FakePurchase implements PurchaseWrapper, PickupInfo {
    /**
     * The row key, also returned as the order id.
     */
    final int key;
    /**
     * Returned by getGroupSortKey; the tests vary it to choose view types, diff results and swipe
     * directions.
     */
    final PurchaseGroup group;

    public FakePurchase(int key, PurchaseGroup group) {
        this.key = key;
        this.group = group;
    }

    @Override public int getPrimaryKey() { return key; }
    @Override public int getNumberOfZones() { return 1; }
    @Override public PurchaseGroup getGroupSortKey() { return group; }
    /**
     * Returning this makes the info's primary key the same as the wrapper's key.
     */
    @Override public PickupInfo getInfo() { return this; }
    @Override public Product getProductTemplate() { return null; }
    @Override public List<ProfileInfo> getProfiles() { return Collections.emptyList(); }
    @Override public ActionDef getAction() { return null; }
    @Override public ZoneSelection getDetails() { return null; }
    @Override public int getZoneCount() { return 1; }
    @Override public long getOrderId() { return key; }
    @Override public String getPriceText() { return ""; }
    @Override public String getPaymentText() { return ""; }
    @Override public String getPickupUrl() { return ""; }
    @Override public String getValidityMessage() { return ""; }
    @Override public boolean getAdjacentZones() { return false; }
    /**
     * Returns an empty Bundle, so nothing about the row is written out.
     */
    @Override public Bundle toBundle() { return new Bundle(); }
    @Override public String translate(String splitter) { return ""; }
    @Override public void setStatus(int status) { }
    /**
     * Never expired, whatever date is passed.
     */
    @Override public boolean isExpired(long date) { return false; }
    @Override public ZoneLabel getZoneInfo(Context context, boolean lessWords) { return null; }
}
