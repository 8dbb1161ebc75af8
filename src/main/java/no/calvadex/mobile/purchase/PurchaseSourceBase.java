/*
 * Stores the entry point that every purchase source subclass passes up, rejecting null.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Basic field for all purchase sources
 */
public class PurchaseSourceBase {

    final NPDSource source;

    public PurchaseSourceBase(NPDSource source) {
        Intrinsics.checkParameterIsNotNull(source, "source");

        this.source = source;
    }
}
