/*
 * Describes a product filter as an optional id collection and four optional Boolean flags, where
 * null means the criterion is not set. It round-trips through a Bundle by writing only the
 * non-null fields and reading back only the keys present, so the difference between unset and
 * false survives. equals and hashCode cover all five fields consistently, comparing the id
 * collection with its own equals.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import no.calvadex.mobile.model.BundleSerializable;

public final class ProductFilter implements BundleSerializable {

    public Collection<Integer> productIds;

    public Boolean firstFlag;
    public Boolean secondFlag;
    public Boolean thirdFlag;
    public Boolean fourthFlag;

    public ProductFilter() { }

    /**
     * A key that is absent leaves its field null; productIds comes back as an ArrayList whatever
     * collection type was written.
     */
    public ProductFilter(Bundle bundle) {
        if (bundle.containsKey("1")) {
            productIds = bundle.getIntegerArrayList("1");
        }
        if (bundle.containsKey("2")) {
            firstFlag = bundle.getBoolean("2");
        }
        if (bundle.containsKey("3")) {
            secondFlag = bundle.getBoolean("3");
        }
        if (bundle.containsKey("4")) {
            thirdFlag = bundle.getBoolean("4");
        }
        if (bundle.containsKey("5")) {
            fourthFlag = bundle.getBoolean("5");
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        if (productIds != null) {
            // The ids are copied into a new ArrayList because Bundle stores integer lists only as
            // ArrayList.
            b.putIntegerArrayList("1", new ArrayList<Integer>(productIds));
        }
        if (firstFlag != null) {
            b.putBoolean("2", firstFlag);
        }
        if (secondFlag != null) {
            b.putBoolean("3", secondFlag);
        }
        if (thirdFlag != null) {
            b.putBoolean("4", thirdFlag);
        }
        if (fourthFlag != null) {
            b.putBoolean("5", fourthFlag);
        }

        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductFilter that = (ProductFilter) o;

        // productIds equality uses the collection's own equals, so a list and a set with the same
        // ids are not equal, and two lists must hold the ids in the same order.
        if (!(productIds != null ? productIds.equals(that.productIds) : that.productIds == null)) return false;
        if (!(firstFlag != null ? firstFlag.equals(that.firstFlag) : that.firstFlag == null)) return false;
        if (!(secondFlag != null ? secondFlag.equals(that.secondFlag) : that.secondFlag == null))
            return false;
        if (!(thirdFlag != null ? thirdFlag.equals(that.thirdFlag) : that.thirdFlag == null))
            return false;
        return !(fourthFlag != null ? !fourthFlag.equals(that.fourthFlag) :
                that.fourthFlag != null);
    }

    @Override
    public int hashCode() {
        int result = productIds != null ? productIds.hashCode() : 0;
        result = 31 * result + (firstFlag != null ? firstFlag.hashCode() : 0);
        result = 31 * result + (secondFlag != null ? secondFlag.hashCode() : 0);
        result = 31 * result + (thirdFlag != null ? thirdFlag.hashCode() : 0);
        result = 31 * result + (fourthFlag != null ? fourthFlag.hashCode() : 0);
        return result;
    }

    /**
     * Returns this so calls can be chained; afterwards productIds holds exactly the one given id.
     */
    public ProductFilter addProductId(int productId) {
        // Replaces any previous ids with a new list
        productIds = new ArrayList<>();
        productIds.add(productId);
        return this;
    }

}
