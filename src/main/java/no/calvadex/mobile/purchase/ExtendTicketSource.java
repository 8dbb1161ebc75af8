/*
 * Holds the existing ticket that a purchase will extend, along with the entry point it came from.
 * NewPurchaseDetails.Companion.createFromRequest reads both fields.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.room.TicketWrapper;

/**
 * Purchase based on the extension of another existing ticket
 */
public final class ExtendTicketSource extends PurchaseSourceBase {

    final TicketWrapper ticketToExtend;
    final int defaultType;

    public ExtendTicketSource(TicketWrapper sourceTicketToExtend, NPDSource source) {
        super(source);

        Intrinsics.checkParameterIsNotNull(sourceTicketToExtend, "sourceTicketToExtend");
        Intrinsics.checkParameterIsNotNull(source, "source");


        this.ticketToExtend = sourceTicketToExtend;
        // Fixed action id that createFromRequest passes to ActionsData.findById; no constructor
        // argument changes it.
        this.defaultType = 3;
    }
}
