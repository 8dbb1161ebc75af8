package no.calvadex.mobile.model.room;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProfileText;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.model.validity.ValidityPrefix;
import no.calvadex.mobile.model.validity.ZoneLabel;
import no.calvadex.mobile.model.validity.ZoneLabels;
import no.calvadex.mobile.model.validity.ZoneSelection;

/**
 * A stored ticket together with its action, product template, profiles and list group (built by
 * Ticket.toTicketInfo). The getters below read the Ticket columns under the names the callers use.
 */
public class TicketWrapper implements PurchaseWrapper, no.calvadex.mobile.model.ticket2.TicketModel {

    public static final String className = TicketWrapper.class.getName();

    public static final Companion companion2 = new Companion();

    public final Ticket ticket;

    private final ActionDef action;

    /** The action, as the field ChangeZonesFragment reads; the same object as getActionDef(). */
    public final ActionDef actionDef;

    public final Product productTemplate;

    public final List<TicketProfile> profiles;

    private final PurchaseGroup groupSortKey;

    public final boolean atpgaEnabled;

    public TicketWrapper(Ticket ticket, ActionDef action, Product productTemplate,
                         List<TicketProfile> profiles, PurchaseGroup groupSortKey, boolean atpgaEnabled) {
        this.ticket = ticket;
        this.action = action;
        this.actionDef = action;
        this.productTemplate = productTemplate;
        this.profiles = profiles;
        this.groupSortKey = groupSortKey;
        this.atpgaEnabled = atpgaEnabled;
    }

    /** The inverse of toBundle; a missing ticket or product throws IllegalStateException. */
    public TicketWrapper(Bundle bundle) {
        this(requireTicket(bundle),
                bundle.containsKey("ActionDef") ? new ActionDef(bundle.getBundle("ActionDef")) : null,
                new Product(requireBundle(bundle, Product.TAG)),
                readProfiles(bundle),
                PurchaseGroup.Companion.fromKey(bundle.getInt(PurchaseGroup.getClassName())),
                bundle.getBoolean("atpgaEnabled"));
    }

    public static String getClassName() {
        return className;
    }

    public static String bundleKey() {
        return className;
    }

    private static Ticket requireTicket(Bundle bundle) {
        final Ticket ticket = bundle.getParcelable(Ticket.CREATOR.getClassName());
        if (ticket == null) {
            throw new IllegalStateException();
        }
        return ticket;
    }

    private static Bundle requireBundle(Bundle bundle, String key) {
        final Bundle value = bundle.getBundle(key);
        if (value == null) {
            throw new IllegalStateException();
        }
        return value;
    }

    private static List<TicketProfile> readProfiles(Bundle bundle) {
        final List<TicketProfile> profiles = new ArrayList<>();
        final int length = bundle.getInt("profileLength");
        for (int i = 0; i < length; i++) {
            final Bundle b = requireBundle(bundle, TicketProfile.getTag() + i);
            final TicketProfile profile = new TicketProfile(b.getInt("0"), b.getInt("4"),
                    b.getInt("1"), b.getInt("2"), b.getInt("3"));
            if (b.containsKey("ProfileText")) {
                profile.productProfile = new ProfileText(b.getBundle("ProfileText"));
            }
            profiles.add(profile);
        }
        return profiles;
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(Ticket.CREATOR.getClassName(), ticket);
        if (action != null) {
            bundle.putBundle("ActionDef", action.toBundle());
        }
        bundle.putBundle(Product.TAG, productTemplate.toBundle());
        bundle.putInt(PurchaseGroup.getClassName(), groupSortKey.key);
        bundle.putBoolean("atpgaEnabled", atpgaEnabled);
        bundle.putInt("profileLength", profiles.size());
        for (int i = 0; i < profiles.size(); i++) {
            bundle.putBundle(TicketProfile.getTag() + i, profiles.get(i).toBundle());
        }
        return bundle;
    }

    @Override
    public Product getProductTemplate() {
        return productTemplate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ProfileInfo> getProfiles() {
        return (List<ProfileInfo>) (List<?>) profiles;
    }

    @Override
    public PurchaseGroup getGroupSortKey() {
        return groupSortKey;
    }

    @Override
    public PickupInfo getInfo() {
        return ticket;
    }

    @Override
    public ActionDef getAction() {
        return action;
    }

    @Override
    public ZoneSelection getDetails() {
        return new ZoneSelection(ticket.getZoneType(), ticket.getFromZone(), ticket.getViaZone(),
                ticket.getToZone(), ticket.getZones().toArray(new String[0]), ticket.getAdjacentZones(),
                ticket.getQuantity(), ticket.getValidAllZones(), ticket.getValidArea());
    }

    @Override
    public int getZoneCount() {
        return ticket.getQuantity();
    }

    @Override
    public long getOrderId() {
        return ticket.getOrderId();
    }

    @Override
    public String getPriceText() {
        return ticket.getPriceText();
    }

    @Override
    public String getPaymentText() {
        return ticket.getPaymentText();
    }

    @Override
    public String getPickupUrl() {
        return "";
    }

    @Override
    public String getValidityMessage() {
        return ticket.getValidRestrictions();
    }

    @Override
    public boolean getAdjacentZones() {
        return ticket.getAdjacentZones();
    }

    @Override
    public String translate(String splitter) {
        final StringBuilder sb = new StringBuilder();
        for (TicketProfile profile : profiles) {
            if (sb.length() > 0) {
                sb.append(splitter);
            }
            sb.append(profile.productProfile == null ? String.valueOf(profile.count)
                    : profile.count + " " + profile.productProfile.getName(false, profile.count));
        }
        return sb.toString();
    }

    /** The status is the row key, shared by the ticket and its payload. */
    @Override
    public void setStatus(int status) {
        ticket.id = status;
    }

    @Override
    public boolean isExpired(long date) {
        return getStatus(date).ticketStatus == TicketDisplayStatus.INVALID;
    }

    public boolean isExpired() {
        return isExpired(System.currentTimeMillis());
    }

    @Override
    public ZoneLabel getZoneInfo(Context context, boolean lessWords) {
        return ZoneLabels.buildZoneLabel(ValidityPrefix.VALID_IN, context, getDetails(), lessWords, productTemplate);
    }

    public ValidStatus getStatus(long now) {
        return ValidStatus.ValidStatusFactory.fromTicket(this, now);
    }

    // The ticket view's names. The stored times are in seconds; these take and give milliseconds.
    public ValidStatus status(long now) {
        return getStatus(now);
    }

    public TicketDisplayStatus validity(long now) {
        return getStatus(now).ticketStatus;
    }

    public String getTitle() {
        return ticket.getName();
    }

    public ActionDef getActionDef() {
        return action;
    }

    public PurchaseGroup getGroupType() {
        return groupSortKey;
    }

    /** A ticket that allows cancelling can be cancelled until it starts. */
    public boolean isCancellable(long now) {
        return ticket.getAllowCancel() && getStatus(now) == ValidStatus.PENDING;
    }

    /** When the ticket expires, or null for a ticket without an end. */
    public Long getExpirationTime() {
        return ticket.getValidEnd() == 0L ? null : getExpiryMs();
    }

    public long getStartMs() {
        return getCreatedMs();
    }

    public long getCancelledMs() {
        return ticket.getCancelled() * 1000L;
    }

    public long getReconstructedMs() {
        return ticket.getReconstructed() * 1000L;
    }

    /** The stored refresh (ticket.refreshDate, seconds) stays good for one day. */
    public long getRefreshExpiresAt() {
        return ticket.getRefreshDate() * 1000L + 24L * 60 * 60 * 1000;
    }

    // The change-ticket sheet's checks: changing zones and buying extra zones apply to a valid ticket.
    public boolean isActivatable() {
        return productTemplate != null && productTemplate.allowChangeZones
                && getStatus(System.currentTimeMillis()) == ValidStatus.VALID;
    }

    /** The ticket's end, or null for a ticket without one. */
    public Long getTimestampMs() {
        return getExpirationTime();
    }

    public boolean isAtpgaEligible(long now) {
        return atpgaEnabled && getStatus(now) == ValidStatus.VALID;
    }

    /** The inspection dialog's names: the zones and the product the zone label is built from. */
    public ZoneSelection getZones() {
        return getDetails();
    }

    public Product getValidity() {
        return productTemplate;
    }

    public long getValidStartMs() {
        return getCreatedMs();
    }

    /** valid_start. */
    public long getCreatedMs() {
        return ticket.getValidStart() * 1000L;
    }

    /** valid_end; 0 means no end. */
    public long getExpiryMs() {
        return ticket.getValidEnd() * 1000L;
    }

    /** purchased. */
    public long getRefundMs() {
        return ticket.getPurchased() * 1000L;
    }

    /** cancelled is set. */
    public boolean hasActivation() {
        return ticket.getCancelled() != 0L;
    }

    /** reconstructed is set. */
    public boolean hasDeactivation() {
        return ticket.getReconstructed() != 0L;
    }

    /** qr_code_start. */
    public long getValidFromMs() {
        return ticket.getQrCodeStart() * 1000L;
    }

    /** qr_code_end. */
    public long getValidToMs() {
        return ticket.getQrCodeEnd() * 1000L;
    }

    /** animation_start. */
    public long getIssuedMs() {
        return ticket.getAnimationStart() * 1000L;
    }

    /** The latest date the ticket can be set to start on. */
    public java.util.Calendar getMaxDate() {
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(ticket.getLatestStartDate() * 1000L);
        return calendar;
    }

    /** animation_end. */
    public long getPurchasedMs() {
        return ticket.getAnimationEnd() * 1000L;
    }

    // The names the notification, status label and widget code use.
    public TicketDisplayStatus getDisplayStatus(long now) {
        return validity(now);
    }

    public String getDescription() {
        return ticket.getName();
    }

    /** The travellers, e.g. "2 Adult, 1 Child" (as TicketModel.formatZones of inspected tickets). */
    public String formatZones(String splitter) {
        return translate(splitter);
    }

    public String getTravelersText(String splitter) {
        return translate(splitter);
    }

    /**
     * The short validity text: the status title and the time it refers to (start of a pending
     * ticket, end of a valid one, cancel/reconstruct/end time of an invalid one).
     */
    public CharSequence getValidTimeLoose(Context context, long now) {
        final ValidStatus status = getStatus(now);
        final long at;
        switch (status) {
            case PENDING:
                at = getCreatedMs();
                break;
            case CANCELLED:
                at = getCancelledMs();
                break;
            case RECONSTRUCTED:
                at = getReconstructedMs();
                break;
            default:
                at = getExpiryMs();
                break;
        }
        final String title = context.getString(status.titleRes);
        return at == 0L ? title : title + " " + no.calvadex.mobile.util.DateFormats.formatDateAndTime(at, context);
    }

    /** When the ticket was cancelled (its status label's time for CANCELLED). */
    public long getFirstUseMs() {
        return getCancelledMs();
    }

    /** When the ticket was reconstructed (its status label's time for RECONSTRUCTED). */
    public long getLastUseMs() {
        return getReconstructedMs();
    }

    /**
     * A ticket the server allows to renew can be renewed while it is pending or valid and the last
     * renewal date (if any) has not passed.
     */
    public boolean isRenewable(long now) {
        final ValidStatus status = getStatus(now);
        final Long lastRenewal = ticket.getLastDateToStopRenewal();
        return ticket.getAllowPurchaseSimilar() && (status == ValidStatus.VALID || status == ValidStatus.PENDING)
                && (lastRenewal == null || lastRenewal * 1000L > now);
    }

    /** The summary row's validity label (the compact ticket label). */
    @Override
    public no.calvadex.mobile.model.status.StatusLabel getValidTime2(Context context, long nowMs) {
        return no.calvadex.mobile.model.status.TicketStatusLabels.buildTicketLabel(context, nowMs, this, true);
    }

    // The change-zones and menu checks.
    /** An end of the renewals is set (LastDateToStopRenewal), so the order stops renewing. */
    public boolean hasExpiry() {
        return ticket.getLastDateToStopRenewal() != null;
    }

    /** The ticket has an end (ExpirationDate). */
    public boolean hasDuration() {
        return ticket.getValidEnd() != 0L;
    }

    /** The server allows renewing the ticket now (as isRenewable). */
    public boolean isExtendable() {
        return isRenewable(System.currentTimeMillis());
    }

    /** A pending ticket the server allows to change the start date of. */
    public boolean isStartChangeableAt(long now) {
        return ticket.getAllowChangeStartDate() && getStatus(now) == ValidStatus.PENDING;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TicketWrapper other = (TicketWrapper) o;
        return ticket.equals(other.ticket) && profiles.equals(other.profiles)
                && groupSortKey == other.groupSortKey;
    }

    @Override
    public int hashCode() {
        return (ticket.hashCode() * 31 + profiles.hashCode()) * 31 + groupSortKey.hashCode();
    }

    public static final class Companion {
        public static String getClassName() {
            return className;
        }
    }
}
