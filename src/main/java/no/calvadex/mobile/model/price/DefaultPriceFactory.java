/*
 * Supplies the initializer for Price's lazy default: a no-argument function whose invoke builds a
 * new, undiscounted Price of -1 cents.
 */
package no.calvadex.mobile.model.price;

final class DefaultPriceFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final DefaultPriceFactory INSTANCE = new DefaultPriceFactory();

    @Override
    public final Object invoke() {
        return new no.calvadex.mobile.model.price.Price(-1, false);
    }

    DefaultPriceFactory() {
        super(0);
    }
}
