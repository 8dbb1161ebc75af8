/*
 * Tracks what the user has picked in the ticket machine: the active tab, from, via and to stops,
 * the zone count, the distance answer (a Question) and any matched Product. It turns that state
 * into a TicketMachineAction or a ZoneSelection. setFrom, setTo, setZone and some setZoneCount
 * calls run refreshKey, which clears distanceInfo and keeps the cached via text only while the
 * from-to-via key is unchanged. hasRequiredSelection gates isZoneBased, which in turn gates
 * getTravelArea and getTariffIndex. The whole state round-trips through toBundle and the Bundle
 * constructor, and optional fields are written only when non-null.
 */
package no.calvadex.mobile.model.action.distance;

import android.os.Bundle;
import android.text.TextUtils;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.action.TicketAction;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.model.zone.NoZone;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.model.zone.ZoneSource;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.model.validity.ZoneSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

/**
 * Builds and keeps track of the current zone selection.
 */
public final class TicketSelection implements BundleSerializable, TicketAction {
    /**
     * The definition's zoneType, maxZones, hasFixedZones and isZoneBased drive most of the
     * completeness and tariff decisions below.
     */
    private final ActionDef actionDef;
    public TicketMachineTab tab;

    /**
     * Number of zones for OneZone, ZoneToMany and ZoneToZone.
     */
    public int zoneCount;
    /**
     * From and ToStop.
     */
    public PickedZoneStop fromStop, viaStop, toStop;

    /**
     * Answer to the distance question; its selected alternative supplies the zone count, the via
     * text and the confirm text. refreshKey clears it whenever the stops change, so it has to be
     * set again after the stops are picked.
     */
    public Question distanceInfo;

    /**
     * Product, if there is a match.
     */
    public Product product;

    public String[] selectedZones;

    /**
     * lastKey is the from-to-via key from the last refresh, and cachedText is the via text kept
     * across refreshes; buildAction prefers cachedText over getVia.
     */
    private String lastKey;
    private String cachedText;

    public TicketSelection(final ActionDef actionDef, final TicketMachineTab tab) {
        this.actionDef = actionDef;
        this.tab = tab;

        // A new selection starts at one zone, so on the ZONES tab of a zone-based definition only
        // a from zone is needed.
        this.zoneCount = 1;
    }

    public TicketSelection(final Bundle bundle) {
        this.actionDef = new ActionDef(bundle.getBundle("ActionDef"));
        // The tab is restored by enum name, so renaming a TicketMachineTab constant makes older
        // saved bundles fail to load.
        this.tab = TicketMachineTab.valueOf(bundle.getString("tab"));

        this.zoneCount = bundle.getInt("n");
        // Optional fields appear only if they were non-null when saved, so an absent key leaves
        // the field null.
        if (bundle.containsKey("f")) {
            this.fromStop = PickedZoneStop.fromBundle(bundle.getBundle("f"));
        }
        if (bundle.containsKey("t")) {
            this.toStop = PickedZoneStop.fromBundle(bundle.getBundle("t"));
        }
        if (bundle.containsKey("ta")) {
            this.viaStop = PickedZoneStop.fromBundle(bundle.getBundle("ta"));
        }
        if (bundle.containsKey("DistanceInfo")) {
            this.distanceInfo = new Question(bundle.getBundle("DistanceInfo"));
        }
        if (bundle.containsKey(Product.TAG)) {
            this.product = new Product(bundle.getBundle(Product.TAG));
        }
        if (bundle.containsKey("sz")) {
            this.selectedZones = bundle.getStringArray("sz");
        }
        if (bundle.containsKey("luftal")) {
            this.lastKey = bundle.getString("luftal");
        }
        if (bundle.containsKey("luvzn")) {
            this.cachedText = bundle.getString("luvzn");
        }
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putBundle("ActionDef", this.actionDef.toBundle());
        bundle.putString("tab", this.tab.name());

        bundle.putInt("n", this.zoneCount);
        if (this.fromStop != null) {
            bundle.putBundle("f", this.fromStop.toBundle());
        }
        if (this.toStop != null) {
            bundle.putBundle("t", this.toStop.toBundle());
        }
        if (this.viaStop != null) {
            bundle.putBundle("ta", this.viaStop.toBundle());
        }
        if (this.distanceInfo != null) {
            bundle.putBundle("DistanceInfo", this.distanceInfo.toBundle());
        }
        if (this.product != null) {
            bundle.putBundle(Product.TAG, this.product.toBundle());
        }
        if (this.selectedZones != null) {
            bundle.putStringArray("sz", this.selectedZones);
        }
        if (this.lastKey != null) {
            bundle.putString("luftal", this.lastKey);
        }
        if (this.cachedText != null) {
            bundle.putString("luvzn", this.cachedText);
        }

        return bundle;
    }

    @Override
    public boolean isZoneBased() {
        // A selection counts as zone-based only once a distance answer exists and the required
        // stops are picked; otherwise getTravelArea returns null and getTariffIndex returns 0.
        return this.distanceInfo != null && this.hasRequiredSelection();
    }

    /**
     * Check if the minimal zones required to continue is on board.
     *
     * @return Whether the selection is complete.
     */
    public boolean hasRequiredSelection() {
        // Is fixed zone ticket always ready to go?
        if (this.actionDef.hasFixedZones()) {
            return true;
        }

        switch (this.tab) {
            case FROM_TO: {
                // FROM_TO needs real stops at both ends; a NoZone placeholder counts as not
                // picked.
                return this.fromStop != null && !(this.fromStop instanceof NoZone)
                    && this.toStop != null && !(this.toStop instanceof NoZone);
            }
            case ZONES: {
                final boolean hasFrom = this.fromStop != null && !(this.fromStop instanceof NoZone);
                switch (this.actionDef.zoneType) {
                    // A radius ticket is complete at or above the max zone count, or once a centre
                    // from-zone is picked. Example: with maxZones 4 and zoneCount 4 it returns
                    // true even with no from stop.
                    case RADIUS:
                        return (
                            this.zoneCount >= this.actionDef.maxZones
                                || hasFrom
                        );

                    default: {
                        // Reaching maxZones needs no stops at all, so the stop checks below are
                        // skipped.
                        if (this.zoneCount >= this.actionDef.maxZones) {
                            return true;
                        }
                        if (this.actionDef.isZoneBased()) {
                            // A zone-based definition with one zone needs only the from zone. Two
                            // zones need from plus a via zone, since the via stop holds the second
                            // zone. Any other count below the max is incomplete; for example, 3 of
                            // 5 returns false.
                            if (this.zoneCount == 1) {
                                return hasFrom;
                            } else if (this.zoneCount >= this.actionDef.maxZones) {
                                return true;
                            } else if (this.zoneCount == 2 && hasFrom) {
                                return viaStop != null && !(viaStop instanceof NoZone);
                            }

                            return false;
                        } else {
                            // A definition that is not zone-based still needs both from and to
                            // stops on the ZONES tab.
                            return hasFrom
                                && this.toStop != null
                                && !(toStop instanceof NoZone);
                        }
                    }
                }
            }
        }

        // Reached only for tabs other than FROM_TO and ZONES.
        return false;
    }

    @Override
    public ZoneSelection getTravelArea() {
        if (!this.isZoneBased()) {
            return null;
        }
        // The matched product's zone type takes precedence over the definition's.
        final ZoneType zoneType =
            this.product != null ? this.product.zoneType : this.actionDef.zoneType;
        final int numZones = this.getTariffIndex();
        final String from = (this.fromStop != null) ? this.fromStop.getLabel() : "";
        final String via =
            (this.distanceInfo != null && this.distanceInfo.selectedAlternative != null)
                ? this.distanceInfo.selectedAlternative.zoneVia
                : "";
        final String to;
        // When the definition has an associated-tickets URL, the to label is always taken from the
        // to stop.
        if (!TextUtils.isEmpty(this.actionDef.urlGetAssociatedTickets)) {
            to = (this.toStop != null) ? this.toStop.getLabel() : "";
        } else if ((numZones == 1 && from.isEmpty()) ||
            (numZones == 1 && (toStop == null || from.equals(toStop.getLabel())))) {
            // With one zone, a missing from label, a missing to stop or a to stop equal to from
            // leaves to empty. Example: numZones 1 with from "A" and to "A" gives "".
            to = "";
        } else {
            if (this.actionDef.isZoneBased()
                && this.tab == TicketMachineTab.ZONES) {

                // A zone-based ZONES tab keeps its second zone in viaStop, so that stop supplies
                // the to label.
                to = (this.viaStop != null) ? this.viaStop.getLabel() : "";
            } else {
                to = (this.toStop != null) ? this.toStop.getLabel() : "";
            }
        }

        final boolean adjacentZones = this.distanceInfo != null
            && this.distanceInfo.selectedAlternative != null
            && this.distanceInfo.selectedAlternative.adjacentZones;

        // Example: with product.nrZonesValidAll 6, a numZones of 6 marks every zone as sold;
        // without a product, actionDef.maxZones is the threshold.
        final boolean sellAllZones = product != null
            ? numZones >= product.nrZonesValidAll
            : numZones >= actionDef.maxZones;

        final String allZonesPostDisclaimer =
            product != null && product.validTicketDesc != null
                ? product.validTicketDesc
                : "";
        return new ZoneSelection(
            zoneType,
            from,
            via,
            to,
            this.selectedZones,
            adjacentZones,
            numZones,
            sellAllZones,
            allZonesPostDisclaimer
        );
    }

    @Override
    public int getTariffIndex() {
        if (!this.isZoneBased()) {
            return 0;
        }
        switch (this.tab) {
            case FROM_TO:
                // On FROM_TO the count comes from the selected distance alternative, not from
                // zoneCount.
                return this.distanceInfo != null
                    && this.distanceInfo.selectedAlternative != null
                    ? this.distanceInfo.selectedAlternative.zoneCount
                    : 0;
            case ZONES:
                if (this.actionDef.isZoneBased()) {
                    // A zone-based ZONES tab uses the count the user chose directly.
                    return this.zoneCount;
                } else {
                    return this.distanceInfo != null
                        && this.distanceInfo.selectedAlternative != null
                        ? this.distanceInfo.selectedAlternative.zoneCount
                        : 0;
                }
            default:
                return 0;
        }
    }

    @Override
    public TicketMachineAction buildAction(final NewPurchaseDetails details) {
        final TicketOrderType ticketOrderType = details.getPurchaseType();
        switch (this.tab) {
            case ZONES:
                if (this.actionDef.isZoneBased()) {
                    // These branches mirror hasRequiredSelection. One zone sends only the from
                    // stop, the max count sends no stops and passes true as the boolean argument,
                    // and the counts in between send from and via.
                    if (this.zoneCount == 1) {
                        return new TicketMachineAction(
                            this.tab,
                            this.actionDef,
                            this.fromStop,
                            null,
                            null,
                            false, ticketOrderType
                        );
                    } else if (this.zoneCount >= this.actionDef.maxZones) {
                        return new TicketMachineAction(
                            this.tab,
                            this.actionDef,
                            null,
                            null,
                            null,
                            true, ticketOrderType
                        );
                    } else {
                        return new TicketMachineAction(
                            this.tab,
                            this.actionDef,
                            this.fromStop,
                            this.viaStop,
                            null,
                            false, ticketOrderType
                        );
                    }
                }

                // A ZONES selection that is not zone-based sends from and to with no via text.
                return new TicketMachineAction(
                    this.tab,
                    this.actionDef,
                    this.fromStop,
                    this.toStop,
                    null,
                    false, ticketOrderType
                );

            default:
                // Other tabs prefer the via text that refreshKey preserved, because distanceInfo
                // itself is cleared whenever the stops change; getVia is the fallback.
                final String via =
                    this.cachedText == null ? this.getVia() : this.cachedText;

                return new TicketMachineAction(
                    this.tab,
                    this.actionDef,
                    this.fromStop,
                    this.toStop,
                    via,
                    false, ticketOrderType
                );
        }
    }

    @Override
    public ActionDef getActionDef() {
        return this.actionDef;
    }

    public void setDistanceInfo(final Question question) {
        // The selected alternative can correct the picked stops: a non-empty zoneFrom that differs
        // from the from label replaces the from stop with a ZoneOnly-based stop built from the
        // current one.
        if (question != null && question.selectedAlternative != null) {
            final ZoneDetails alternative = question.selectedAlternative;
            // Update FROM
            if (this.fromStop != null
                && !alternative.zoneFrom.isEmpty()
                && !this.fromStop.getLabel().equals(alternative.zoneFrom)) {

                this.setFrom(
                    ZoneSource.companion.create(
                        this.fromStop,
                        new ZoneOnly(alternative.zoneFrom),
                        null
                    )
                );
            }
            // Update TO
            final boolean isZoneBased = question.owner.type == TicketMachineTab.ZONES
                && question.owner.productDef.isZoneBased();

            // For zone-based ZONES questions the second zone lives in viaStop, so zoneTo updates
            // the via stop. Otherwise zoneTo updates the to stop, and an empty zoneTo is ignored.
            if (isZoneBased) {
                if (this.viaStop != null
                    && !this.viaStop.getLabel().equals(alternative.zoneTo)) {

                    this.setVia(
                        ZoneSource.companion.create(
                            this.viaStop,
                            new ZoneOnly(alternative.zoneTo),
                            null
                        )
                    );
                }
            } else {
                if (this.toStop != null
                    && !alternative.zoneTo.isEmpty()
                    && !this.toStop.getLabel().equals(alternative.zoneTo)) {
                    this.setTo(
                        ZoneSource.companion.create(
                            this.toStop,
                            new ZoneOnly(alternative.zoneTo),
                            null
                        )
                    );
                }
            }
        }
        // Assigned last because setFrom and setTo call refreshKey, which nulls distanceInfo;
        // assigning it first would lose the new answer.
        this.distanceInfo = question;
    }

    public void setFrom(final PickedZoneStop from) {
        // Only a stop that is not isSameAs the current one triggers refreshKey, so picking the
        // same stop again keeps distanceInfo.
        if (this.fromStop == null || !this.fromStop.isSameAs(from)) {
            this.fromStop = from;
            refreshKey();
        }
    }

    public void setTo(final PickedZoneStop to) {
        if (this.toStop == null || !this.toStop.isSameAs(to)) {
            this.toStop = to;
            refreshKey();
        }
    }

    /** The zone picked on the ZONES tab, which that tab keeps as its from-stop. */
    public void setZone(final PickedZoneStop zone) {
        setFrom(zone);
    }

    /**
     * This method refreshes/rebuilds the key telling if the managed via-zone is
     * valid.
     */
    public void refreshKey() {
        // If the stops differ from the last refresh, the cached via text is dropped. On the first
        // refresh or with an unchanged key, it is taken from the current distance answer. Example:
        // a key changing from "A-B-" to "A-C-" sets cachedText to null.
        if (this.lastKey != null && !this.lastKey.equals(buildKey())) {
            cachedText = null;
        } else {
            cachedText = this.getVia();
        }

        this.lastKey = buildKey();
        // Every refresh discards the distance answer, so a new Question must be supplied through
        // setDistanceInfo.
        this.distanceInfo = null;
    }

    private String buildKey() {
        // Missing stops contribute empty labels, so from "A" with no to or via stop gives "A--".
        return (this.fromStop != null ? this.fromStop.getLabel() : "")
            + "-"
            + (this.toStop != null ? this.toStop.getLabel() : "")
            + "-"
            + (this.viaStop != null ? this.viaStop.getLabel() : "");
    }

    @Override
    public PickedZoneStop getFromZone() {
        return this.fromStop;
    }

    @Override
    public PickedZoneStop getToZone() {
        return this.toStop;
    }

    public void setVia(final PickedZoneStop via) {
        // A via stop that isSameAs the from stop is rejected, and viaStop stays unchanged.
        if (
            (this.fromStop != null && via != null)
                && this.fromStop.isSameAs(via)
        ) {
            return;
        }
        // Passing null clears the via stop; this setter does not run refreshKey.
        if (
            this.viaStop == null
                || via == null
                || !this.viaStop.isSameAs(via)
        ) {
            this.viaStop = via;
        }
    }

    /**
     * Sets the zone count and refreshes the key when the zone type requires it.
     *
     * @param zoneCount New zone count
     */
    public void setZoneCount(final int zoneCount) {
        final int currentZoneCount = this.zoneCount;
        this.zoneCount = zoneCount;

        // For ZONE_TO_ZONE every call refreshes the key, even one that keeps the same count. For
        // RADIUS the key is refreshed only when the old or the new count reaches maxZones.
        // Example: with maxZones 4, going from 2 to 3 does not refresh, but 3 to 4 does.
        final boolean oneZoneRadius = this.actionDef.zoneType == ZoneType.ZONE_TO_ZONE;
        /*
         * Change in type if switching between under and over max zones.
         */
        final boolean radius =
            this.actionDef.zoneType == ZoneType.RADIUS
                && (currentZoneCount >= this.actionDef.maxZones || zoneCount >= this.actionDef.maxZones);

        if (
            oneZoneRadius || radius
        ) {
            refreshKey();
        }
    }

    /**
     * Special disclaimer for zone based zoning
     */
    public String getVia() {
        // Returns null unless there is a distance answer with a selected alternative whose zoneVia
        // is set.
        if (this.distanceInfo == null
            || this.distanceInfo.selectedAlternative == null
            || this.distanceInfo.selectedAlternative.zoneVia == null) {

            return null;
        }

        return this.distanceInfo.selectedAlternative.zoneVia;
    }

    public void swapFromTo() {
        // Swaps the stops directly without refreshKey, so lastKey, cachedText and distanceInfo
        // keep their values.
        final PickedZoneStop stop = this.fromStop;
        this.fromStop = this.toStop;
        this.toStop = stop;
    }

    public boolean isBothCustom() {
        // True only when both the from and to stops are ZoneOnly instances, the kind
        // setDistanceInfo creates when it corrects stops.
        return this.fromStop instanceof ZoneOnly
            && this.toStop instanceof ZoneOnly;
    }

    public String getConfirmText() {
        // Null when there is no distance answer or no selected alternative.
        return this.distanceInfo != null
            && this.distanceInfo.selectedAlternative != null
            ? this.distanceInfo.selectedAlternative.confirmText
            : null;
    }
}
