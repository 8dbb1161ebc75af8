/*
 * Holds one passenger line of a pickup code, exposes it through ProfileInfo, formats it for
 * display and writes it to a Bundle. Its product text is filled in from outside after
 * construction, and getDisplayText and toBundle both allow for that text being absent.
 */
package no.calvadex.mobile.model.room;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.data.products.ProfileText;

/**
 * One passenger entry of a pickup code (row of pickup_code_profiles). product is attached text
 * that plays no part in equality.
 */
public final class PickupCodeProfile implements BundleSerializable, ProfileInfo {

    public static final String className = PickupCodeProfile.class.getName();

    public int id;
    public int pickupCodeId;
    public int profileId;
    public int count;
    public int productId;
    /**
     * Null until a caller such as PickupCode.createWrapper sets it; while it is null,
     * getDisplayText shows only the count and toBundle leaves out the "ProfileText" entry.
     */
    public ProfileText product;

    public PickupCodeProfile(int id, int pickupCodeId, int profileId, int count, int productId) {
        this.id = id;
        this.pickupCodeId = pickupCodeId;
        this.profileId = profileId;
        this.count = count;
        this.productId = productId;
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
    public ProfileText getProduct() {
        return product;
    }

    /** "2 adults"-style text; the bare count when no profile text is attached. */
    public String getDisplayText() {
        // For count 2 with no text the result is "2"; with text attached, getName(false, 2)
        // supplies the word that follows "2 ".
        return product == null ? String.valueOf(count) : count + " " + product.getName(false, count);
    }

    /** Same keys as TicketProfile.toBundle, which PickupCodeWrapper.readProfiles reads back. */
    @Override
    public Bundle toBundle() {
        final Bundle result = new Bundle();
        result.putInt("0", id);
        result.putInt("4", pickupCodeId);
        result.putInt("1", profileId);
        result.putInt("2", count);
        result.putInt("3", productId);
        if (product != null) {
            result.putBundle("ProfileText", product.toBundle());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PickupCodeProfile)) return false;
        PickupCodeProfile p = (PickupCodeProfile) o;
        return id == p.id && pickupCodeId == p.pickupCodeId && profileId == p.profileId
                && count == p.count && productId == p.productId;
    }

    @Override
    public int hashCode() {
        // Mixes the same five ints that equals compares, so equal profiles hash alike; with every
        // field 1 the result is ((((1*31+1)*31+1)*31+1)*31+1).
        int result = id;
        result = 31 * result + pickupCodeId;
        result = 31 * result + profileId;
        result = 31 * result + count;
        result = 31 * result + productId;
        return result;
    }
}
