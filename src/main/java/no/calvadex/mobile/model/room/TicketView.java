package no.calvadex.mobile.model.room;

import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

/**
 * A TicketWrapper that also keeps a link back to the EncryptedTicket
 * it was created from.
 */
public final class TicketView extends TicketWrapper {

    public final EncryptedTicket secureTicket;

    public TicketView(EncryptedTicket secureRaw, TicketWrapper ticketWrapper) {
        super(secureRaw.getTicket(),
                ticketWrapper.getAction(),
                ticketWrapper.productTemplate,
                ticketWrapper.profiles,
                ticketWrapper.getGroupSortKey(),
                ticketWrapper.atpgaEnabled);
        secureTicket = secureRaw;
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        secureTicket.sequence = status;
    }

    /**
     * Usable only once the refund time has passed and the ticket can still be refreshed.
     */
    public boolean isUsable() {
        return System.currentTimeMillis() > getRefundMs() && isRefreshable();
    }

    /**
     * A refund time of 0 counts as not refreshable. The refresh URL is empty when the stored
     * ticket had none.
     */
    public boolean isRefreshable() {
        return (getRefundMs() != 0 && !isExpired() && !hasActivation() &&
                !hasDeactivation() && !secureTicket.getRefreshTicketUrl().isEmpty());
    }

    public boolean isValidAt(long now) {
        return isQrValidAt(now) || isAnimationValidAt(now);
    }

    /**
     * A CANCELLED or RECONSTRUCTED status is never valid, even inside the window, and an empty QR
     * code string also makes the ticket invalid. Both window bounds are exclusive.
     */
    public boolean isQrValidAt(long now) {
        final ValidStatus validStatus = getStatus(now);
        return validStatus != ValidStatus.CANCELLED &&
                validStatus != ValidStatus.RECONSTRUCTED &&
                (validStatus == ValidStatus.VALID || (getValidFromMs() < now && getValidToMs() > now)) &&
                secureTicket.qrCodeBase64.length() > 0;
    }

    public boolean isAnimationValidAt(long now) {
        final ValidStatus validStatus = getStatus(now);
        return validStatus != ValidStatus.CANCELLED &&
                validStatus != ValidStatus.RECONSTRUCTED &&
                (validStatus == ValidStatus.VALID || (getIssuedMs() < now && getPurchasedMs() > now)) &&
                secureTicket.animationBase64.length() > 0;
    }

    // The ticket view's names: inspection, and the daily refresh of the stored ticket.
    public boolean isInspectable(long now) {
        return isValidAt(now);
    }

    public boolean needsDailyUpdate() {
        return isRefreshable() && System.currentTimeMillis() >= getRefreshExpiresAt();
    }

    public String getAnimationPrefix() {
        if (secureTicket.qrCodeBase64.length() == 0) {
            return "";
        }
        String md5Animation = TextUtilsKt.md5(AesCipher.Companion.decrypt(secureTicket.animationBase64));
        return (md5Animation.length() < 2) ? "" : md5Animation.substring(0, 2).toUpperCase();
    }

    // The menu rows' checks (MenuBuilder), the same rules as the ticket view's actions.
    /** An expired, cancelled or reconstructed ticket can be deleted. */
    public boolean isDeletableAt(long now) {
        return isExpired(now);
    }

    public boolean isCancelableAt(long now) {
        return isCancellable(now);
    }

    /** A valid ticket whose product allows setting an end, and that has one to move. */
    public boolean isTerminable() {
        return productTemplate.allowSetExpirationDate && getExpirationTime() != null
                && getStatus(System.currentTimeMillis()) == ValidStatus.VALID;
    }

    /** Zones can be changed (the change-ticket sheet's check). */
    public boolean isChangeable() {
        return isActivatable();
    }

    /** Extra zones can be bought for a valid ticket when the catalog offers them. */
    public boolean isExtraZonesAllowedAt(long now) {
        return isAtpgaEligible(now);
    }

    public boolean isRepeatableAt(long now) {
        return isRenewable(now);
    }

    /**
     * Stored in whole seconds with the remainder dropped, so 1999 ms becomes 1.
     */
    public void setLastRefresh(final long dateMs) {
        ticket.setRefreshDate(dateMs / 1000);
    }
}
