/*
 * Holds one disruption notice: an id, summary, description and advice texts keyed by language
 * code, and a validity window that must have a start and may have no end. The three companion
 * entry parsers each turn a JSON object's "language" and "value" strings into a pair, used to
 * build those maps. The constructor picks a preferred language from the default locale. The
 * getLocalized methods look up that language first and then fall back to English. The object is
 * parcelable, and RealtimeSituationCreator reads back exactly the sequence that writeToParcel
 * writes.
 */
package no.calvadex.mobile.model.realtime;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.threeten.bp.LocalDateTime;
import org.json.JSONObject;

public final class RealtimeSituation implements Parcelable {
    private final static String className;
    /**
     * Fallback key used by the getLocalized methods when the preferred language has no text.
     */
    private final String defaultLanguage;
    /**
     * Preferred language key, fixed at construction from the default locale, so a later locale
     * change does not affect an existing instance.
     */
    private final String language;

    public static final class Companion {
        private Companion() {
        }
        public Companion(byte b) {
            this();
        }

        /**
         * Maps one advice JSON object to a (language, value) pair. A missing key makes getString
         * throw a JSONException, which is rethrown unchanged.
         */
        static final class AdviceEntryParser extends Lambda<Pair<? extends String, ? extends String>> implements Function1<JSONObject, Pair<? extends String, ? extends String>> {
            public static final AdviceEntryParser INSTANCE = new AdviceEntryParser();

            AdviceEntryParser() {
                super(1);
            }

            @Override
            public final Pair<String, String> invoke(JSONObject jsonObject) {
                try {
                    Intrinsics.checkNotNullParameter(jsonObject, "it");
                    return TuplesKt.to(jsonObject.getString("language"), jsonObject.getString("value"));
                } catch (Throwable exception) {
                    throw sneakyThrow(exception);
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Same shape as AdviceEntryParser, applied to description entries.
         */
        static final class DescriptionEntryParser extends Lambda<Pair<? extends String, ? extends String>> implements Function1<JSONObject, Pair<? extends String, ? extends String>> {
            public static final DescriptionEntryParser INSTANCE = new DescriptionEntryParser();

            DescriptionEntryParser() {
                super(1);
            }

            @Override
            public final Pair<String, String> invoke(JSONObject jsonObject) {
                try {
                    Intrinsics.checkNotNullParameter(jsonObject, "it");
                    return TuplesKt.to(jsonObject.getString("language"), jsonObject.getString("value"));
                } catch (Throwable exception) {
                    throw sneakyThrow(exception);
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Same shape as AdviceEntryParser, applied to summary entries.
         */
        static final class SummaryEntryParser extends Lambda<Pair<? extends String, ? extends String>> implements Function1<JSONObject, Pair<? extends String, ? extends String>> {
            public static final SummaryEntryParser INSTANCE = new SummaryEntryParser();

            SummaryEntryParser() {
                super(1);
            }

            @Override
            public final Pair<String, String> invoke(JSONObject jsonObject) {
                try {
                    Intrinsics.checkNotNullParameter(jsonObject, "it");
                    return TuplesKt.to(jsonObject.getString("language"), jsonObject.getString("value"));
                } catch (Throwable exception) {
                    throw sneakyThrow(exception);
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Assigned in the static block; used to rebuild situations from a parcel, including when
     * RealtimeDeparture reads its situation list.
     */
    public static final Parcelable.Creator<RealtimeSituation> CREATOR;
    /**
     * Language code to advice text; after a parcel round trip the entries keep the order in which
     * they were written.
     */
    private final Map<String, String> advice;
    private final Map<String, String> description;
    public final String situationNumber;
    private final Map<String, String> summary;
    /**
     * Nullable; null leaves the validity window without an end.
     */
    public final LocalDateTime validityEndTime;
    /**
     * Required; the constructor rejects null.
     */
    public final LocalDateTime validityStartTime;

    private static final class RealtimeSituationCreator implements Parcelable.Creator<RealtimeSituation> {
        @Override
        public final RealtimeSituation[] newArray(int i) {
            return new RealtimeSituation[i];
        }

        @Override
        public final RealtimeSituation createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads in the order of writeToParcel: the id, then summary, description and advice,
            // each as a count followed by that many key-value string pairs, then the start and end
            // times.
            String situationNumber = parcel.readString();

            int summarySize = parcel.readInt();
            // LinkedHashMap keeps the pairs in parcel order; the count read above also serves as
            // the initial capacity.
            LinkedHashMap summary = new LinkedHashMap(summarySize);
            int i = 0;
            while (i != summarySize) {
                i++;
                // Java evaluates arguments left to right, so the first read is the key and the
                // second its value. With summarySize 2 the loop reads four strings before the
                // description count.
                summary.put(parcel.readString(), parcel.readString());
            }

            int descriptionSize = parcel.readInt();
            LinkedHashMap description = new LinkedHashMap(descriptionSize);
            int j = 0;
            while (j != descriptionSize) {
                j++;
                description.put(parcel.readString(), parcel.readString());
            }

            int adviceSize = parcel.readInt();
            LinkedHashMap advice = new LinkedHashMap(adviceSize);
            int k = 0;
            while (k != adviceSize) {
                k++;
                advice.put(parcel.readString(), parcel.readString());
            }

            LocalDateTime validityStartTime = (LocalDateTime) parcel.readSerializable();
            LocalDateTime validityEndTime = (LocalDateTime) parcel.readSerializable();
            return new RealtimeSituation(situationNumber, summary, description, advice, validityStartTime, validityEndTime);
        }
    }

    static {
        className = RealtimeSituation.class.getName();
        CREATOR = new RealtimeSituationCreator();
    }

    /**
     * Every argument except validityEndTime must be non-null; the three maps are stored by
     * reference as passed.
     */
    public RealtimeSituation(String situationNumber, Map<String, String> summary, Map<String, String> description, Map<String, String> advice, LocalDateTime validityStartTime, LocalDateTime validityEndTime) {
        Intrinsics.checkNotNullParameter(situationNumber, "situationNumber");
        Intrinsics.checkNotNullParameter(summary, "summary");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(advice, "advice");
        Intrinsics.checkNotNullParameter(validityStartTime, "validityStartTime");
        this.situationNumber = situationNumber;
        this.summary = summary;
        this.description = description;
        this.advice = advice;
        this.validityStartTime = validityStartTime;
        this.validityEndTime = validityEndTime;
        this.defaultLanguage = "en";
        // The default locale's language code decides the preferred key once, for the life of the
        // instance.
        String language = Locale.getDefault().getLanguage();
        String preferredLanguage = "en";
        // Danish, Norwegian Bokmål and Swedish locales use the Norwegian texts.
        if (language != null) {
            // This is a string switch done with hash checks: 3197, 3508 and 3683 are the String
            // hashCodes of "da", "nb" and "sv" (for "da", 100*31+97=3197). The equals calls rule
            // out other codes with the same hash, and any other language keeps the preference at
            // "en".
            int hashCode = language.hashCode();
            if (hashCode != 3197) {
                if (hashCode == 3508 ? language.equals("nb") : (hashCode == 3683 && language.equals("sv"))) {
                    preferredLanguage = "no";
                }
            } else if (language.equals("da")) {
                preferredLanguage = "no";
            }
        }
        this.language = preferredLanguage;
    }

    /**
     * Null for an empty map; otherwise the text for the preferred language, or the "en" text,
     * which can itself be null. For example, a map holding only "de" gives null, while a map with
     * "no" and "en" on a Swedish device gives the "no" text.
     */
    public final String getLocalizedSummary() {
        if (this.summary.isEmpty()) {
            return null;
        }
        String str = this.summary.get(this.language);
        return str != null ? str : this.summary.get(this.defaultLanguage);
    }

    /**
     * Same lookup as getLocalizedSummary, applied to the description map.
     */
    public final String getLocalizedDescription() {
        if (this.description.isEmpty()) {
            return null;
        }
        String str = this.description.get(this.language);
        return str != null ? str : this.description.get(this.defaultLanguage);
    }

    /**
     * Same lookup as getLocalizedSummary, applied to the advice map.
     */
    public final String getLocalizedAdvice() {
        if (this.advice.isEmpty()) {
            return null;
        }
        String str = this.advice.get(this.language);
        return str != null ? str : this.advice.get(this.defaultLanguage);
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Must mirror RealtimeSituationCreator: each map writes its size and then alternates keys
        // and values, so the reader can loop that many times.
        Intrinsics.checkNotNullParameter(parcel, "out");
        parcel.writeString(this.situationNumber);
        parcel.writeInt(this.summary.size());
        Iterator<Map.Entry<String, String>> it = this.summary.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            parcel.writeString(next.getKey());
            parcel.writeString(next.getValue());
        }
        parcel.writeInt(this.description.size());
        Iterator<Map.Entry<String, String>> descriptionIterator = this.description.entrySet().iterator();
        while (descriptionIterator.hasNext()) {
            Map.Entry<String, String> next = descriptionIterator.next();
            parcel.writeString(next.getKey());
            parcel.writeString(next.getValue());
        }
        parcel.writeInt(this.advice.size());
        Iterator<Map.Entry<String, String>> adviceIterator = this.advice.entrySet().iterator();
        while (adviceIterator.hasNext()) {
            Map.Entry<String, String> next = adviceIterator.next();
            parcel.writeString(next.getKey());
            parcel.writeString(next.getValue());
        }
        // The start time is non-null by construction; the end time may be null and is written as
        // it is.
        parcel.writeSerializable((Serializable) this.validityStartTime);
        parcel.writeSerializable((Serializable) this.validityEndTime);
    }
}
