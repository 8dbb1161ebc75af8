/*
 * Holds one directly sellable product offer, built from an online catalog JSON entry, from
 * explicit values, or from a Bundle written by toBundle. The JSON constructor resolves the
 * template and the profile text through the ProductCatalog and throws if either lookup finds
 * nothing. The keys written in toBundle must match those read by the Bundle constructor. Equality
 * and hashing use productId alone.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProfileText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes directly sellable product based on zones picked in the picker.
 */
public final class ProductOffer implements BundleSerializable {
    /**
     * Used as the hashCode and as the only field compared in equals, so two offers with the same
     * id are interchangeable as set entries or map keys, whatever their other fields hold.
     */
    public final int productId;

    public Product template;

    public int maxPass;
    /**
     * True when the profile active at construction matches correctProfileId; the explicit-values
     * constructor sets it to true without any check.
     */
    public final boolean correctProfile;
    public final int correctProfileId;
    public final ProfileText profileText;

    /**
     * Constructor from catalog data delivered by online.
     */
    public ProductOffer(
        final ProductCatalog catalog,
        final JSONObject json,
        final int currentProfileId) throws JSONException {
        final int ptId = json.getInt("PtID");

        // A missing template aborts construction with a CodeException before any other JSON field
        // is read.
        final Product template = catalog.getProduct(ptId);
        if (template == null) {
            throw new CodeException(
                new IllegalArgumentException(
                    "Product template with id " + ptId + " not found"
                ),
                5025);
        } else {
            this.template = template;
        }

        productId = json.getInt("ProductID");

        // The profile text is keyed by the template's product type together with this offer's
        // product id; a miss raises a plain IllegalArgumentException rather than a CodeException.
        final ProfileText profileText =
            catalog.getProfileText(template.productTypeId, productId);

        if (profileText == null) {
            throw new IllegalArgumentException(
                "Profile text not found. Pt " + template.productTypeId + ", product id " + productId
            );
        } else {
            this.profileText = profileText;
        }
        maxPass = json.getInt("MaxPass");
        correctProfileId = json.getInt("CorrectProfileID");
        // Example: a current profile of 3 with CorrectProfileID 3 gives true, while
        // CorrectProfileID 5 gives false.
        correctProfile = currentProfileId == correctProfileId;
    }

    public ProductOffer(
        final Product template,
        final int requiredProfile,
        final int productId,
        final ProfileText profileText) {
        this.template = template;
        this.productId = productId;
        // No pass limit is known for offers built this way, so maxPass starts at 0 and the profile
        // is taken as correct.
        this.maxPass = 0;
        this.correctProfileId = requiredProfile;
        this.profileText = profileText;
        this.correctProfile = true;
    }

    /**
     * Constructor for deserialization.
     */
    public ProductOffer(final Bundle bundle) {
        template =
            new Product(bundle.getBundle(Product.TAG));
        // Keys "1" to "4" must stay in step with the keys toBundle writes.
        productId = bundle.getInt("1");
        maxPass = bundle.getInt("2");
        correctProfile = bundle.getBoolean("3");
        correctProfileId = bundle.getInt("4");

        profileText =
            new ProfileText(bundle.getBundle("ProfileText"));
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();

        bundle.putBundle(
            Product.TAG,
            template.toBundle()
        );

        bundle.putInt("1", productId);
        bundle.putInt("2", maxPass);
        bundle.putBoolean("3", correctProfile);
        bundle.putInt("4", correctProfileId);

        bundle.putBundle(
            "ProfileText",
            profileText.toBundle()
        );
        return bundle;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductOffer)) {
            return false;
        }

        return productId == ((ProductOffer) o).productId;
    }

    @Override
    public int hashCode() {
        return productId;
    }
}
