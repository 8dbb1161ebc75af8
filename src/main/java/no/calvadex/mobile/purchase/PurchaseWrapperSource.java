/*
 * Wraps an existing PurchaseWrapper together with the entry point for a purchase built from it; a
 * null argument makes the constructor throw.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.room.PurchaseWrapper;

/**
 * Purchase based on an existing PurchaseWrapper
 */
public final class PurchaseWrapperSource extends PurchaseSourceBase {

    final PurchaseWrapper purchaseWrapper;

    public PurchaseWrapperSource(PurchaseWrapper purchaseWrapper, NPDSource source) {
        super(source);

        Intrinsics.checkParameterIsNotNull(purchaseWrapper, "purchaseWrapper");
        Intrinsics.checkParameterIsNotNull(source, "source");

        this.purchaseWrapper = purchaseWrapper;
    }
}
