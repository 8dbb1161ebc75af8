/*
 * Pairs the parsed action list with the product catalog. combine takes both from their holders and
 * refuses to build a CatalogData when either value is missing. actions is fixed after
 * construction, while products can be replaced.
 */
package no.calvadex.mobile.model.cache.data.products;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.Holder;

public final class CatalogData
{
    public final static Companion companion = new Companion();

    public final ActionsData actions;
    public ProductCatalog products;

    public CatalogData(ActionsData actionsData, ProductCatalog productsData)
    {
        // The Kotlin intrinsic checks throw on a null argument, naming it.
        Intrinsics.checkNotNullParameter(actionsData, "actionsData");
        Intrinsics.checkNotNullParameter(productsData, "productsData");

        this.actions = actionsData;
        this.products = productsData;
    }

    public final static class Companion
    {
        private Companion() {}

        public static CatalogData combine(Holder<ActionsData> aData, Holder<ProductCatalog> pData)
        {
            Intrinsics.checkNotNullParameter(aData, "actionsResponse");
            Intrinsics.checkNotNullParameter(pData, "productsResponse");

            ActionsData actions = aData.value;
            ProductCatalog products = pData.value;

            // actions is checked first, so when both are missing the error says ActionsData.
            if (actions == null) throw new AppException(new IllegalArgumentException("Missing ActionsData"));
            else if (products == null) throw new AppException(new IllegalArgumentException("Missing ProductsData"));

            return new CatalogData(actions, products);
        }
    }

}
