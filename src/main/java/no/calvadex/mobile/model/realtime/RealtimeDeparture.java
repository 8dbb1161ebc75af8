/*
 * Models one departure from a stop: its line, destination, scheduled and expected times, a
 * realtime flag and an optional list of RealtimeSituation notices. The companion's
 * RealtimeSituationParser builds one situation from a JSON object. It returns null for a situation
 * that has no start time or has not started yet, and it rethrows any parse failure unchanged. The
 * display helpers prefer the expected time and fall back to the scheduled one. Instances travel as
 * Parcelables, so DepartureCreator must read fields in exactly the order writeToParcel writes
 * them, and each situation is written and read by RealtimeSituation's own parcel code.
 */
package no.calvadex.mobile.model.realtime;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.model.realtime.RealtimeSituation.Companion.AdviceEntryParser;
import no.calvadex.mobile.model.realtime.RealtimeSituation.Companion.DescriptionEntryParser;
import no.calvadex.mobile.model.realtime.RealtimeSituation.Companion.SummaryEntryParser;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;
import no.calvadex.mobile.i.datetime.OsloTimeKt;
import no.calvadex.mobile.i.datetime.RelativeTimeKt;

import org.threeten.bp.chrono.ChronoLocalDateTime;
import org.threeten.bp.LocalDateTime;
import org.json.JSONObject;

public final class RealtimeDeparture implements Parcelable {
    private final static String className;
    /**
     * Stateless holder for the JSON parser; the byte-argument constructor only delegates to the
     * private one so the static instance below can be built.
     */
    public static final class Companion {
        private Companion() {
        }
        public Companion(byte b) {
            this();
        }

        /**
         * A Function1 from JSONObject to RealtimeSituation, shared through INSTANCE; super(1)
         * gives the Kotlin Lambda base an arity of one.
         */
        public static final class RealtimeSituationParser extends Lambda<RealtimeSituation> implements Function1<JSONObject, RealtimeSituation> {
            public static final RealtimeSituationParser INSTANCE = new RealtimeSituationParser();

            RealtimeSituationParser() {
                super(1);
            }

            @Override
            public final RealtimeSituation invoke(JSONObject jsonObject) {
                // A missing "summary", "description", "advice" or "validityPeriod" key makes
                // org.json throw a JSONException, which the catch below rethrows unchanged instead
                // of wrapping it.
                try {
                    Intrinsics.checkNotNullParameter(jsonObject, "it");
                    // Each localized text array goes to JsonUtilsKt.toMap with its matching entry
                    // parser from RealtimeSituation, and each parser turns one element into a
                    // (language, text) pair.
                    Map summary = JsonUtilsKt.toMap(jsonObject.getJSONArray("summary"), SummaryEntryParser.INSTANCE);
                    Map description = JsonUtilsKt.toMap(jsonObject.getJSONArray("description"), DescriptionEntryParser.INSTANCE);
                    Map advice = JsonUtilsKt.toMap(jsonObject.getJSONArray("advice"), AdviceEntryParser.INSTANCE);
                    JSONObject validityPeriod = jsonObject.getJSONObject("validityPeriod");
                    Intrinsics.checkNotNullExpressionValue(validityPeriod, "validityPeriod");
                    // getStringOrNull lets an absent startTime reach the skip branch below instead
                    // of throwing.
                    String startTimeString = JsonUtilsKt.getStringOrNull(validityPeriod, "startTime");
                    LocalDateTime endTime = null;
                    LocalDateTime startTime = startTimeString == null ? null : DateFormats.parseIsoDateTime(startTimeString);
                    // Situations without a start time or starting later than now are skipped.
                    if (startTime != null && !startTime.isAfter((ChronoLocalDateTime) OsloTimeKt.atMillisInOslo(System.currentTimeMillis()))) {
                        // Reached only when the start is at or before the current time; a start
                        // exactly equal to now is kept because the test is !isAfter.
                        String endTimeString = JsonUtilsKt.getStringOrNull(validityPeriod, "endTime");
                        LocalDateTime parsedEndTime = endTimeString == null ? null : DateFormats.parseIsoDateTime(endTimeString);
                        if (parsedEndTime != null) {
                            // An end time whose year exceeds 9000 is dropped. The situation is
                            // then kept with a null end time, the same as when endTime is absent.
                            endTime = parsedEndTime.getYear() > 9000 ? null : parsedEndTime;
                        }
                        // situationNumber is read with getString, so a missing id throws rather
                        // than yielding a situation without one; startTime is non-null here, which
                        // satisfies the constructor's check on validityStartTime.
                        return new RealtimeSituation(jsonObject.getString("situationNumber"), summary, description, advice, startTime, endTime);
                    }
                    // Here null means the situation is not yet active or has no start time, not
                    // that parsing failed.
                    return null;
                } catch (Throwable exception) {
                    throw sneakyThrow(exception);
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The unchecked cast to T lets the checked exception pass undeclared; the
                // RuntimeException return type is never produced and only lets callers write
                // "throw sneakyThrow(e)".
                throw (T) thrown;
            }
        }
    }

    public static final Companion Companion = new Companion((byte) 0);
    /** The same companion under the lower-case name some Java callers use. */
    public static final Companion companion = Companion;
    /**
     * Android uses it to rebuild instances from a Parcel; it is assigned in the static block
     * below.
     */
    public static final Parcelable.Creator<RealtimeDeparture> CREATOR;
    /**
     * Scheduled time; it may be null, and then the display and best-time helpers depend on
     * expectedDepartureTime alone.
     */
    public final LocalDateTime aimedDepartureTime;
    /**
     * Predicted time; when it is null, isRealtime reports false whatever the realtime flag says.
     */
    private final LocalDateTime expectedDepartureTime;
    public final String destination;
    public final String lineId;
    public final String lineName;
    private final boolean realtime;
    /**
     * Nullable, and null is kept apart from an empty list both in equals and in the parcel, where
     * null is written as a single 0 flag with no size.
     */
    public final List<RealtimeSituation> situations;
    public final String stopId;

    private static final class DepartureCreator implements Parcelable.Creator<RealtimeDeparture> {
        @Override
        public final RealtimeDeparture[] newArray(int i) {
            return new RealtimeDeparture[i];
        }

        @Override
        public final RealtimeDeparture createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads mirror the order of writeToParcel; swapping any two reads would put strings in
            // the wrong fields or shift everything read after them.
            String stopId = parcel.readString();
            String lineId = parcel.readString();
            String lineName = parcel.readString();
            String destination = parcel.readString();
            LocalDateTime aimedDepartureTime = (LocalDateTime) parcel.readSerializable();
            LocalDateTime expectedDepartureTime = (LocalDateTime) parcel.readSerializable();
            boolean realtime = parcel.readInt() != 0;
            // Presence flag: 0 means the list was null; any other value means a size follows, then
            // that many situations. For example, a list of two is read back from 1, 2, and then
            // each situation's fields.
            int readInt = parcel.readInt();
            ArrayList<RealtimeSituation> situations;
            if (readInt == 0) {
                situations = null;
            } else {
                int size = parcel.readInt();
                situations = new ArrayList<>(size);
                // Each situation reads its own fields from the shared parcel position, so
                // situations must be read one after another in the order they were written.
                for (int i = 0; i != size; i++) {
                    situations.add(RealtimeSituation.CREATOR.createFromParcel(parcel));
                }
            }
            return new RealtimeDeparture(stopId, lineId, lineName, destination, aimedDepartureTime, expectedDepartureTime, realtime, situations);
        }
    }

    static {
        className = RealtimeDeparture.class.getName();
        CREATOR = new DepartureCreator();
    }

    /**
     * stopId, lineId, lineName and destination must be non-null; both times and the situation list
     * may be null.
     */
    public RealtimeDeparture(String stopId, String lineId, String lineName, String destination, LocalDateTime aimedDepartureTime, LocalDateTime expectedDepartureTime, boolean realtime, List<RealtimeSituation> situations) {
        Intrinsics.checkNotNullParameter(stopId, "stopId");
        Intrinsics.checkNotNullParameter(lineId, "lineId");
        Intrinsics.checkNotNullParameter(lineName, "lineName");
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.stopId = stopId;
        this.lineId = lineId;
        this.lineName = lineName;
        this.destination = destination;
        this.aimedDepartureTime = aimedDepartureTime;
        this.expectedDepartureTime = expectedDepartureTime;
        this.realtime = realtime;
        this.situations = situations;
    }

    /**
     * Returns the fully qualified class name, captured once in the static initializer.
     */
    public static final String getClassName() {
        return className;
    }

    /**
     * True only when the realtime flag is set and an expected time exists, so a departure flagged
     * realtime but lacking a prediction counts as not realtime.
     */
    public final boolean isRealtime() {
        if (!this.realtime || this.expectedDepartureTime == null) {
            return false;
        }
        return true;
    }

    /**
     * Formats the expected time first; if that time is null or formatRelative gives null for it,
     * the aimed time is formatted instead. The result is an empty string when neither time yields
     * text.
     */
    public final String getDisplayTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        LocalDateTime dateTime = this.expectedDepartureTime;
        String formatRelative = dateTime == null ? null : RelativeTimeKt.formatRelative(dateTime, context);
        if (formatRelative == null) {
            LocalDateTime aimedTime = this.aimedDepartureTime;
            if (aimedTime == null) {
                return "";
            }
            formatRelative = RelativeTimeKt.formatRelative(aimedTime, context);
            if (formatRelative == null) {
                formatRelative = "";
            }
        }
        return formatRelative;
    }

    /**
     * The expected time if known, otherwise the aimed time; the result is null only when both are
     * null.
     */
    public final LocalDateTime getBestDepartureTime() {
        LocalDateTime dateTime = this.expectedDepartureTime;
        return dateTime == null ? this.aimedDepartureTime : dateTime;
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RealtimeDeparture) {
            RealtimeDeparture realtimeDeparture = (RealtimeDeparture) obj;
            // Compares all eight fields; Intrinsics.areEqual treats two nulls as equal, so null
            // times or null lists match only each other.
            if (Intrinsics.areEqual(this.stopId, realtimeDeparture.stopId) && Intrinsics.areEqual(this.lineId, realtimeDeparture.lineId) && Intrinsics.areEqual(this.lineName, realtimeDeparture.lineName) && Intrinsics.areEqual(this.destination, realtimeDeparture.destination) && Intrinsics.areEqual(this.aimedDepartureTime, realtimeDeparture.aimedDepartureTime) && Intrinsics.areEqual(this.expectedDepartureTime, realtimeDeparture.expectedDepartureTime) && this.realtime == realtimeDeparture.realtime && Intrinsics.areEqual(this.situations, realtimeDeparture.situations)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The four string fields are hashed directly because the constructor rejects null for
        // them, and each nullable field adds 0 when null. Every step multiplies by 31 and adds the
        // next field, in the same field order equals uses, so equal departures hash the same.
        int hashCode = this.stopId.hashCode();
        int lineIdHash = this.lineId.hashCode();
        int lineNameHash = this.lineName.hashCode();
        int destinationHash = this.destination.hashCode();
        LocalDateTime aimedTime = this.aimedDepartureTime;
        int aimedHash = aimedTime == null ? 0 : aimedTime.hashCode();
        LocalDateTime expectedTime = this.expectedDepartureTime;
        int result = hashCode * 31 + lineIdHash;
        result = result * 31 + lineNameHash;
        result = result * 31 + destinationHash;
        result = result * 31 + aimedHash;
        result = result * 31 + (expectedTime == null ? 0 : expectedTime.hashCode());
        // The flag adds 1 or 0, and only one more multiply by 31 follows, so two departures that
        // differ only in realtime differ by 31 in the final hash.
        result = result * 31 + (this.realtime ? 1 : 0);
        List<RealtimeSituation> list = this.situations;
        return result * 31 + (list == null ? 0 : list.hashCode());
    }

    @Override
    public final String toString() {
        String stopId = this.stopId;
        String lineId = this.lineId;
        String lineName = this.lineName;
        String destination = this.destination;
        LocalDateTime aimedTime = this.aimedDepartureTime;
        LocalDateTime expectedTime = this.expectedDepartureTime;
        boolean realtime = this.realtime;
        return "RealtimeDeparture(stopId=" + stopId + ", lineId=" + lineId + ", lineName=" + lineName + ", destination=" + destination + ", aimedDepartureTime=" + aimedTime + ", expectedDepartureTime=" + expectedTime + ", realtime=" + realtime + ", situations=" + this.situations + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The write order here is the contract DepartureCreator reads back, so any new field needs
        // the same position in both methods.
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.stopId);
        parcel.writeString(this.lineId);
        parcel.writeString(this.lineName);
        parcel.writeString(this.destination);
        // The times go through Java serialization; the cast holds because the threetenbp
        // LocalDateTime implements Serializable.
        parcel.writeSerializable((Serializable) this.aimedDepartureTime);
        parcel.writeSerializable((Serializable) this.expectedDepartureTime);
        parcel.writeInt(this.realtime ? 1 : 0);
        List<RealtimeSituation> list = this.situations;
        // A null list writes only the 0 flag and returns, so nothing more follows for the reader.
        if (list == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcel.writeInt(list.size());
        Iterator<RealtimeSituation> it = list.iterator();
        while (it.hasNext()) {
            // The same flags are passed to each situation's writer, and its fields follow directly
            // after the size.
            it.next().writeToParcel(parcel, i);
        }
    }
}
