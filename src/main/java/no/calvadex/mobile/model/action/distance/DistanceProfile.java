/*
 * Pairs a profile definition and a display text with the product offers valid for that profile.
 * Three paths build it from lookups: server JSON resolved through a ProductCatalog, and two
 * cache-based paths that each create a single offer. The cache paths differ only in where the
 * owner id for the profile lookup comes from. The Bundle constructor restores it without any
 * lookups. Equality uses the profile id, the text id and the product list, which matters because
 * ProfileCounter uses these objects as map keys.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.data.ProfileCache;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProfileDef;
import no.calvadex.mobile.model.cache.data.products.ProfileText;
import no.calvadex.mobile.util.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DistanceProfile implements BundleSerializable {

    public final ProfileDef profile;
    public final List<ProductOffer> products;

    /**
     * Not final because ProfileCounter.updatePrices replaces it with the text of a refreshed
     * profile.
     */
    public ProfileText profileText;

    public DistanceProfile(final ProductCatalog productCatalog, final JSONObject profileOffer) throws JSONException {

        // getInt throws JSONException when a key is missing, and an unknown profile or text id
        // throws IllegalArgumentException below.
        int productOwnerId = profileOffer.getInt("ProductOwnerID");
        int profileId = profileOffer.getInt("ProfileID");
        int profileTextId = profileOffer.getInt("ProfileTextID");

        ProfileDef profileDef = productCatalog.profileTexts.getProfile(productOwnerId, profileId);
        if (profileDef == null) {
            throw new IllegalArgumentException("Profile with ID " + profileOffer.getInt("ProfileID") + " not found");
        }
        this.profile = profileDef;

        ProfileText profileTextText = productCatalog.profileTexts.getProfileText(profileTextId);
        if (profileTextText == null) {
            throw new IllegalArgumentException("ProfileText with ID " + profileOffer.getInt("ProfileTextID") + " not found");
        }
        this.profileText = profileTextText;

        this.products = new ArrayList<>();

        JSONArray productOffers = profileOffer.getJSONArray("Products");
        for (int i = 0, productOffersLength = productOffers.length(); i < productOffersLength; i++) {
            JSONObject productObject = productOffers.getJSONObject(i);
            // Each offer is built from the catalog, its own JSON and this profile's id, so the
            // profile must be resolved before products are parsed.
            this.products.add(new ProductOffer(productCatalog, productObject, this.profile.id));
        }

    }

    /**
     * productProfileId is the first argument of the profile lookup, and the single offer takes the
     * template, profileId, productId and the resolved text.
     */
    public DistanceProfile(ProfileCache profileCache, int productProfileId, int profileId, int profileTextId, int productId, Product template) {

        ProfileDef profileDef = profileCache.getProfile(productProfileId, profileId);
        if (profileDef == null) {
            throw new IllegalArgumentException("Illegal profile id: " + String.valueOf(profileId));
        }
        this.profile = profileDef;

        ProfileText profileText = profileCache.getProfileText(profileTextId);
        if (profileText == null) {
            throw new IllegalArgumentException("Illegal profile text id: " + String.valueOf(profileTextId));
        }
        this.profileText = profileText;

        this.products = new ArrayList<>();
        this.products.add(new ProductOffer(template, profileId, productId, this.profileText));
    }

    /**
     * Same as the previous constructor, except the profile lookup uses the template owner's
     * ownerId instead of a passed id.
     */
    public DistanceProfile(ProfileCache cache, int profileId, int profileTextId, int productId, Product template) {

        ProfileDef profileDef = cache.getProfile(template.owner.ownerId, profileId);
        if (profileDef == null) {
            throw new IllegalArgumentException("Illegal profile id: " + String.valueOf(profileId));
        }
        this.profile = profileDef;

        ProfileText profileText = cache.getProfileText(profileTextId);
        if (profileText == null) {
            throw new IllegalArgumentException("Illegal profile id: " + String.valueOf(profileTextId));
        }
        this.profileText = profileText;

        this.products = new ArrayList<>();
        this.products.add(new ProductOffer(template, profileId, productId, this.profileText));
    }

    /**
     * No cache lookups happen here, so unknown ids cannot fail; products are read from "DPP<i>"
     * for i below "pl".
     */
    public DistanceProfile(Bundle bundle) {
        this.profile = new ProfileDef(bundle.getBundle(ProfileDef.CLASS_NAME));
        this.profileText = new ProfileText(bundle.getBundle("ProfileText"));
        int productCount = bundle.getInt("pl");
        this.products = new ArrayList<>();
        for (int productIndex = 0; productIndex < productCount; ++productIndex) {
            this.products.add(new ProductOffer(bundle.getBundle("DPP".concat(String.valueOf(productIndex)))));
        }
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle(ProfileDef.CLASS_NAME, this.profile.toBundle());
        bundle.putBundle("ProfileText", this.profileText.toBundle());
        bundle.putInt("pl", this.products.size());
        for (int productIndex = 0; productIndex < this.products.size(); ++productIndex) {
            bundle.putBundle("DPP".concat(String.valueOf(productIndex)), this.products.get(productIndex).toBundle());
        }
        return bundle;
    }

    /**
     * Despite the parameter name, it matches against the template's productTypeId rather than the
     * offer's productId, and returns the first match or null.
     */
    public final ProductOffer findProductById(int productId) {
        for (ProductOffer product : this.products) {
            if (product.template.productTypeId == productId) {
                return product;
            }
        }
        return null;
    }

    /**
     * Two profiles are equal only when both ids match and CollectionUtils.collectionsEqual accepts
     * their product lists.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DistanceProfile that = (DistanceProfile) o;
        if (this.profile.id != that.profile.id) {
            return false;
        }
        if (this.profileText.id != that.profileText.id) {
            return false;
        }
        return CollectionUtils.collectionsEqual(this.products, that.products);
    }

    @Override
    public final int hashCode() {
        // Combines the three parts with the multiply-by-31 pattern.
        int result = profile.hashCode();
        result = 31 * result + profileText.hashCode();
        result = 31 * result + products.hashCode();
        return result;
    }

}
