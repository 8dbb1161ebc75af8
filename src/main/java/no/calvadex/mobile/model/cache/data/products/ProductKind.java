/*
 * Lists the fixed product kinds that point the user to an outside ticket web page. Each constant
 * carries a name, a description, an icon resource and a URL; the constructor fixes the name, icon
 * and limit and takes the description and URL. The companion's filterByCode picks constants by
 * their limit value.
 */
package no.calvadex.mobile.model.cache.data.products;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.akt.aktbillett.R;

public enum ProductKind
{
    KOLUMBUS_FERRY_ACTION(R.string.boat_and_ferry_kolumbus_desc, "https://billetter.kolumbus.no");

    public final static Companion companion = new Companion();

    public final int nameRes;
    public final Integer descRes;

    public final int iconRes;

    final int limit;
    public final String url;

    /**
     * limit is set to 500 for every constant, whatever is passed in.
     */
    ProductKind(Integer descRes, String url)
    {
        this.limit = 500;
        this.nameRes = R.string.boat_and_ferry_kolumbus_name;
        this.descRes = descRes;

        this.iconRes = R.drawable.ic_boat;

        this.url = url;
    }

    public final static class Companion
    {
        private Companion() {}

        /**
         * Builds a new list on each call. The raw cast to List holds because the collection is an
         * ArrayList.
         */
        public static List<ProductKind> filterByCode()
        {
            Collection cIncluded = new ArrayList();

            for (ProductKind kind : ProductKind.values()) {
                if (kind.limit == 109) cIncluded.add(kind);
            }

            return (List<ProductKind>)cIncluded;
        }
    }

}
