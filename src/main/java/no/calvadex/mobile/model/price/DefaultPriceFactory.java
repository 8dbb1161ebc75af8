package no.calvadex.mobile.model.price;

final class DefaultPriceFactory extends a.f.b.h implements a.f.a.a_2 {
    public static final DefaultPriceFactory INSTANCE = new DefaultPriceFactory();

    @Override
    public final Object a() {
        return new no.calvadex.mobile.model.price.Price(-1, false);
    }

    DefaultPriceFactory() {
        super(0);
    }
}
