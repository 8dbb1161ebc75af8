/*
 * Pairs a product action with the entry point a purchase was started from, rejecting a null action
 * or source.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.cache.data.products.ActionDef;

/**
 * Purchase based on a product action
 */
public final class ProductActionSource extends PurchaseSourceBase {

    final ActionDef action;

    public ProductActionSource(ActionDef action, NPDSource source) {
        super(source);

        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(source, "source");

        this.action = action;
    }

}
