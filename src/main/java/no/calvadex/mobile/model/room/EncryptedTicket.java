/*
 * Keeps a ticket's properties as one encrypted JSON string and turns it back into a Ticket only
 * when asked. fromServerJson builds a Ticket from the server's field names, converts it with
 * toJson to short keys, encrypts that text, and encrypts the QR code and animation separately.
 * parseTicket decrypts and reads the same keys back, caching the result in the ticket field and
 * the refresh URL. Callers must load the ticket through loadTicket or createView before using
 * getTicket, getNumberOfZones or the profile parsing, since these read the cached field.
 */
package no.calvadex.mobile.model.room;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a ticket mainly as ciphertext; the decoded Ticket is filled in lazily and kept until the
 * object is discarded.
 */
public final class EncryptedTicket implements PickupInfo {

    private final static String TAG = EncryptedTicket.class.getName();

    /**
     * Null until parseTicket succeeds; getTicket returns it as is and does not parse.
     */
    public Ticket ticket;

    /**
     * URL used to refresh the ticket, empty if there is none.
     */
    public String refreshTicketUrl;

    /**
     * Set from the constructor's id and returned as the primary key.
     */
    public int sequence;

    public final int number;

    /**
     * Encrypted text of the JSON written by Companion.toJson; every read decrypts it again.
     */
    public String encryptedData;

    /**
     * Encrypted on its own, apart from encryptedData.
     */
    public final String qrCodeBase64;

    public final String animationBase64;

    public EncryptedTicket(final int id, final int number, String data,
                           final String qrCodeBase64Enc, final String animationBase64Enc) {
        this.sequence = id;
        this.number = number;
        encryptedData = data;
        qrCodeBase64 = qrCodeBase64Enc;
        animationBase64 = animationBase64Enc;
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public int getPrimaryKey() {
        return sequence;
    }

    /** The inspection dialog's names for the stored (encrypted) QR code and animation. */
    public String getEncryptedQr() {
        return qrCodeBase64;
    }

    public String getEncryptedAnimation() {
        return animationBase64;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public String getRefreshTicketUrl() {
        return refreshTicketUrl;
    }

    /**
     * Synchronized so two threads cannot parse at once; the null check makes every call after the
     * first successful one return at once.
     */
    private synchronized void parseTicket() {
        if (ticket != null) {
            return;
        }

        try {
            // Decrypts the whole stored JSON; keys must match those written by Companion.toJson.
            String data = AesCipher.Companion.decrypt(encryptedData);

            JSONObject json = new JSONObject(data);
            // Nullable times are stored in milliseconds and kept in seconds
            Long birthDate = JsonUtilsKt.getLongOrNull(json, "t14");
            Long lastDateToStopRenewal = JsonUtilsKt.getLongOrNull(json, "t19");
            // Arguments are positional and follow the Ticket constructor, not the key order; each
            // time is divided by 1000 to undo toJson, so a stored t4 of 5000 gives a valid start
            // of 5. A missing required key makes the getter throw JSONException.
            Ticket t = new Ticket(
                    json.getInt("p1"),
                    json.getLong("p2"),
                    json.getLong("t1"),
                    TicketOrderType.Companion.fromCode(json.getInt("t3")),
                    json.getString("p3"),
                    json.getInt("p5"),
                    json.getInt("p6"),
                    json.getInt("p14"),
                    json.getBoolean("p7"),

                    json.getLong("t4") / 1000,
                    json.getLong("t5") / 1000,
                    json.getLong("p8") / 1000,
                    json.getLong("p9") / 1000,
                    json.getLong("t6") / 1000,
                    json.getLong("t7") / 1000,
                    json.getLong("t8") / 1000,
                    json.getLong("t9") / 1000,
                    json.getLong("t10") / 1000,
                    json.getLong("t11") / 1000,
                    json.getLong("s2") / 1000,

                    ZoneType.Companion.fromCode(json.getInt("s3")),
                    JsonUtilsKt.getStringOrEmpty(json, "s4"),
                    JsonUtilsKt.getStringOrEmpty(json, "s5"),
                    JsonUtilsKt.getStringOrEmpty(json, "s6"),
                    json.getBoolean("s7"),
                    json.getInt("s8"),
                    json.getBoolean("s9"),
                    JsonUtilsKt.toStringList(json.getJSONArray("s10")),
                    JsonUtilsKt.toStringList(json.getJSONArray("p10")),
                    json.getString("t20"),
                    JsonUtilsKt.getStringOrEmpty(json, "p11"),
                    JsonUtilsKt.getStringOrEmpty(json, "p12"),
                    JsonUtilsKt.getStringOrEmpty(json, "t18"),
                    JsonUtilsKt.getStringOrEmpty(json, "t13"),
                    birthDate == null ? null : birthDate / 1000,
                    json.getBoolean("t15"),
                    json.getBoolean("t16"),
                    json.getBoolean("t17"),
                    lastDateToStopRenewal == null ? null : lastDateToStopRenewal / 1000);
            // Assigned only after the whole Ticket is built, so a failed parse leaves ticket null
            // and the next call tries again.
            ticket = t;

            // optString with a default of "" means a missing s1 yields an empty URL instead of an
            // exception.
            final String refreshUrl = json.optString("s1", "");
            refreshTicketUrl = refreshUrl;
        } catch (JSONException e) {
            Logger.logThrowable(TAG, "Could not parse ticket json", e);
            // Only JSONException is caught; it is logged and replaced by an unchecked
            // CodeException with code 5013, so callers see no checked exception.
            throw new CodeException(null, 5013);
        }
    }

    /**
     * Order matters: loadTicket must run first because parseProfiles and getTicket read the cached
     * ticket.
     */
    public TicketView createView(Context context, CatalogData actionsAndProducts) {
        loadTicket(context);
        List<TicketProfile> profiles = parseProfiles();

        // The group passed is always UNDEFINED here; the TicketView then copies the wrapper's
        // parts and links back to this object.
        TicketWrapper wrapper = getTicket().toTicketInfo(actionsAndProducts, TicketQueries.PurchaseGroup.UNDEFINED, profiles);
        return new TicketView(this, wrapper);
    }

    /**
     * Parses on the first call, then returns the cached Ticket.
     */
    public Ticket loadTicket(Context context) {
        parseTicket();
        return getTicket();
    }

    /**
     * Decrypts the data again rather than reusing parseTicket's work, and reads array p13 with
     * keys "1", "2" and "3" as written by TicketProfile.toJson. An empty array gives an empty
     * list; a missing key is rethrown unchecked, not as CodeException.
     */
    private List<TicketProfile> parseProfiles() {
        String data = AesCipher.Companion.decrypt(encryptedData);

        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.getJSONArray("p13");
            List<TicketProfile> profiles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // rowId is left as 0 and the ticket key comes from the cached ticket's id, which
                // is why the ticket must be parsed first.
                TicketProfile p = new TicketProfile(
                        0,
                        getTicket().id,
                        o.getInt("1"),
                        o.getInt("2"),
                        o.getInt("3")
                );
                profiles.add(p);
            }
            return profiles;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getNumberOfZones() {
        // Zone count is the ticket's quantity (key s8); requires the ticket to be loaded.
        return getTicket().getQuantity();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the cast is never checked and
        // the original exception propagates; the RuntimeException return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Single instance giving access to the static factory and serializer.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Reads one server ticket object and returns a new EncryptedTicket with number 1; missing
         * required keys throw the declared JSONException.
         */
        public static EncryptedTicket fromServerJson(final Context context, final JSONObject json) throws JSONException {

            // Server tickets start with id 0, no exclude flag, and cancelled and reconstructed
            // times of 0; a null ExpirationDate becomes 0 and the name is trimmed. Times are
            // passed in unchanged, so toJson multiplies them by 1000.
            Ticket tmp = new Ticket(
                    0,
                    json.getLong("TicketID"),
                    json.getLong("AssociatedTicketID"),
                    TicketOrderType.Companion.fromCode(json.getInt("OrderTypeID")),
                    json.getString("Name").trim(),
                    json.getInt("ProductID"),
                    json.getInt("PtID"),
                    json.getInt("ActionID"),
                    false,

                    json.getLong("StartDate"),
                    json.isNull("ExpirationDate") ? 0 : json.getLong("ExpirationDate"),
                    json.getLong("PurchaseDate"),
                    0L,
                    0L,
                    json.getLong("QrCodeStartDate"),
                    json.getLong("QrCodeExpirationDate"),
                    json.getLong("AnimationStartDate"),
                    json.getLong("AnimationExpirationDate"),

                    json.getLong("LastStartDate"),
                    json.getLong("DateRefreshTicket"),
                    ZoneType.Companion.fromJsonValue(json.getString("ZoneType")),
                    JsonUtilsKt.getStringOrEmpty(json, "ZoneFrom"),
                    JsonUtilsKt.getStringOrEmpty(json, "ZoneVia"),
                    JsonUtilsKt.getStringOrEmpty(json, "ZoneTo"),
                    json.getBoolean("AdjacentZones"),
                    json.getInt("NrOfZones"),
                    json.getBoolean("ValidAllZones"),
                    JsonUtilsKt.getStringListOrEmpty(json, "Zones"),
                    JsonUtilsKt.getStringListOrEmpty(json, "NeededAssociatedZones"),
                    JsonUtilsKt.getStringOrEmpty(json, "ValidArea"),
                    JsonUtilsKt.getStringOrEmpty(json, "PriceText"),
                    JsonUtilsKt.getStringOrEmpty(json, "PaymentText"),
                    JsonUtilsKt.getStringOrEmpty(json, "ValidRestrictions"),
                    JsonUtilsKt.getStringOrEmpty(json, "OwnerName"),
                    JsonUtilsKt.getLongOrNull(json, "BirthDate"),
                    json.getBoolean("AllowedToCancelTicket"),
                    json.getBoolean("AllowedToChangeStartDate"),
                    json.getBoolean("AllowedToRenewTicket"),
                    JsonUtilsKt.getLongOrNull(json, "LastDateToStopRenewal"));

            Logger.logInfo(EncryptedTicket.getTag(), "Order " + tmp.getOrderId() + " fetched with refresh " + tmp.getRefreshDate());

            // Missing RefreshTicketUrl gives an empty string, which later means there is no
            // refresh URL.
            String refreshTicketUrl = JsonUtilsKt.getStringOrEmpty(json, "RefreshTicketUrl");

            // Add all encrypted fields if there are any
            String qrCodeBase64Enc = AesCipher.Companion.encrypt(
                    JsonUtilsKt.getStringOrEmpty(json, "QrCode"));
            // Missing QrCode or Animation is encrypted from getStringOrEmpty's result, so both
            // fields are always set.
            String animationBase64Enc = AesCipher.Companion.encrypt(
                    JsonUtilsKt.getStringOrEmpty(json, "Animation"));

            // Profiles get rowId 0 and ticket key 0 because the ticket has no stored key yet;
            // parseProfiles later supplies the ticket's id.
            List<TicketProfile> profiles = new ArrayList<>();

            // Passengers is required; an empty array stores an empty p13.
            JSONArray array = json.getJSONArray("Passengers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject profile = array.getJSONObject(i);
                TicketProfile t = new TicketProfile(0,
                        0,
                        profile.getInt("ProfileID"),
                        profile.getInt("NrOfPassengers"),
                        profile.getInt("ProductID"));
                profiles.add(t);
            }

            // All ticket properties, the refresh URL and profiles become one JSON string that is
            // encrypted as a whole.
            String encryptedData = AesCipher.Companion.encrypt(toJson(tmp, refreshTicketUrl, profiles).toString());

            // The properties of the ticket are stored encrypted.
            return new EncryptedTicket(tmp.id, 1, encryptedData, qrCodeBase64Enc, animationBase64Enc);
        }

        /**
         * Inverse of parseTicket: each key written here must be read there, or parsing fails. A
         * valid start of 5 seconds is stored as 5000 under t4.
         */
        public static JSONObject toJson(final Ticket ticket, final String refreshUrl, final List<TicketProfile> profiles) {
            try {
                // Times are kept in seconds and stored in milliseconds
                final JSONObject json = new JSONObject()
                        .put("p1", ticket.id)
                        .put("p2", ticket.getOrderId())
                        .put("t1", ticket.getAssociatedOrderId())
                        .put("t3", ticket.getOrderType().code)
                        .put("p3", ticket.getName())
                        .put("p5", ticket.getProductId())
                        .put("p14", ticket.getActionId())
                        .put("p6", ticket.getProductTemplateId())
                        .put("p7", ticket.getExcludeSuggestion())
                        .put("t4", ticket.getValidStart() * 1000)
                        .put("t5", ticket.getValidEnd() * 1000)
                        .put("p8", ticket.getPurchased() * 1000)
                        .put("p9", ticket.getCancelled() * 1000)
                        .put("t6", ticket.getReconstructed() * 1000)
                        .put("t7", ticket.getQrCodeStart() * 1000)
                        .put("t8", ticket.getQrCodeEnd() * 1000)
                        .put("t9", ticket.getAnimationStart() * 1000)
                        .put("t10", ticket.getAnimationEnd() * 1000)
                        .put("s3", ticket.getZoneType().code)
                        .put("s4", ticket.getFromZone())
                        .put("s5", ticket.getViaZone())
                        .put("s6", ticket.getToZone())
                        .put("s7", ticket.getAdjacentZones())
                        .put("s8", ticket.getQuantity())
                        .put("s9", ticket.getValidAllZones());

                // putStringList returns the object it was given, so the two calls nest to write
                // s10 and p10 on the same JSON.
                final JSONObject zonesJson = JsonUtilsKt.putStringList(
                        JsonUtilsKt.putStringList(json, "s10", ticket.getZones()),
                        "p10", ticket.getNeededAssociatedZones());

                // s1 holds the refresh URL, which parseTicket reads with optString.
                zonesJson.put("t20", ticket.getValidArea())
                        .put("p11", ticket.getPriceText())
                        .put("p12", ticket.getPaymentText())
                        .put("s1", refreshUrl)
                        .put("s2", ticket.getRefreshDate() * 1000)
                        .put("t11", ticket.getLatestStartDate() * 1000)
                        .put("t13", ticket.getOwnerName())
                        .put("t14", ticket.getBirthDate() == null ? null : (ticket.getBirthDate() * 1000))
                        .put("t15", ticket.getAllowCancel())
                        .put("t16", ticket.getAllowChangeStartDate())
                        .put("t17", ticket.getAllowPurchaseSimilar())
                        .put("t18", ticket.getValidRestrictions());

                // Each profile keeps only its profile id, count and product id; rowId and ticket
                // key are not stored.
                JSONArray array = new JSONArray();
                for (TicketProfile o : profiles) {
                    array.put(o.toJson());
                }
                zonesJson.put("p13", array);

                // Same null rule as t14: an absent renewal stop date leaves no t19 key.
                return zonesJson.put("t19", ticket.getLastDateToStopRenewal() == null ? null : (ticket.getLastDateToStopRenewal() * 1000));
            } catch (JSONException e) {
                // put can throw a checked JSONException; it leaves the method unchecked through
                // sneakyThrow.
                throw sneakyThrow(e);
            }
        }
    }
}
