/*
 * Maps days of the week to the time ranges when a ticket may be used. The data reaches the type
 * either from a SparseArray passed in or from JSON through the nested parser. toJson writes the
 * same layout back: a JSON array of day objects, each holding a day number and its list of time
 * ranges. getWeekdays and the day helpers convert between the stored Monday-first numbering and
 * Calendar's Sunday-first numbering.
 */
package no.calvadex.mobile.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains info for the valid period(s) of a ticket, if it should be valid only on certain
 * hours/days of the week.  An empty {@code SparseArray} means the ticket is valid for the whole week.
 *
 * <p>Keys are days of the week, 1-7 (Monday-Sunday).
 */
public final class ValidPeriods {
    public static final String TAG = ValidPeriods.class.getName();

    public static final ValidPeriodsParser Companion = new ValidPeriodsParser((byte)0);

    /**
     * Keys are 1 to 7 for Monday to Sunday, and values are that day's time ranges. An empty array
     * means the whole week.
     */
    final SparseArray<List<TimeRange>> validPeriods;

    public ValidPeriods(SparseArray<List<TimeRange>> validPeriods) {
        super();
        Intrinsics.checkParameterIsNotNull(validPeriods, "validPeriods");
        this.validPeriods = validPeriods;
    }

    /**
     * @return the {@link Calendar} days of the week (1 = Sunday) the ticket is valid on
     */
    public final List<Integer> getWeekdays() {
        if (validPeriods.size() == 0) {
            // No entries means no restriction, so all seven Calendar days are returned.
            return CollectionsKt.listOf(1, 2, 3, 4, 5, 6, 7);
        }
        List<Integer> weekdays = (List<Integer>) new ArrayList();

        final int size = validPeriods.size();

        for (int i = 0; i < size; i++) {
            // Follows the SparseArray's ascending key order, so stored keys 1 and 7 (Monday,
            // Sunday) give [2, 1].
            weekdays.add(nextDay(validPeriods.keyAt(i)));
        }
        return weekdays;
    }

    /**
     * Converts a day 1-7 (Monday-Sunday) to a {@link Calendar} day of the week (1 = Sunday).
     */
    private static int nextDay(int d) {
        // 7 (Sunday) maps to 1, and any other day moves up by one, so 1 (Monday) becomes 2.
        return d == 7 ? 1 : d + 1;
    }

    /**
     * @return 1-7 (Monday-Sunday)
     */
    public static int toIsoDay(Calendar day) {
        Intrinsics.checkParameterIsNotNull(day, "day");

        // Calendar's Sunday (1) becomes 7, and other days move down by one, so Monday (2) becomes
        // 1 and Saturday (7) becomes 6.
        return day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : day.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Each entry represents a day of the week, with the time ranges when the ticket can be used
     * on that day.
     */
    public final String toJson() {
        try {
            JSONArray jsonRootArray = new JSONArray();

            int size = validPeriods.size();

            for (int i = 0; i < size; i++) {
                // Days are written in ascending key order, whatever order they were put in.
                int k = validPeriods.keyAt(i);
                List<TimeRange> v = validPeriods.get(k);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("d", k);
                JSONArray timeRangesJson = new JSONArray();

                for (TimeRange timeRange : v) {
                    JSONObject jsonObject2 = new JSONObject();

                    // The keys come from TimeRange's static getters, so toJson and fromJson use
                    // the same names.
                    jsonObject2.put(TimeRange.getKeyFromHour(), timeRange.fromHour);
                    jsonObject2.put(TimeRange.getKeyFromMin(), timeRange.fromMin);
                    jsonObject2.put(TimeRange.getKeyToHour(), timeRange.toHour);
                    jsonObject2.put(TimeRange.getKeyToMin(), timeRange.toMin);
                    timeRangesJson.put(jsonObject2);
                }
                jsonObject.put("t", timeRangesJson);

                jsonRootArray.put(jsonObject);
            }

            // An empty map produces "[]", which fromJson reads back as an empty map, meaning the
            // whole week.
            String jsonString = jsonRootArray.toString();
            Intrinsics.checkExpressionValueIsNotNull((Object) jsonString, "jsonRootArray.toString()");
            return jsonString;
        } catch (Throwable e) {
            // A JSONException from put is rethrown unchanged without being declared. The outer
            // throw is never reached because sneakyThrow always throws.
            throw ValidPeriods.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so the original throwable
        // propagates as it is.
        throw (T) thrown;
    }

    /**
     * Parses {@link ValidPeriods} from JSON.
     */
    public static final class ValidPeriodsParser {

        private ValidPeriodsParser() {
        }

        public ValidPeriodsParser(byte b) {
            this();
        }

        public static ValidPeriods fromJson(String jsonString) {
            try {
                Intrinsics.checkParameterIsNotNull(jsonString, "jsonString");

                JSONArray jRootArray = new JSONArray(jsonString);

                SparseArray<List<TimeRange>> validPeriods2 = new SparseArray<>();

                // An empty array gives -1, which skips the loop and yields an empty map.
                int lastIndex = jRootArray.length() - 1;

                if (lastIndex >= 0) {
                    for (int i = 0;; i++) {
                        JSONObject dayEntryJson = jRootArray.getJSONObject(i);

                        int d = dayEntryJson.getInt("d");
                        JSONArray timeRangesJson = dayEntryJson.getJSONArray("t");

                        // The range runs from 0 to length - 1, so an empty "t" array gives an
                        // empty range and an empty list for that day.
                        Iterable<Integer> tr = new IntRange(0, timeRangesJson.length() - 1);

                        // The initial capacity is the size of the range, which equals the number
                        // of time ranges.
                        Collection<TimeRange> timeRangeList = (Collection<TimeRange>) new ArrayList(CollectionsKt.collectionSizeOrDefault(tr, 10));

                        Iterator<Integer> iterator = tr.iterator();

                        while (iterator.hasNext()) {
                            int it = ((IntIterator) iterator).nextInt();

                            TimeRange.Companion companion = TimeRange.companion;
                            JSONObject timeRangeJson = timeRangesJson.getJSONObject(it);
                            Intrinsics.checkExpressionValueIsNotNull(timeRangeJson, "timeRangesJson.getJSONObject(it)");

                            Intrinsics.checkParameterIsNotNull(timeRangeJson, "json");
                            // A missing key or a non-integer value throws JSONException, which the
                            // outer catch rethrows.
                            timeRangeList.add(new TimeRange(timeRangeJson.getInt(TimeRange.getKeyFromHour()), timeRangeJson.getInt(TimeRange.getKeyFromMin()), timeRangeJson.getInt(TimeRange.getKeyToHour()), timeRangeJson.getInt(TimeRange.getKeyToMin())));
                        }
                        // When "d" repeats, the later entry replaces the earlier one.
                        validPeriods2.put(d, (List<TimeRange>) timeRangeList);

                        // The loop has no condition of its own and ends here after the last
                        // element.
                        if (i == lastIndex) {
                            break;
                        }
                    }
                }

                ValidPeriods validPeriods1 = new ValidPeriods(validPeriods2);

                return validPeriods1;
            } catch (Throwable e) {
                // Malformed JSON or a missing "d" or "t" is rethrown unchanged through
                // sneakyThrow.
                throw ValidPeriods.<RuntimeException>sneakyThrow(e);
            }
        }
    }
}
