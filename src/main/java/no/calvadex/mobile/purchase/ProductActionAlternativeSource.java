/*
 * Carries an alternative product action and the entry point a purchase was started from; both
 * arguments are checked to be non-null.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.cache.data.products.ActionDef;

/**
 * Purchase based on an alternative product action
 */
public final class ProductActionAlternativeSource extends PurchaseSourceBase {

    final ActionDef action;

    public ProductActionAlternativeSource(ActionDef action, NPDSource source) {
        super(source);

        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(source, "source");

        this.action = action;
    }

}
