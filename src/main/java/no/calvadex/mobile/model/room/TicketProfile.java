/*
 * Describes one passenger group on a ticket: a profile id, how many passengers and the product,
 * plus a row id and the owning ticket's key. It serializes to an Android Bundle with all five
 * numbers and an optional ProfileText, or to JSON with only the profile, count and product, which
 * EncryptedTicket stores and parses back. Equality and hashing use the five integers.
 */
package no.calvadex.mobile.model.room;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.data.products.ProfileText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TicketProfile implements BundleSerializable, ProfileInfo {

    static final String TAG = TicketProfile.class.getName();

    public int rowId;

    /**
     * Owning ticket's primary key; 0 while the ticket has none.
     */
    public int ticketPrimaryKey;

    public int profileId;

    public int count;

    public int productId;

    /**
     * Not set by the constructor, so it is null until assigned; toBundle adds it only when
     * non-null.
     */
    public ProfileText productProfile;

    public TicketProfile(final int rowId,
                         final int ticketPrimaryKey,
                         final int profileId,
                         final int count,
                         final int productId) {
        this.rowId = rowId;
        this.ticketPrimaryKey = ticketPrimaryKey;
        this.profileId = profileId;
        this.count = count;
        this.productId = productId;
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public int getProfileId() {
        return profileId;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public Bundle toBundle() {
        final Bundle result = new Bundle();
        // Bundle keys "1" to "3" match the JSON keys for the same fields; rowId uses "0" and the
        // ticket key "4".
        result.putInt("0", rowId);
        result.putInt("4", ticketPrimaryKey);
        result.putInt("1", profileId);
        result.putInt("2", count);
        result.putInt("3", productId);
        if (productProfile != null) {
            result.putBundle("ProfileText", productProfile.toBundle());
        }
        return result;
    }

    /**
     * Omits rowId and ticketPrimaryKey; EncryptedTicket.parseProfiles restores them as 0 and the
     * ticket id.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("1", profileId);
        o.put("2", count);
        o.put("3", productId);
        return o;
    }

    @Override
    public ProfileText getProduct() {
        return productProfile;
    }

    @Override
    public String toString() {
        return "TicketProfile" +
                "(id=" + rowId + ", ticketPrimaryKey=" + ticketPrimaryKey +
                ", profileId=" + profileId + ", count=" + count + ", productId=" + productId + ")";
    }

    @Override
    public int hashCode() {
        // Combines the five integers with multiplier 31, leaving productProfile out to match
        // equals; rowId 1 and all others 0 gives 31 to the fourth power, 923521.
        int result = rowId;
        result = 31 * result + ticketPrimaryKey;
        result = 31 * result + profileId;
        result = 31 * result + count;
        result = 31 * result + productId;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // instanceof is false for null, so comparing with null returns false.
        if (!(o instanceof TicketProfile)) return false;
        TicketProfile ticketProfile = (TicketProfile) o;
        if (rowId != ticketProfile.rowId) return false;
        if (ticketPrimaryKey != ticketProfile.ticketPrimaryKey) return false;
        if (profileId != ticketProfile.profileId) return false;
        if (count != ticketProfile.count) return false;
        return productId == ticketProfile.productId;
    }

    public static final class Companion {
    }
}
