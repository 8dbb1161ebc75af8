/*
 * Stores whether payment notifications are on, which defaults to true, and how many days ahead
 * they come. When no day count has been stored, the count is derived from the first entry of a
 * resource array given in minutes.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

import no.calvadex.mobile.util.Logger;

public final class PaymentNotificationPreferences extends BasePreferences {
    public static void setPaymentNotificationEnabled(final Context context, final boolean enabled) {
        putBoolean2("PaymentNotificationPref.Enabled", enabled, context);
    }

    public static boolean isPaymentNotificationEnabled(final Context context) {
        return getBoolean2("PaymentNotificationPref.Enabled", context, true);
    }

    public static void setPaymentNotificationDays(final Context context, final int days) {
        putInt2("PaymentNotificationPref.Days", days, context);
    }

    public static int getPaymentNotificationDays(final Context context) {
        // A stored count, even 0, wins over the resource default.
        if (contains2("PaymentNotificationPref.Days", context)) {
            return getInt2("PaymentNotificationPref.Days", 0, context);
        } else {
            // The first array entry is read as minutes and turned into whole days by integer
            // division: 4320 gives 3, while 720 gives 0.
            int[] paymentNotificationTimeList = context.getResources().getIntArray(no.akt.aktbillett.R.array.payment_notification_time_list);
            int paymentNotificationTimeIndex = paymentNotificationTimeList.length - 1;
            // 1440 minutes in a day
            if (paymentNotificationTimeIndex < 0) {
                Logger.logWarning("PaymentNotificationPref",
                        "Payment notification time default index is out of range!");

                return paymentNotificationTimeList[0] / 1440;
            } else {
                return paymentNotificationTimeList[0] / 1440;
            }
        }
    }
}
