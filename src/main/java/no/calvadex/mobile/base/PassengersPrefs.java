/*
 * Reads the passengers last chosen for a product template and order type from the separate
 * "PassengersPref" file. Each combination of template and order type has its own key holding a
 * JSON array. LastUsedPassengerParser turns each array element into a pair, and the pairs are
 * collected into a map.
 */
package no.calvadex.mobile.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

public final class PassengersPrefs {
    public static final PassengersPrefsHelper Companion = new PassengersPrefsHelper((byte) 0);
    /**
     * Log tag, which is the class's full name.
     */
    private static final String TAG = PassengersPrefs.class.getName();

    public static final String getTag() {
        return TAG;
    }

    public static final class PassengersPrefsHelper {
        private PassengersPrefsHelper() {
        }

        public static SharedPreferences getPassengersPreferences(Context context) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = context.getSharedPreferences("PassengersPref", 0);
            Intrinsics.checkNotNullExpressionValue((Object) sharedPreferences, "context.getSharedPrefere\u2026EF, Context.MODE_PRIVATE)");
            return sharedPreferences;
        }

        /**
         * Returns null when the key is absent or when anything fails during parsing. Failures are
         * logged under the class tag.
         */
        public static Map<Integer, Integer> getLastUsedPassengers(Context context, int productTemplateId, TicketOrderType orderType) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(orderType, "orderType");
            try {
                String string = getPassengersPreferences(context).getString(getLastUsedKey(productTemplateId, orderType), null);
                if (string == null) {
                    return null;
                }
                return JsonUtilsKt.toMap(new JSONArray(string), LastUsedPassengerParser.INSTANCE);
            } catch (Exception e) {
                Logger.logThrowable(PassengersPrefs.getTag(), "Reading last used passengers failed.", e);
                return null;
            }
        }

        public static String getLastUsedKey(int productTemplateId, TicketOrderType orderType) {
            // For example, template 12 gives a key that starts with "12+" and ends with the order
            // type's enum name. Each pair of template and order type is therefore stored
            // separately.
            return productTemplateId + "+" + orderType.name();
        }

        public PassengersPrefsHelper(byte b) {
            this();
        }
    }
}
