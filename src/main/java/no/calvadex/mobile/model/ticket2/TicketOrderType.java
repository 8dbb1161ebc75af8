/*
 * Maps the numeric order codes of tickets to named order types. fromCode scans the constants in
 * declaration order and falls back to UNKNOWN for any unlisted code, so codes must stay unique.
 * isPrePurchase groups the two pre-purchase variants.
 */
package no.calvadex.mobile.model.ticket2;

public enum TicketOrderType {
    RE_PURCHASE(10),
    PRE_PURCHASE(12),
    MOBILE_TICKET(20),
    RECONSTRUCTION(25),
    RECONSTRUCTION_PRE_PURCHASE(26),
    CREATE_AGREEMENT(30),
    UNKNOWN(0);
    
    public final int code;

    public static final TicketOrderTypeFactory Companion = new TicketOrderTypeFactory();

    private static final String CLASS_NAME = TicketOrderType.class.getName();

    public static final class TicketOrderTypeFactory {
        private TicketOrderTypeFactory() {
        }

        /**
         * For example, 26 gives RECONSTRUCTION_PRE_PURCHASE, while 99 gives UNKNOWN, and so does 0
         * through its own entry.
         */
        public static TicketOrderType fromCode(int code) {
            for (int i = 0, count = values().length; i < count; ++i) {
                TicketOrderType ticketOrderType = values()[i];
                if (ticketOrderType.code == code) {
                    return ticketOrderType;
                }
            }
            return UNKNOWN;
        }
    }

    TicketOrderType(int i) {
        code = i;
    }

    public final boolean isPrePurchase() {
        return this == PRE_PURCHASE || this == RECONSTRUCTION_PRE_PURCHASE;
    }

    public static final String getClassName() {
        return CLASS_NAME;
    }
}
