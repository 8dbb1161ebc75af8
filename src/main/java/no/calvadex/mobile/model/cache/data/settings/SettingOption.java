/*
 * One receipt-setting choice, with a key, a display name and the set of product type ids it
 * covers. matches decides whether a purchase falls under it. The key "All" covers every purchase
 * no matter what the set holds. Equality and hashing use only the key.
 */
package no.calvadex.mobile.model.cache.data.settings;

import java.util.Set;

import no.calvadex.mobile.model.room.PurchaseWrapper;

public final class SettingOption
{
    public final String key;
    public final String name;

    private final Set<Integer> ptIds;

    SettingOption(String key, String name, Set<Integer> ptIds)
    {
        this.key = key;
        this.name = name;
        this.ptIds = ptIds;
    }

    public final boolean matches(PurchaseWrapper cPurchase)
    {
        // "All" short-circuits, so the product template lookup runs only for other keys.
        return key.equals("All") || ptIds.contains(cPurchase.getProductTemplate().productTypeId);
    }

    public final boolean isEmptySelection()
    {
        // An "All" option with an empty set is not an empty selection, because it still covers
        // every purchase.
        return ptIds.isEmpty() && !key.equals("All");
    }

    /**
     * True when choosing this option leaves nothing to describe: it covers no product types, so
     * no receipt preference line is shown for it.
     */
    public final boolean hasSingleAlternative()
    {
        return isEmptySelection();
    }

    @Override
    public final boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(obj == null || getClass() != obj.getClass()) return false;
        final SettingOption that = (SettingOption)obj;
        return (this.key.equals(that.key));
    }

    @Override
    public final int hashCode()
    {
        return key.hashCode();
    }

}
