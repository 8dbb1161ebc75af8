/*
 * Holds one pickup code row, passes it between Android components as a Parcel, and joins it with
 * catalog data into a PickupCodeWrapper. createWrapper looks up the product template and the
 * profile text of each supplied profile, then hands the row, action, template, profiles and list
 * group to the wrapper. writeToParcel and CREATOR form a pair that must stay in step field by
 * field. equals compares the key together with the pickup and cancel times, so a changed row
 * counts as a different value.
 */
package no.calvadex.mobile.model.room;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.Product;

import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;

/**
 * A row of pickup_codes: a code that is exchanged for a ticket. Times are in seconds, and 0 means
 * not picked up / not cancelled.
 */
public final class PickupCode implements Parcelable, PickupInfo {

    /**
     * PurchaseWrapper.fromBundle treats a bundle that contains this key as a pickup code wrapper
     * and any other bundle as a ticket, so a ticket bundle must never carry an entry under this
     * name.
     */
    public static final String className = PickupCode.class.getName();

    public int id;
    public final String pickupCode;
    public long pickedUp;
    public final String pickupUrl;
    public final long orderId;
    public final TicketOrderType orderType;
    public final String name;
    public final int productId;
    public final int productTemplateId;
    public final int actionId;
    public boolean excludeSuggestion;
    public final long purchased;
    public long cancelled;
    public final ZoneType zoneType;
    public final String fromZone;
    public final String viaZone;
    public final String toZone;
    public final boolean adjacentZones;
    public final int numberOfZones;
    public final boolean validAllZones;
    public final List<String> zones;
    public final String validArea;
    public final String priceText;
    public final String paymentText;

    public PickupCode(int id, String pickupCode, long pickedUp, String pickupUrl, long orderId,
                      TicketOrderType orderType, String name, int productId, int productTemplateId,
                      int actionId, boolean excludeSuggestion, long purchased, long cancelled,
                      ZoneType zoneType, String fromZone, String viaZone, String toZone,
                      boolean adjacentZones, int numberOfZones, boolean validAllZones,
                      List<String> zones, String validArea, String priceText, String paymentText) {
        this.id = id;
        this.pickupCode = pickupCode;
        this.pickedUp = pickedUp;
        this.pickupUrl = pickupUrl;
        this.orderId = orderId;
        this.orderType = orderType;
        this.name = name;
        this.productId = productId;
        this.productTemplateId = productTemplateId;
        this.actionId = actionId;
        this.excludeSuggestion = excludeSuggestion;
        this.purchased = purchased;
        this.cancelled = cancelled;
        this.zoneType = zoneType;
        this.fromZone = fromZone;
        this.viaZone = viaZone;
        this.toZone = toZone;
        this.adjacentZones = adjacentZones;
        this.numberOfZones = numberOfZones;
        this.validAllZones = validAllZones;
        this.zones = zones;
        this.validArea = validArea;
        this.priceText = priceText;
        this.paymentText = paymentText;
    }

    /**
     * Resolves the action, product template and profile texts from the catalog, as
     * Ticket.toTicketInfo does for tickets. A missing product template throws.
     */
    /** The pickup code itself (the view's name for pickupCode). */
    public String getCode() {
        return pickupCode;
    }

    /**
     * Writes the resolved text into the product field of each given profile, so the caller's own
     * profile objects are changed even if the wrapper is later discarded; the template check runs
     * first, so a missing template throws before any profile is touched.
     */
    public PickupCodeWrapper createWrapper(CatalogData catalog, PurchaseGroup group, List<PickupCodeProfile> profiles) {
        final Product template = catalog.products.getProduct(productTemplateId);
        if (template == null) {
            throw new IllegalStateException("Missing product template for ptId " + productTemplateId);
        }
        for (PickupCodeProfile profile : profiles) {
            profile.product = catalog.products.getProfileText(productTemplateId, profile.productId);
        }
        return new PickupCodeWrapper(this, catalog.actions.findById(actionId), template, profiles, group);
    }

    /**
     * The row id serves as the PickupInfo key; id is not final, so the key follows any later
     * change to it.
     */
    @Override
    public int getPrimaryKey() {
        return id;
    }

    @Override
    public int getNumberOfZones() {
        return numberOfZones;
    }

    /**
     * The row id and the order id (Ticket's key rule), and the times a code changes by: the pickup
     * code screen redraws only when the row it observes no longer equals the one it shows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PickupCode)) return false;
        PickupCode other = (PickupCode) o;
        // The same id and orderId with cancelled 0 in one copy and non-zero in the other compare
        // unequal, which is what makes an observed row that was just cancelled or picked up count
        // as new.
        return id == other.id && orderId == other.orderId && pickedUp == other.pickedUp && cancelled == other.cancelled;
    }

    @Override
    public int hashCode() {
        // Only id and orderId feed the hash, which keeps it consistent with equals, since equal
        // codes share both. For id 5 and orderId 10 the hash is 31*5+10 = 165, and it stays 165
        // when pickedUp or cancelled changes.
        return 31 * id + Long.hashCode(orderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The write order must match createFromParcel. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Booleans go out as 1 or 0 and enums as their constant names; orderType and zoneType must
        // be non-null because name() is called on them, and valueOf on the read side throws for a
        // name with no matching constant.
        out.writeInt(id);
        out.writeString(pickupCode);
        out.writeLong(pickedUp);
        out.writeString(pickupUrl);
        out.writeLong(orderId);
        out.writeString(orderType.name());
        out.writeString(name);
        out.writeInt(productId);
        out.writeInt(productTemplateId);
        out.writeInt(actionId);
        out.writeInt(excludeSuggestion ? 1 : 0);
        out.writeLong(purchased);
        out.writeLong(cancelled);
        out.writeString(zoneType.name());
        out.writeString(fromZone);
        out.writeString(viaZone);
        out.writeString(toZone);
        out.writeInt(adjacentZones ? 1 : 0);
        out.writeInt(numberOfZones);
        out.writeInt(validAllZones ? 1 : 0);
        out.writeStringList(zones);
        out.writeString(validArea);
        out.writeString(priceText);
        out.writeString(paymentText);
    }

    public static final Creator<PickupCode> CREATOR = new Creator<PickupCode>() {
        @Override
        public PickupCode createFromParcel(Parcel in) {
            // Reads in exactly the order written: each readInt() != 0 turns the 1/0 back into a
            // boolean, and createStringArrayList pairs with writeStringList for zones.
            return new PickupCode(in.readInt(), in.readString(), in.readLong(), in.readString(),
                    in.readLong(), TicketOrderType.valueOf(in.readString()), in.readString(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0, in.readLong(),
                    in.readLong(), ZoneType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readInt() != 0, in.readInt(),
                    in.readInt() != 0, in.createStringArrayList(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public PickupCode[] newArray(int size) {
            return new PickupCode[size];
        }
    };
}
