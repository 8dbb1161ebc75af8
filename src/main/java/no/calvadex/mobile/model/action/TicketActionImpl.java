/*
 * Zone-based ticket action built from an ActionDef and a ZoneSelection, stored in a Bundle under
 * "TA" and "ActionDef". buildAction turns the selection into a TicketMachineAction on the ZONES
 * tab, and the zone getters wrap the selection's zone names in ZoneOnly.
 */
package no.calvadex.mobile.model.action;

import android.os.Bundle;
import android.text.TextUtils;

import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

public final class TicketActionImpl implements TicketAction {

    /**
     * Both fields are dereferenced without checks in getTariffIndex, buildAction and toBundle, so
     * neither may be null.
     */
    public final ZoneSelection travelArea;
    public final ActionDef actionDef;

    public TicketActionImpl(
            ActionDef actionDef,
            ZoneSelection travelArea) {
        this.travelArea = travelArea;
        this.actionDef = actionDef;
    }

    @Override
    public final ActionDef getActionDef() {
        return this.actionDef;
    }

    @Override
    public final ZoneSelection getTravelArea() {
        return this.travelArea;
    }

    @Override
    public final int getTariffIndex() {
        // The tariff index is the zone count, so a 3-zone selection gives 3.
        return this.travelArea.numberOfZones;
    }

    /**
     * Reads the same two keys toBundle writes; both nested Bundles must be present.
     */
    public TicketActionImpl(Bundle bundle) {
        this.travelArea = new ZoneSelection(bundle.getBundle("TA"));
        this.actionDef = new ActionDef(bundle.getBundle("ActionDef"));
    }

    @Override
    public final TicketMachineAction buildAction(NewPurchaseDetails purchaseDetails) {
        TicketOrderType ticketOrderType = purchaseDetails.getPurchaseType();
        // A counted selection sends no endpoints or via zone and sets directAzimuth to true.
        if (this.travelArea.showCount) {
            return new TicketMachineAction(TicketMachineTab.ZONES, this.actionDef, null, null, null, true, ticketOrderType);
        }
        // fromZone is always wrapped, while a null toZone stays null; the via zone is passed on as
        // a plain string.
        ZoneOnly fromZone = new ZoneOnly(travelArea.fromZone);
        ZoneOnly toZone = travelArea.toZone != null ? new ZoneOnly(travelArea.toZone) : null;
        return new TicketMachineAction(TicketMachineTab.ZONES, this.actionDef, fromZone, toZone, travelArea.viaZone, false, ticketOrderType);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle("TA", this.travelArea.toBundle());
        bundle.putBundle("ActionDef", this.actionDef.toBundle());
        return bundle;
    }

    @Override
    public final PickedZoneStop getToZone() {
        // Unlike buildAction, both null and empty zone names give null here.
        if (!TextUtils.isEmpty(this.travelArea.toZone)) {
            return new ZoneOnly(this.travelArea.toZone);
        }
        return null;
    }

    @Override
    public final PickedZoneStop getFromZone() {
        if (!TextUtils.isEmpty(this.travelArea.fromZone)) {
            return new ZoneOnly(this.travelArea.fromZone);
        }
        return null;
    }

    @Override
    public final boolean isZoneBased() {
        return true;
    }
}
