/*
 * Narrows a list of ActionDef by optional criteria. Each public field left null puts no limit on
 * its property; each field that is set must match exactly, so filters combine with AND. apply
 * returns a new list in input order.
 */
package no.calvadex.mobile.model.cache.data.products;

import java.util.ArrayList;
import java.util.List;

public final class ActionFilter
{
    public ActionDef.Level type;
    public Boolean purchasable;

    public Boolean prePurchasable;
    public Boolean purchaseExt;

    public Boolean isSpecial;

    public final List<ActionDef> apply(List<ActionDef> actions)
    {
        List<ActionDef> cIncluded = new ArrayList<>();

        for (ActionDef action : actions) {
            // An action whose level is null is dropped whenever type is set.
            if (type != null && action.level != type) continue;
            if (purchasable != null && purchasable != action.purchasable) continue;

            if (prePurchasable != null && prePurchasable != action.prePurchasable) continue;
            if (purchaseExt != null && purchaseExt != action.purchaseExt) continue;

            // isSpecial checks only whether the actionId is exactly 3.
            if (isSpecial != null && isSpecial != (action.actionId == 3)) continue;

            cIncluded.add(action);
        }

        return cIncluded;
    }

}
