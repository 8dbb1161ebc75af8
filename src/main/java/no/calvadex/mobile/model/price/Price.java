/*
 * Models a price in whole cents plus a discount flag, compared by value, and keeps one shared
 * default instance that callers reach through Companion.getDefault.
 */
package no.calvadex.mobile.model.price;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class Price {
    public static final Companion companion = new Companion((byte) 0);
    // Lazily created placeholder price of -1 cents
    private static final Lazy<Price> defaultPriceLazy = LazyKt.lazy((kotlin.jvm.functions.Function0) DefaultPriceFactory.INSTANCE);
    private static final String TAG = Price.class.getName();
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
        /**
         * The cast is needed because getDefaultLazy returns a raw Lazy; the value comes from
         * DefaultPriceFactory, which gives -1 cents, not discounted.
         */
        public static no.calvadex.mobile.model.price.Price getDefault() {
            return (no.calvadex.mobile.model.price.Price) no.calvadex.mobile.model.price.Price.getDefaultLazy().getValue();
        }
    }

    /**
     * Hands out the shared Lazy untyped. The first getValue call runs DefaultPriceFactory, and
     * every later call returns that same Price.
     */
    public static final Lazy getDefaultLazy() {
        return defaultPriceLazy;
    }

    public final int priceCent;
    public final boolean isDiscounted;

    public Price(int price, boolean isDiscounted) {
        this.priceCent = price;
        this.isDiscounted = isDiscounted;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof no.calvadex.mobile.model.price.Price)) {
            return false;
        }
        no.calvadex.mobile.model.price.Price another = (no.calvadex.mobile.model.price.Price) o;
        return this.priceCent == another.priceCent && this.isDiscounted == another.isDiscounted;
    }

    @Override
    public final int hashCode() {
        // Adds the flag after the multiply. Price(250, true) gives 250 * 31 + 1 = 7751, and the
        // default Price(-1, false) gives -31, so equal prices hash alike.
        int code = this.priceCent * 31;
        boolean discounted = this.isDiscounted;
        code += discounted ? 1 : 0;
        return code;
    }

    @Override
    public final String toString() {
        return "Price(priceCent=" + this.priceCent + ", isDiscounted=" + this.isDiscounted + ")";
    }
}
