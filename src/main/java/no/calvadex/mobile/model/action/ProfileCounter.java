/*
 * Keeps a passenger count per DistanceProfile in insertion order, and derives product offers, cart
 * JSON and refreshed profile texts from those counts. addProfile merges counts for profiles that
 * compare equal and ignores zero counts. toBundle and the Bundle constructor must agree on the
 * keys "l", "DistanceProfile<i>" and "c<i>". getProductProfiles keeps only offers whose product
 * type every counted profile offers, which it checks with isOfferedByAllProfiles. updatePrices
 * reads texts from a Question and writes them into the counted profiles.
 */
package no.calvadex.mobile.model.action;

import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.cache.data.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileCounter implements BundleSerializable {

    /**
     * The LinkedHashMap keeps profiles in the order they were first added, so toBundle, toJson and
     * getProductProfiles all follow that order.
     */
    public final Map<DistanceProfile, Integer> profileCounts = new LinkedHashMap<>();

    public ProfileCounter() {

    }

    public ProfileCounter(Bundle bundle) {
        this();

        // A missing "l" reads as 0 and yields an empty counter; each index i pairs the profile
        // under "DistanceProfile<i>" with its count under "c<i>".
        for (int index = 0, length = bundle.getInt("l"); index < length; index++) {
            DistanceProfile distanceProfile = new DistanceProfile(bundle.getBundle("DistanceProfile" + String.valueOf(index)));
            int nrOfPassengers = bundle.getInt("c" + String.valueOf(index));
            profileCounts.put(distanceProfile, nrOfPassengers);
        }
    }

    /**
     * Merges by DistanceProfile equality, so existing 2 plus added 3 stores 5; a zero count is
     * dropped, while negative counts are not rejected and are added like any other.
     */
    public final void addProfile(DistanceProfile distanceProfile, int nrOfPassengers) {
        if (nrOfPassengers == 0) {
            return;
        }
        if (this.profileCounts.containsKey(distanceProfile)) {
            nrOfPassengers += this.profileCounts.get(distanceProfile);
        }
        // The key is a new object rebuilt from the caller's Bundle form; when an equal key already
        // exists, Map.put keeps that original key and replaces only the count.
        DistanceProfile safeCopyOfProfile = new DistanceProfile(distanceProfile.toBundle());
        this.profileCounts.put(safeCopyOfProfile, nrOfPassengers);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Counts the written entries; the final value becomes "l" so the Bundle constructor knows
        // how many indexed pairs to read.
        int input = 0;

        for (Map.Entry<DistanceProfile, Integer> entry : this.profileCounts.entrySet()) {
            bundle.putBundle("DistanceProfile" + String.valueOf(input), entry.getKey().toBundle());
            bundle.putInt("c" + String.valueOf(input), entry.getValue());
            input++;
        }

        bundle.putInt("l", input);

        return bundle;
    }

    /**
     * Sums every stored count; an empty counter gives 0.
     */
    public final int getTotalPassengers() {
        int counts = 0;

        for (Integer count : this.profileCounts.values()) {
            counts += count;
        }

        return counts;
    }

    /**
     * Returns true as soon as a positive count is found; an empty counter, or one holding only
     * zero or negative counts, gives false.
     */
    public final boolean hasPassengers() {
        for (Integer passengers : this.profileCounts.values()) {
            if (passengers > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks profiles in map order and keeps the first offer per template product whose type every
     * profile offers, mapping it to the profile it came from; e.g. A offers P1 and P2 and B offers
     * only P1's type, so the result is just P1 mapped to A.
     */
    public final LinkedHashMap<ProductOffer, DistanceProfile> getProductProfiles() {
        Set<Product> processedProducts = new HashSet<>();
        LinkedHashMap<ProductOffer, DistanceProfile> result = new LinkedHashMap<>();

        for (DistanceProfile profile : this.profileCounts.keySet()) {
            for (ProductOffer productOffer : profile.products) {
                Product product = productOffer.template;
                // The duplicate check runs first so the full scan over all profiles is skipped for
                // templates already taken.
                if (!processedProducts.contains(productOffer.template) && isOfferedByAllProfiles(product)) {
                    processedProducts.add(productOffer.template);
                    result.put(productOffer, profile);
                }
            }
        }

        return result;
    }

    /**
     * Checks that every counted profile offers a product of the same product type
     */
    private boolean isOfferedByAllProfiles(Product product) {
        // Matches on productTypeId rather than on the template object; an empty counter returns
        // true.
        for (DistanceProfile profile : this.profileCounts.keySet()) {
            boolean offered = false;
            for (ProductOffer productOffer : profile.products) {
                if (productOffer.template.productTypeId == product.productTypeId) {
                    offered = true;
                    break;
                }
            }
            if (!offered) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the count, a space, then the profile name, with getName given false and the same
     * count; e.g. count 3 gives "3 " followed by that name.
     */
    public static CharSequence describeEntry(Map.Entry<DistanceProfile, Integer> entry) {
        return new StringBuilder()
                .append(entry.getValue())
                .append(" ")
                .append(entry.getKey().profileText.getName(false, entry.getValue()));

    }

    /**
     * Emits one group per counted profile in map order; productId is matched against each offer's
     * template productTypeId, while the group carries the offer's own productId.
     */
    public final JSONArray toJson(int productId) throws JSONException {
        JSONArray cartProfileGroups = new JSONArray();

        for (Map.Entry<DistanceProfile, Integer> entry : this.profileCounts.entrySet()) {
            JSONObject cartProfileGroup = new JSONObject();

            ProductOffer productOffer = entry.getKey().findProductById(productId);
            // Every counted profile must offer the product type; one without it aborts the whole
            // array with a CodeException.
            if (productOffer == null) {
                throw new CodeException(null, 5025);
            }

            cartProfileGroup.put("ProfileID", productOffer.correctProfileId);
            cartProfileGroup.put("NrOfPassengers", entry.getValue());
            cartProfileGroup.put("ProductID", productOffer.productId);

            cartProfileGroups.put(cartProfileGroup);
        }
        return cartProfileGroups;
    }

    /**
     * For each profile offering the selected product's type, it looks up the profile in the
     * question by the offer's correctProfileId and copies over only its profileText; profiles
     * without a match keep their text.
     */
    public final void updatePrices(Question question, Product selectedProduct) {
        for (DistanceProfile distanceProfile : this.profileCounts.keySet()) {
            ProductOffer productOffer = distanceProfile.findProductById(selectedProduct.productTypeId);
            if (productOffer != null) {
                DistanceProfile refreshedDistanceProfile = question.findProfile(productOffer.correctProfileId);
                if (refreshedDistanceProfile != null) {
                    distanceProfile.profileText = refreshedDistanceProfile.profileText;
                }
            }
        }
    }
}
