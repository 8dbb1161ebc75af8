/*
 * Describes a ticket machine request: the tab, the product definition, optional from and to stops,
 * an optional via zone, a direct-azimuth flag and the order type. As a TicketAction it is never
 * zone based, and buildAction returns the object itself. Question keeps one as its owner and
 * stores it in its own Bundle. Optional fields are left out of the Bundle when null and come back
 * as null.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.action.TicketAction;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

public final class TicketMachineAction implements BundleSerializable, TicketAction {

    public final TicketMachineTab type;
    public final PickedZoneStop from;
    public final PickedZoneStop to;
    public final String via;
    public final boolean directAzimuth;
    public final ActionDef productDef;
    /**
     * The only mutable field; toBundle reads its code, so it must be non-null when bundling.
     */
    public TicketOrderType timeSpec;

    public TicketMachineAction(TicketMachineTab type, ActionDef productDef, PickedZoneStop from, PickedZoneStop to, String via, boolean directAzimuth, TicketOrderType timeSpec) {
        this.type = type;
        this.productDef = productDef;
        this.from = from;
        this.to = to;
        this.via = via;
        this.directAzimuth = directAzimuth;
        this.timeSpec = timeSpec;
    }

    public TicketMachineAction(Bundle bundle) {
        // The tab is stored as its id and mapped back with fromId; the ActionDef Bundle must be
        // present.
        this.type = TicketMachineTab.fromId(bundle.getInt("tab"));
        this.productDef = new ActionDef(bundle.getBundle("ActionDef"));
        this.from = bundle.containsKey("from") ? PickedZoneStop.fromBundle(bundle.getBundle("from")) : null;
        this.to = bundle.containsKey("to") ? PickedZoneStop.fromBundle(bundle.getBundle("to")) : null;
        this.via = bundle.containsKey("reqVia") ? bundle.getString("reqVia") : null;
        this.directAzimuth = bundle.getBoolean("di-az");
        // The order type is stored as its code under a key taken from
        // TicketOrderType.getClassName().
        this.timeSpec = TicketOrderType.Companion.fromCode(bundle.getInt(TicketOrderType.getClassName()));
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("tab", this.type.id);
        bundle.putBundle("ActionDef", this.productDef.toBundle());
        // Null endpoints and via are omitted, so the containsKey checks in the Bundle constructor
        // restore them as null.
        if (from != null) {
            bundle.putBundle("from", this.from.toBundle());
        }
        if (to != null) {
            bundle.putBundle("to", this.to.toBundle());
        }
        if (via != null) {
            bundle.putString("reqVia", this.via);
        }
        bundle.putBoolean("di-az", this.directAzimuth);
        bundle.putInt(TicketOrderType.getClassName(), this.timeSpec.code);
        return bundle;
    }

    @Override
    public final ActionDef getActionDef() {
        return this.productDef;
    }

    @Override
    public final PickedZoneStop getFromZone() {
        return this.from;
    }

    @Override
    public final PickedZoneStop getToZone() {
        return this.to;
    }

    @Override
    public final boolean isZoneBased() {
        return false;
    }

    @Override
    public final TicketMachineAction buildAction(NewPurchaseDetails purchaseDetails) {
        // Already the machine form, so purchaseDetails is not used and callers get this same
        // instance back.
        return this;
    }

    @Override
    public final ZoneSelection getTravelArea() {
        // No zone selection backs this action, so the travel area is null and the tariff index
        // below is 0.
        return null;
    }

    @Override
    public final int getTariffIndex() {
        return 0;
    }
}
