/*
 * Common contract for ticket actions that can be stored in a Bundle, exposing the action
 * definition, zone endpoints, travel area and tariff index. buildAction turns any action into the
 * TicketMachineAction used for purchase.
 */
package no.calvadex.mobile.model.action;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;

public interface TicketAction extends BundleSerializable {

    /**
     * TicketActionImpl builds a new machine action here, while TicketMachineAction returns itself.
     */
    TicketMachineAction buildAction(NewPurchaseDetails purchaseDetails);

    ActionDef getActionDef();

    PickedZoneStop getFromZone();

    PickedZoneStop getToZone();

    ZoneSelection getTravelArea();

    boolean isZoneBased();

    int getTariffIndex();

    /** The named area of a single-zone route; no action here carries one, so null. */
    default ZoneOnly getZoneArea() {
        return null;
    }

}
