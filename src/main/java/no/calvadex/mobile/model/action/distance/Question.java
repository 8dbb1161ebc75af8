/*
 * Parses a route question from JSON into its text, a default product id and route alternatives as
 * ZoneDetails, and keeps the raw JSON for later use. The profiles list starts empty in both
 * constructors apart from Bundle restore, so callers fill it. Product ids are re-read on demand by
 * getProductIds. A lone alternative is selected at once, and otherwise selectAlternative picks one
 * by via zone. findProfile and getProfileMap serve lookups by profile id and by product.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.data.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Question implements BundleSerializable {

    /**
     * The machine action this question belongs to; toBundle serialises it without a null check, so
     * it must be set before bundling.
     */
    final TicketMachineAction owner;
    public final String text;
    public final List<ZoneDetails> alternatives;
    public ZoneDetails selectedAlternative;
    public final List<DistanceProfile> profiles;
    public final int defaultProductId;
    /**
     * Kept so getProductIds can re-parse the "Profiles" array, which the JSON constructor does not
     * turn into objects.
     */
    public final String json;

    public Question(TicketMachineAction owner, String json) throws JSONException {
        this.owner = owner;
        this.json = json;
        JSONObject jsonObject = new JSONObject(json);
        this.defaultProductId = jsonObject.getInt("DefaultPtID");
        this.text = jsonObject.getString("Question");
        this.alternatives = new ArrayList<>();
        JSONArray alternativeObjects = jsonObject.getJSONArray("Alternatives");
        for (int alternativeIndex = 0; alternativeIndex < alternativeObjects.length(); alternativeIndex++) {
            this.alternatives.add(new ZoneDetails(alternativeObjects.getJSONObject(alternativeIndex)));
        }
        // With exactly one alternative it is selected at once; with none or several,
        // selectedAlternative stays null until selectAlternative finds a match.
        if (this.alternatives.size() == 1) {
            this.selectedAlternative = this.alternatives.get(0);
        }
        // Left empty here even though the JSON may contain "Profiles"; other code adds
        // DistanceProfile entries.
        this.profiles = new ArrayList<>();
    }

    /**
     * Collects every "PtID" across all profiles' products into a set, so duplicates collapse; e.g.
     * two profiles offering 7 and one offering 9 give {7, 9}.
     */
    public final Set<Integer> getProductIds() {
        try {
            Set<Integer> productIds = new HashSet<>();
            JSONObject jsonObject = new JSONObject(this.json);

            JSONArray distanceProfiles = jsonObject.getJSONArray("Profiles");
            for (int i = 0, distanceProfileCount = distanceProfiles.length(); i < distanceProfileCount; i++) {
                JSONObject distanceProfile = distanceProfiles.getJSONObject(i);

                JSONArray products = distanceProfile.getJSONArray("Products");
                for (int j = 0, productsCount = products.length(); j < productsCount; j++) {
                    JSONObject product = products.getJSONObject(j);
                    productIds.add(product.getInt("PtID"));
                }
            }

            return productIds;
        } catch (JSONException e) {
            // JSON errors are rethrown as a CodeException, which needs no throws clause, so
            // callers are not forced to handle it.
            throw new CodeException(e, 5013);
        }
    }

    public Question(Bundle bundle) {
        this.owner = new TicketMachineAction(bundle.getBundle("DistanceInfoReq"));
        // When "5" is missing the JSON defaults to an empty string instead of null.
        this.json = bundle.getString("5", "");
        this.defaultProductId = bundle.getInt("1");
        this.text = bundle.getString("2");
        // The selected alternative is restored as its own object, separate from the instances in
        // the alternatives list.
        this.selectedAlternative = bundle.containsKey("RouteAlternative") ? new ZoneDetails(bundle.getBundle("RouteAlternative")) : null;
        this.alternatives = new ArrayList<>();
        int alternativesSize = bundle.getInt("3");
        for (int alternativeIndex = 0; alternativeIndex < alternativesSize; ++alternativeIndex) {
            this.alternatives.add(new ZoneDetails(bundle.getBundle("RouteAlternative".concat(String.valueOf(alternativeIndex)))));

        }
        this.profiles = new ArrayList<>();
        int profilesSize = bundle.getInt("4");
        for (int profileIndex = 0; profileIndex < profilesSize; ++profileIndex) {
            this.profiles.add(new DistanceProfile(bundle.getBundle("DistanceProfile".concat(String.valueOf(profileIndex)))));
        }
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle("DistanceInfoReq", this.owner.toBundle());
        bundle.putString("5", this.json);
        bundle.putInt("1", this.defaultProductId);
        bundle.putString("2", this.text);
        // Written only when set, matching the containsKey check in the Bundle constructor.
        if (this.selectedAlternative != null) {
            bundle.putBundle("RouteAlternative", this.selectedAlternative.toBundle());
        }
        bundle.putInt("3", this.alternatives.size());
        for (int alternativeIndex = 0; alternativeIndex < this.alternatives.size(); ++alternativeIndex) {
            bundle.putBundle("RouteAlternative".concat(String.valueOf(alternativeIndex)), this.alternatives.get(alternativeIndex).toBundle());
        }
        bundle.putInt("4", this.profiles.size());
        for (int profileIndex = 0; profileIndex < this.profiles.size(); ++profileIndex) {
            bundle.putBundle("DistanceProfile".concat(String.valueOf(profileIndex)), this.profiles.get(profileIndex).toBundle());
        }
        return bundle;
    }

    /**
     * A null or empty via zone, or one that no alternative matches, leaves the current selection
     * unchanged; otherwise the first alternative with an equal zoneVia wins.
     */
    public final void selectAlternative(final String viaZone) {
        if (TextUtils.isEmpty(viaZone)) {
            return;
        }

        for (ZoneDetails alternative : this.alternatives) {
            if (!TextUtils.isEmpty(alternative.zoneVia) && alternative.zoneVia.equals(viaZone)) {
                this.selectedAlternative = alternative;
                break;
            }
        }
    }

    public final boolean hasMultipleAlternatives() {
        return this.alternatives.size() > 1;
    }

    /**
     * Linear search by the profile definition's id; ProfileCounter.updatePrices passes an offer's
     * correctProfileId here, and no match gives null.
     */
    public final DistanceProfile findProfile(int profileId) {
        for (DistanceProfile profile : this.profiles) {
            if (profile.profile.id == profileId) {
                return profile;
            }
        }

        return null;
    }

    /**
     * Keeps the first offer per template product across all profiles and maps it to its profile;
     * e.g. A(P1,P2) and B(P1,P3) give P1→A, P2→A, P3→B. Unlike ProfileCounter.getProductProfiles,
     * it does not require every profile to offer the type.
     */
    public final LinkedHashMap<ProductOffer, DistanceProfile> getProfileMap() {
        Set<Product> processedProducts = new HashSet<>();
        LinkedHashMap<ProductOffer, DistanceProfile> result = new LinkedHashMap<>();
        for (DistanceProfile distanceProfile : this.profiles) {
            for (ProductOffer productOffer : distanceProfile.products) {
                if (!processedProducts.contains(productOffer.template)) {
                    processedProducts.add(productOffer.template);
                    result.put(productOffer, distanceProfile);
                }
            }
        }
        return result;
    }
}
