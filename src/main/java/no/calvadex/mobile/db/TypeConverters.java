/*
 * Room type converters that map ticket enums to integer codes, and string lists to a single
 * pipe-separated column. Reads use the fromCode or fromKey lookups on the companions. Writes read
 * the code field directly.
 */
package no.calvadex.mobile.db;

import androidx.room.TypeConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;

public final class TypeConverters {
    @TypeConverter
    public static TicketOrderType toOrderType(int value) {
        return TicketOrderType.Companion.fromCode(value);
    }

    @TypeConverter
    public static int getOrderTypeCode(TicketOrderType orderType) {
        // orderType must be non-null, because the field is read directly.
        return orderType.code;
    }

    @TypeConverter
    public static ZoneType toZoneType(int value) {
        return ZoneType.Companion.fromCode(value);
    }

    @TypeConverter
    public static int getZoneTypeCode(ZoneType zoneType) {
        return zoneType.code;
    }

    // Split String into a String List, using pipe as separator
    @TypeConverter
    public static List<String> splitPipeList(String string) {
        // A blank input yields an empty list, not a list holding one empty string.
        if (StringsKt.isBlank(string)) {
            return CollectionsKt.emptyList();
        }
        // StringTokenizer skips empty tokens. For example, "a||b" gives [a, b] and "|a|" gives
        // [a].
        StringTokenizer st = new StringTokenizer(string, "|");

        List<String> list = new ArrayList<>();

        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list;
    }

    @TypeConverter
    public static String joinPipeList(List<String> list) {
        // Returning early keeps the do-while below from calling next on an empty iterator.
        if (list.isEmpty()) {
            return "";
        }

        StringBuilder st = new StringBuilder();
        Iterator<String> iterator = list.iterator();

        // The separator is appended only when more elements follow, so [a, b] gives "a|b". Empty
        // elements do not survive a round trip: [a, "", b] gives "a||b", which splits back to [a,
        // b]. An element that contains "|" splits into several elements.
        do {
            st.append(iterator.next());

            if (iterator.hasNext()) {
                st.append("|");
            }
        } while (iterator.hasNext());

        return st.toString();
    }

    @TypeConverter
    public static PurchaseGroup toProductType(int value) {
        return PurchaseGroup.Companion.fromKey(value);
    }

}
