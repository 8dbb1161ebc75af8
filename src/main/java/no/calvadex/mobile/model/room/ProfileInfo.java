package no.calvadex.mobile.model.room;

import no.calvadex.mobile.model.cache.data.products.ProfileText;

/**
 * One passenger entry of a purchase: profile, passenger count, product and its resolved text.
 */
public interface ProfileInfo {

    int getProfileId();

    int getCount();

    int getProductId();

    ProfileText getProduct();
}
