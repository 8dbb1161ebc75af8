/*
 * Ticket-flow analytics hooks called from the ticket machine, ticket view and purchase screens.
 * selectedTicket, selectedTraveller and TicketEvents.logTicketActivated only write a debug log
 * line under TAG. The other TicketEvents methods check their non-null parameters, then read the
 * statistics preference inside a try block and log any exception under TAG with a message naming
 * the event. All of them share the one TAG.
 */
package no.calvadex.mobile.analytics;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.util.Logger;

// Analytics helpers just for tickets
public final class TicketAnalytics {
    /**
     * Built through the byte-marker constructor, because TicketEvents' no-argument constructor is
     * private.
     */
    public static final TicketEvents companion = new TicketEvents((byte) 0);
    private static final String TAG = TicketAnalytics.class.getName();
    /** The tag Kotlin callers log under. */
    public static final String tag = TAG;

    /** ConfirmPurchaseFragment reads the tag through this getter. */
    public static String getTag() {
        return TAG;
    }

    /** A product was picked on the ticket machine; logged like the ticket events (not yet sent). */
    public static void selectedTicket(Context context, no.calvadex.mobile.model.cache.data.products.Product product) {
        // context is not read. product must be non-null, or reading productTypeId throws.
        Logger.logDebug(TAG, "Ticket selected: " + product.productTypeId);
    }

    /** A traveller was picked on the ticket machine; logged like the ticket events (not yet sent). */
    public static void selectedTraveller(Context context, no.calvadex.mobile.model.action.distance.DistanceProfile traveller) {
        // The traveller is written through its toString().
        Logger.logDebug(TAG, "Traveller selected: " + traveller);
    }

    // These events only look up the statistics preference; no event is sent
    public static final class TicketEvents {
        public enum TicketSource {
            /**
             * value holds a camelCase label, for example QUICK_BUY carries "quickBuy".
             */
            QUICK_BUY("quickBuy"),
            CUSTOM_TICKET("customTicket");

            private final String value;

            TicketSource(String value) {
                this.value = value;
            }
        }

        /**
         * An exception thrown while the preference is read is caught and logged, so a failure
         * never reaches the caller.
         */
        public static void logTicketViewed(Context context, PurchaseWrapper purchaseWrapper) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(purchaseWrapper, "purchaseWrapper");
            try {
                if (StatisticsPreferences.isStatisticsAccepted(context)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Ticket: viewed ticket Amplitude event failed with: ", e);
            }
        }

        /** A pending ticket was started now; logged like the other ticket events (not yet sent). */
        public static void logTicketActivated(Context context, PurchaseWrapper purchaseWrapper) {
            // There is no null check here: a null purchaseWrapper throws when getOrderId() is
            // called.
            Logger.logDebug(TAG, "Ticket activated: " + purchaseWrapper.getOrderId());
        }

        public static void logInspectionViewed(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            try {
                if (StatisticsPreferences.isStatisticsAccepted(context)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Ticket: viewed inspection Amplitude event failed with: ", e);
            }
        }

        public static void logZonesSelected(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            try {
                if (StatisticsPreferences.isStatisticsAccepted(context)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Ticket: selected zones Amplitude event failed with: ", e);
            }
        }

        public static void logQuickBuyClicked(Context context, TicketSource ticketSource) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(ticketSource, "ticketSource");
            try {
                if (StatisticsPreferences.isStatisticsAccepted(context)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Ticket: clicked purchase Amplitude event failed with: ", e);
            }
        }

        public static void logTicketPurchased(Context context, PurchaseOrder purchaseOrder) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(purchaseOrder, "purchaseOrder");
            try {
                if (StatisticsPreferences.isStatisticsAccepted(context)) {
                    return;
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Ticket: purchased ticket Amplitude event failed with: ", e);
            }
        }

        /**
         * No instance state; the single instance exists only as the outer class's companion field.
         */
        private TicketEvents() {}

        public TicketEvents(byte marker) {
            this();
        }
    }
}
