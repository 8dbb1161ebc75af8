/*
 * Reports user activity to Firebase Analytics, but only while StatisticsPreferences says the user
 * has accepted statistics. Most event methods check that consent first, build a Bundle of
 * parameters with enum values lowercased under the English locale, and pass it to sendEvent.
 * sendEvent checks consent again, writes the parameters to the debug log in debuggable builds, and
 * then calls FirebaseAnalytics.logEvent. logScreenView is the exception: it calls Firebase
 * directly and sets the current screen as well. The outer class's static methods delegate to the
 * nested AnalyticsEvents, which has no instance state. matchesClass and isWearAppInstalled are
 * plain helpers that log nothing.
 */
package no.calvadex.mobile.analytics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.ZoneSource;
import no.calvadex.mobile.util.Logger;

public final class Analytics {
    /**
     * The shared holder instance. It is built through the byte-marker constructor because the
     * no-argument one is private. It carries no fields, so every call it forwards could just as
     * well go to the static methods.
     */
    public static final AnalyticsEvents companion = new AnalyticsEvents((byte) 0);
    /** Java callers name the events holder as the Kotlin companion. */
    public static final AnalyticsEvents Companion = companion;

    /** Kotlin callers reach AnalyticsEvents' method through the class. */
    public static void logTicketUpdate(Context context, AnalyticsEvents.TicketUpdateAction action, TicketWrapper ticket) {
        // Forwards the arguments unchanged, so the null checks and the consent gate of
        // AnalyticsEvents.logTicketUpdate still apply.
        AnalyticsEvents.logTicketUpdate(context, action, ticket);
    }
    /** A confirmed phone registration: the flow it came from and the number's country code. */
    public static void registrationPhoneToAnalytics(Context context,
            Enum<?> source, // RegistrationEnterPhoneNumberFragment.RegistrationSource; typed loosely so analytics needs no fragment
            no.calvadex.mobile.model.phone.PhoneNumber phoneNumber) {
        // Has no null checks of its own: a null source or phoneNumber throws as soon as name() or
        // getCountryCode() is called. Consent is checked only inside sendEvent. Unlike the other
        // events, source is sent as its exact enum name, not lowercased.
        Bundle params = new Bundle();
        params.putString("source", source.name());
        params.putString("country_code", phoneNumber.getCountryCode());
        AnalyticsEvents.sendEvent(context, "registration_phone", params);
    }
    /**
     * The fully qualified class name, used as the log tag for sendEvent's debug line.
     */
    private static final String TAG = Analytics.class.getName();

    public static final class AnalyticsEvents {
        // Where a real-time favorite was removed from
        public enum RealtimeFavoriteSource{
            MORE,
            TICKET_CARD,
            TICKET_CHANGE,
            UNKNOWN;

            /**
             * Built through the byte-marker constructor, because Companion's no-argument
             * constructor is private.
             */
            public static final Companion companion =
                    new Companion((byte) 0);
            /**
             * The fully qualified binary name of the nested enum, with a dollar sign before each
             * nested level, for example
             * no.calvadex.mobile.analytics.Analytics$AnalyticsEvents$RealtimeFavoriteSource.
             */
            private static final String TAG = RealtimeFavoriteSource.class.getName();
            /** Java callers read the companion under its Kotlin name. */
            public static final Companion Companion = companion;

            /** The intent-extra key under which a source travels as its enum name. */
            public static String getTag() {
                return TAG;
            }

            public static final class Companion {

                private Companion() {}

                /**
                 * The byte only makes this signature different from the private constructor; its
                 * value is ignored.
                 */
                public Companion(byte marker) {
                    this();
                }
            }
        }

        // Where a ticket inspection was opened from
        public enum InspectionSource {
            TICKET_LIST,
            TICKET
        }

        // Actions reported in the ticket_update event
        public enum TicketUpdateAction {
            START_NOW,
            CHANGE_START,
            CANCEL
        }

        private AnalyticsEvents() {}

        /**
         * The byte marker lets the outer class create the single holder instance while the
         * no-argument constructor stays private.
         */
        public AnalyticsEvents(byte marker) {
            this();
        }

        /**
         * Logs a screen view only after four checks pass: the fragment has a context (it is
         * attached), consent is accepted, it still has an activity, and the name is not blank. If
         * any check fails, the method returns silently.
         */
        public static void logScreenView(Fragment fragment, String screenName) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            Intrinsics.checkNotNullParameter(screenName, "screenName");

            Context context = fragment.getContext();

            if (context == null) return;
            // This gate comes before any Firebase call, so a declined user produces neither the
            // screen setting nor the page_view event.
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            // setCurrentScreen needs the hosting activity, which can be null during detach even
            // when a context was returned just before.
            FragmentActivity activity = fragment.getActivity();

            if (activity == null) {
                return;
            }

            // A blank name, such as the empty string ScreenNames returns for unlisted fragments,
            // skips both Firebase calls.
            if (!StringsKt.isBlank((CharSequence) screenName)) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // Passing the fragment's class name as the screen class keeps fragments apart even
                // when they share one activity.
                firebaseAnalytics.setCurrentScreen(activity, screenName, fragment.getClass().getName());

                // A separate page_view event carries the same name. It goes straight to Firebase,
                // so it bypasses sendEvent's debug log.
                Bundle extras = new Bundle();
                extras.putString("name", screenName);
                firebaseAnalytics.logEvent("page_view", extras);
            }
        }

        // Attempt to log an event to FA
        public static void sendEvent(Context context, String name, Bundle params) {
            // Checked again here because some callers reach sendEvent without a gate of their own
            // (registrationPhoneToAnalytics, logEvent). When consent is declined, nothing is sent
            // and nothing is debug-logged.
            if (!StatisticsPreferences.isStatisticsAccepted(context)) return;

            // Debug logging
            if (Logger.debuggable) {
                // Builds "key:value" pairs joined by ", " in the order keySet yields them. For
                // example, keys action=start_now and product_id=7 become "action:start_now,
                // product_id:7".
                StringBuilder paramList = new StringBuilder();
                int ii = 0;
                for (Object entry : params.keySet())  {
                    String key = (String) entry;
                    paramList.append(key)
                            .append(":")
                            .append(params.get(key));

                    // ii counts the keys already written, so the separator is left out after the
                    // last one. For two keys, it is added when ii is 0 and not when ii is 1.
                    if (ii < params.size() - 1) {
                        paramList.append(", ");
                    }
                    ii = ii + 1;
                }
                Logger.logInfo(TAG, "Posting " + name + " to FA. Params: " + paramList);
            }

            // Sends the same Bundle that was just logged.
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
        }

        // The realtime-favorite callbacks' name for sendEvent.
        public static void logEvent(Context context, String name, Bundle params) {
            // Delegates, so only sendEvent's consent check applies.
            sendEvent(context, name, params);
        }

        // The ticket view's names for logTicketInspection and logTicketUpdate.
        public static void logInspection(Context context, InspectionSource source, TicketWrapper ticket) {
            // Same arguments and checks as logTicketInspection.
            logTicketInspection(context, source, ticket);
        }

        public static void logTicketAction(Context context, TicketUpdateAction action, TicketWrapper ticket) {
            logTicketUpdate(context, action, ticket);
        }

        /**
         * Sends ticket_update with the lowercased action plus the ticket's template and product
         * ids. ticket.productTemplate and ticket.ticket must be non-null, or the Bundle puts
         * throw.
         */
        public static void logTicketUpdate(Context context,
                                           TicketUpdateAction action,
                                           TicketWrapper ticket) {
            // These checks fail fast with an exception naming the parameter, before consent is
            // even read.
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(ticket, "ticket");

            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            String name = action.name();
            Locale locale = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
            String lowerCase = name.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");
            bundle.putString("action", lowerCase);
            bundle.putString("product_template_name", ticket.productTemplate.getDisplayName());
            bundle.putInt("product_template_id", ticket.productTemplate.productTypeId);
            bundle.putInt("product_id", ticket.ticket.getProductId());
            sendEvent(context, "ticket_update", bundle);
        }

        // A notification was either posted or interacted with
        public static void logNotificationPosted(Context context,
                                                 TicketWrapper ticket) {
            Intrinsics.checkNotNullParameter(context, "context");

            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            bundle.putString("type", "ticket");
            // The product fields are added only for a real ticket, so consumers must treat them as
            // optional.
            if (ticket != null) {
                bundle.putString("product_template_name", ticket.productTemplate.getDisplayName());
                bundle.putInt("product_template_id", ticket.productTemplate.productTypeId);
                bundle.putInt("product_id", ticket.ticket.getProductId());
            }

            sendEvent(context, "notification_posted", bundle);
        }

        /**
         * action is sent verbatim, without the lowercasing used for the enum-based events.
         */
        public static void logNotificationInteraction(Context context,
                                                      TicketWrapper ticket,
                                                      String action) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(action, "action");

            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            bundle.putString("type", "ticket");
            bundle.putString("action", action);
            if (ticket != null) {
                bundle.putString("product_template_name", ticket.productTemplate
                        .getDisplayName());
                bundle.putInt("product_template_id", ticket.productTemplate.productTypeId);
                bundle.putInt("product_id", ticket.ticket.getProductId());
            }

            sendEvent(context, "notification_interaction", bundle);
        }

        /**
         * Reports the new-ticket bottom sheet being expanded or collapsed for one action,
         * identified by its id and name.
         */
        public static void logBottomSheet(Context context,
                                          ActionDef action,
                                          boolean isExpanded) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(action, "action");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();

            bundle.putBoolean("expanded", isExpanded);
            bundle.putInt("action_id", action.actionId);
            bundle.putString("action_name", action.name);
            // A fixed value, the same for every action.
            bundle.putInt("product_owner_id", 109);


            sendEvent(context, "new_ticket_bottom_sheet", bundle);
        }

        /**
         * Sent only while consent currently reads as accepted. Whether a change in consent gets
         * reported therefore depends on whether the caller logs before or after the preference is
         * saved.
         */
        public static void logAnalyticsAllowed(Context context, boolean allowed) {
            Intrinsics.checkNotNullParameter(context, "context");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            bundle.putBoolean("allowed", allowed);

            sendEvent(context, "allow_analytics", bundle);
        }

        /**
         * ticketCount is passed through as given; nothing here checks its range.
         */
        public static void logTicketWidget(Context context, boolean added, int ticketCount) {
            Intrinsics.checkNotNullParameter(context, "context");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            bundle.putString("action", added ? "added" : "removed");
            bundle.putInt("ticket_count", ticketCount);

            sendEvent(context, "ticket_widget", bundle);
        }

        /**
         * Sends send_receipt for tickets and pickup codes. Any other PurchaseWrapper subtype
         * returns without sending anything.
         */
        public static void logReceiptSent(Context context,
                                          boolean isAutoSend,
                                          PurchaseWrapper purchase,
                                          int groupCount) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(purchase, "purchase");

            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();

            String idString;
            // This first type test decides the type label and filters out unsupported purchases
            // before any more of the Bundle is filled.
            if (purchase instanceof TicketWrapper) {
                idString = "ticket";
            } else if (purchase instanceof PickupCodeWrapper) {
                idString = "pickup_code";
            } else {
                return;
            }
            bundle.putString("type", idString);

            if (purchase instanceof TicketWrapper) {
                // A ticket's status is computed at the current clock time, so the same ticket can
                // report a different status on a later send. The status enum name is lowercased
                // with the English locale.
                String name = ((TicketWrapper) purchase).getStatus(System.currentTimeMillis()).name();
                Locale locale = Locale.ENGLISH;
                Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
                String lowerCase = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");
                idString = lowerCase;
            } else if (purchase instanceof PickupCodeWrapper) {
                // A pickup code's status is read without a time argument.
                String name = ((PickupCodeWrapper) purchase).status().name();
                Locale locale = Locale.ENGLISH;
                Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
                String lowerCase = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");
                idString = lowerCase;
            } else {
                return;
            }
            bundle.putString("status", idString);
            bundle.putBoolean("auto_send", isAutoSend);
            // groupCount is passed through unchanged, along with whether the receipt was sent
            // automatically.
            bundle.putInt("group_count", groupCount);
            // getProductTemplate() must be non-null here; both the name and the id are read from
            // it.
            bundle.putString("product_template_name", purchase.getProductTemplate().getDisplayName());
            bundle.putInt("product_template_id", purchase.getProductTemplate().productTypeId);
            bundle.putInt("product_id", purchase.getZoneCount());

            sendEvent(context, "send_receipt", bundle);
        }

        /**
         * Unlike ticket_update, this event carries no product_id, only the source and the product
         * template.
         */
        public static void logTicketInspection(Context context,
                                               InspectionSource source,
                                               TicketWrapper ticket) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(source, "source");
            Intrinsics.checkNotNullParameter(ticket, "ticket");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            String name = source.name();
            Locale locale = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
            String lowerCase = name.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");

            // An InspectionSource lowercases to "ticket_list" or "ticket".
            bundle.putString("source", lowerCase);
            bundle.putString("product_template_name", ticket.productTemplate.getDisplayName());
            bundle.putInt("product_template_id", ticket.productTemplate.productTypeId);

            sendEvent(context, "ticket_inspection", bundle);
        }

        // True if the stop, or the source of a ZoneSource, has the given Kotlin class
        public static final boolean matchesClass(PickedZoneStop pickedZoneStop,
                                                 Object kotlinClass) {
            if (pickedZoneStop != null) {
                if ( ! Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(pickedZoneStop.getClass()), kotlinClass)) {

                    // check the source if we're using one
                    if ((pickedZoneStop instanceof ZoneSource) &&
                            ((ZoneSource) pickedZoneStop).source != null &&
                            Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(((ZoneSource) pickedZoneStop)
                                            .source.getClass()),
                                    kotlinClass)) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * getPackageInfo throws when the package is not installed. Any exception, of that kind or
         * another, is turned into false.
         */
        public static final boolean isWearAppInstalled(Context context) {
            boolean available;
            try {
                context.getPackageManager().getPackageInfo("com.google.android.wearable.app", 128); // PackageManager.GET_META_DATA
                available = true;
            } catch (Exception ignored) {
                available = false;
            }
            return available;
        }

        /**
         * A completed ticket purchase, as Firebase's ecommerce_purchase event: the product template
         * and the price in whole kroner with currency NOK.
         */
        public static void logEcommercePurchase(Context context, PurchaseOrder purchaseOrder) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(purchaseOrder, "purchaseOrder");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            NewPurchaseDetails purchase = purchaseOrder.purchase;
            Bundle bundle = new Bundle();
            // Without a product template, the template fields are left out and the event still
            // goes out.
            if (purchase.productTemplate != null) {
                bundle.putString("product_template_name", purchase.productTemplate.getDisplayName());
                bundle.putInt("product_template_id", purchase.productTemplate.productTypeId);
            }
            bundle.putInt("quantity", purchase.passengerCount);
            bundle.putDouble("value", purchase.calculatePrice().priceCent / 100.0);
            bundle.putString("currency", "NOK");

            sendEvent(context, "ecommerce_purchase", bundle);
        }

        public static void logPermission(Context context, String name, boolean isGranted) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putBoolean("accepted", isGranted);

            sendEvent(context, "permission", bundle);
        }

        /**
         * Sends remove_realtime_favorite with the favorite's stop, line and destination strings,
         * the favorite count passed in by the caller, and the lowercased source.
         */
        public static void logRealtimeFavoriteRemoved(Context context,
                                                      RealtimeFavorite realtimeFavorite,
                                                      int realtimeFavoriteCount,
                                                      RealtimeFavoriteSource source) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(realtimeFavorite, "realtimeFavorite");
            Intrinsics.checkNotNullParameter(source, "source");
            if ( ! StatisticsPreferences.isStatisticsAccepted(context)) return;

            Bundle bundle = new Bundle();
            bundle.putString("stop_name", realtimeFavorite.stopName);
            bundle.putString("line_name", realtimeFavorite.lineName);
            bundle.putString("destination", realtimeFavorite.destination);
            bundle.putInt("realtime_favorite_count", realtimeFavoriteCount);

            String name = source.name();
            Locale locale = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
            String lowerCase = name.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");

            // For example, TICKET_CARD is sent as "ticket_card".
            bundle.putString("source", lowerCase);


            sendEvent(context, "remove_realtime_favorite", bundle);
        }
    }
}
