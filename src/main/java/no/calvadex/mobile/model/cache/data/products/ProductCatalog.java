/*
 * Groups the products that passed a filter with the profile text cache and answers lookups by
 * product type id. getProfileText chains three lookups, the product by type id, that product's
 * ProductPrices keyed by the second argument, then the profile text named by those prices, and
 * logs a warning and returns null at the first step that finds nothing.
 */
package no.calvadex.mobile.model.cache.data.products;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.cache.data.ProfileCache;
import no.calvadex.mobile.util.Logger;

public class ProductCatalog {
    private static final String TAG = ProductCatalog.class.getName();

    final ProductFilter filter;
    public final List<Product> products;
    public final ProfileCache profileTexts;


    public ProductCatalog(ProductFilter filter, List<Product> products, ProfileCache profileTexts) {
        this.filter = filter;
        this.products = products;
        this.profileTexts = profileTexts;
    }

    /**
     * Linear scan returning the first product with a matching productTypeId, or null if none
     * matches or the list is empty.
     */
    public final Product getProduct(int productTypeId) {
        for (Product product : products) {
            if (product.productTypeId == productTypeId) {
                return product;
            }
        }
        return null;
    }

    /**
     * Ids come out in list order; duplicates in the list stay duplicated.
     */
    public final List<Integer> getProductIds() {
        final List<Integer> ids = new ArrayList<>();
        for (Product product : products) {
            ids.add(product.productTypeId);
        }
        return ids;
    }

    public final ProfileText getProfileText(int productTypeId, int profileTextId) {
        Product product = getProduct(productTypeId);
        if (product == null) {
            Logger.logWarning(TAG, "Product template with id " + productTypeId + " not found");
            return null;
        }
        ProductPrices pp = product.getProductPrices(profileTextId);
        if (pp == null) {
            Logger.logWarning(TAG, "Product in template " + productTypeId + " not found with id " + profileTextId);
            return null;
        }
        ProfileText profileText = profileTexts.getProfileText(pp.profileTextId);
        if (profileText == null) {
            Logger.logWarning(TAG, "ProfileText " + pp.profileTextId + " not found in product " + profileTextId);
            return null;
        }
        return profileText;
    }
}
