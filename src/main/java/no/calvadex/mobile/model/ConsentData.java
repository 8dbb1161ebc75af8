/*
 * Keeps an optional phone number and a list of consents, and moves them between JSON, a Bundle and
 * in-place edits. Both reading constructors pass the consent parsing to the companion's
 * parseConsents overloads. toBundle and the Bundle constructor must agree on the "cl" count and on
 * the per-index keys from consentKey. applyUpdates and revokeAll change the consents' approved
 * flags in place, so every holder of the same list sees the change.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone number and the consents tied to the user's data.
 */
public final class ConsentData implements BundleSerializable {
    /**
     * Stateless helper instance; parseConsents and consentKey are static and are called through
     * the class.
     */
    public static final ConsentDataCompanion Companion = new ConsentDataCompanion((byte) 0);

    public static final String TAG = ConsentData.class.getName();

    /**
     * Null when no number is known. revokeAll sets it to null, and toBundle then leaves out the
     * "PhoneNumber" key.
     */
    public PhoneNumber phoneNumber;

    /**
     * The list passed in is stored as given. Its elements' approved flags are changed by
     * applyUpdates and revokeAll.
     */
    public final List<Consent> consents;

    public ConsentData(PhoneNumber phoneNumber, List<Consent> consents) {
        Intrinsics.checkParameterIsNotNull(consents, "consents");
        this.phoneNumber = phoneNumber;
        this.consents = consents;
    }

    public ConsentData(JSONObject json) throws JSONException {
        Intrinsics.checkParameterIsNotNull(json, "json");

        String pn1 = JsonUtilsKt.getStringOrNull(json, "phoneNumberCountryCode");
        String pn2 = JsonUtilsKt.getStringOrNull(json, "phoneNumber");

        // A number is built only when both fields are present. They are joined with nothing
        // between them, so "47" and "12345678" give "4712345678".
        this.phoneNumber = (pn1 != null && pn2 != null) ? new PhoneNumber(Intrinsics.stringPlus(pn1, (Object) pn2)) : null;
        // Throws JSONException when "consents" is missing. Entries whose connected data types
        // match no known type are dropped.
        this.consents = ConsentDataCompanion.parseConsents(json);
    }

    public ConsentData(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        // The key exists only when toBundle had a non-null number to write.
        phoneNumber = bundle.containsKey("PhoneNumber") ? new PhoneNumber(bundle.getBundle("PhoneNumber")) : null;
        consents = ConsentDataCompanion.parseConsents(bundle);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();

        PhoneNumber phoneNumber1 = phoneNumber;
        if (phoneNumber1 != null) {
            bundle.putBundle("PhoneNumber", phoneNumber1.toBundle());
        }

        // parseConsents(Bundle) reads this count to know how many indexed keys to look up. An
        // empty list stores 0.
        bundle.putInt("cl", consents.size());

        int index = 0;
        Iterator<Object> e = ((Iterable) this.consents).iterator();
        while (e.hasNext()) {
            int i1 = index + 1;
            // index becomes negative only after passing Integer.MAX_VALUE elements.
            // throwIndexOverflow then throws instead of writing a negative key.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            Consent e1 = (Consent) e.next();
            // Each consent is stored as a Parcelable under the Consent class name followed by its
            // index, for example the name plus "2" for the third consent.
            bundle.putParcelable(ConsentDataCompanion.consentKey(index), e1);
            index = i1;
        }

        return bundle;
    }

    /**
     * The phone number, without whitespace, and the approval of each consent.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            PhoneNumber phoneNumber = this.phoneNumber;

            // The country code is taken as is. It is not stripped like the national part.
            Object cc = phoneNumber == null ? null : phoneNumber.getCountryCode();

            if (cc == null) {
                cc = JSONObject.NULL;
            }

            Object n;

            if (phoneNumber != null) {
                // Every run of whitespace is removed from the national format, so "123 45 678"
                // becomes "12345678".
                String npn = phoneNumber.formatNational();

                if (npn != null) {
                    Regex eb = new Regex("\\s+");
                    n = eb.replace((CharSequence) npn, "");
                } else {
                    n = null;
                }
            } else {
                n = null;
            }

            // JSONObject.NULL writes the key with an explicit null. Putting a Java null would
            // remove the key instead.
            if (n == null) {
                n = JSONObject.NULL;
            }

            json.put("phoneNumberCountryCode", cc);
            json.put("phoneNumber", n);

            JSONArray array = new JSONArray();

            // Only id and userApproved are written for each consent; name, desc, required and type
            // are left out.
            for (Consent consent : consents) {
                JSONObject j = new JSONObject();
                j.put("id", consent.id);
                j.put("userApproved", consent.approved);
                array.put(j);
            }

            json.put("consents", array);

            return json;
        } catch (JSONException localJSONException) {
            // Any JSONException is rethrown wrapped in a CodeException with code 5020.
            throw new CodeException((Throwable) localJSONException, 5020);
        }
    }

    /**
     * Sets the approval of each consent whose id is in the given updates.
     *
     * @param updatedConsents Pairs of consent id and approval
     */
    public final void applyUpdates(List<Pair<Integer, Boolean>> updatedConsents) {
        Intrinsics.checkParameterIsNotNull(updatedConsents, "updatedConsents");
        // For each pair, the consents are searched linearly for the first one with a matching id.
        // An id with no match is skipped. Later pairs for the same id win, so (3,true) then
        // (3,false) leaves consent 3 unapproved.
        for (Pair<Integer, Boolean> tb : updatedConsents) {
            Iterator<Object> e1 = ((Iterable) consents).iterator();
            Object o = null;
            do {
                if (!e1.hasNext()) {
                    o = null;
                    break;
                }

                Object e1p = e1.next();
                o = e1p;
            } while ((((Consent) o).id == ((Number) tb.getFirst()).intValue() ? 1 : 0) == 0);
            Consent c = (Consent) o;
            if (c != null) {
                // Changes the consent object in place, so the list order and its other fields stay
                // the same.
                c.approved = tb.getSecond().booleanValue();
            }
        }
    }

    /**
     * Clears the phone number and the approval of all consents.
     */
    public final void revokeAll() {
        phoneNumber = null;

        // The consents are kept, but every approved flag becomes false.
        for (Consent consent : consents) {
            consent.approved = false;
        }
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ConsentData)) {
            return false;
        }

        ConsentData other = (ConsentData) o;

        // Two null numbers count as equal. Otherwise PhoneNumber.equals decides.
        if (!Intrinsics.areEqual(phoneNumber, other.phoneNumber)) {
            return false;
        }

        // List equality compares the consents in order, element by element.
        if (!Intrinsics.areEqual(consents, other.consents)) {
            return false;
        }

        return true;
    }

    public final int hashCode() {
        PhoneNumber pn = phoneNumber;

        // A null number contributes 0. The result is 31 times the number's hash plus the list
        // hash, using the same two fields as equals.
        return (pn == null ? 0 : pn.hashCode()) * 31 + consents.hashCode();
    }

    public final String toString() {
        return "DataAndConsents(phoneNumber=" + phoneNumber + ", consents=" + consents + ")";
    }

    public static final class ConsentDataCompanion {
        private ConsentDataCompanion() {
        }

        public ConsentDataCompanion(byte b) {
            this();
        }

        /**
         * Reads the consents connected to phone, survey or location data.
         */
        static List<Consent> parseConsents(JSONObject json) throws JSONException {
            // Each entry's type is the first match in the order PHONE, SURVEY, LOCATION, so an
            // entry listing both SURVEY and PHONE becomes PHONE. A missing field throws
            // JSONException.
            List<Consent> consents = (List<Consent>) new ArrayList();
            JSONArray consentResponses = json.getJSONArray("consents");

            int cl = consentResponses.length();
            for (int i = 0; i < cl; i++) {
                JSONObject j = consentResponses.getJSONObject(i);
                JSONArray tcdt = j.getJSONArray("connectedDataType");
                List<String> dt = JsonUtilsKt.toStringList(tcdt);

                if (dt.contains("PHONE")) {
                    consents.add(new Consent(j.getInt("id"), j.getString("name"), j.getString("desc"), j.getBoolean("required"), j.getBoolean("userApproved"), ConsentType.PHONE));
                } else if (dt.contains("SURVEY")) {
                    consents.add(new Consent(j.getInt("id"), j.getString("name"), j.getString("desc"), j.getBoolean("required"), j.getBoolean("userApproved"), ConsentType.SURVEY));
                } else if (dt.contains("LOCATION")) {
                    consents.add(new Consent(j.getInt("id"), j.getString("name"), j.getString("desc"), j.getBoolean("required"), j.getBoolean("userApproved"), ConsentType.LOCATION));
                }
            }
            return consents;
        }

        /**
         * Restores the consents from the {@code Bundle}.
         */
        static List<Consent> parseConsents(Bundle bundle) {
            List<Consent> consents = (List<Consent>) new ArrayList();
            // getInt gives 0 for an absent "cl", so a bundle without it yields an empty list.
            int cl = bundle.getInt("cl");

            for (int i = 0; i < cl; i++) {
                Consent consent = bundle.getParcelable(consentKey(i));

                // Missing or null entries are skipped, so the list can be shorter than cl.
                if (consent != null) {
                    consents.add(consent);
                }
            }
            return consents;
        }

        /**
         * Bundle key for the consent at the given index.
         */
        static String consentKey(int index) {
            // Concatenates the class name and the index. Both toBundle and parseConsents(Bundle)
            // rely on this exact format.
            return Intrinsics.stringPlus(Consent.getClassName(), Integer.valueOf(index));
        }
    }
}
