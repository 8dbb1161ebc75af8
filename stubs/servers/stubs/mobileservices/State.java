// Stands in for the database of the app's own server ("MobileServices"): instances, phone
// registrations, PINs, payment agreements, orders/tickets, pickup codes, receipts and contact
// requests, kept in memory while the stand-in server runs.
package stubs.mobileservices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class State {
    final Map<String, Instance> instances = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, Agreement> agreements = new LinkedHashMap<>();
    /** Pending SMS codes by phone number ("+4712345678"). */
    final Map<String, Sms> sms = new LinkedHashMap<>();
    /** Tokens handed out after a right SMS code, to the phone number they prove. */
    final Map<String, String> phoneTokens = new LinkedHashMap<>();
    final List<Map<String, Object>> receipts = new ArrayList<>();
    final List<Map<String, Object>> contactRequests = new ArrayList<>();
    final AtomicLong nextOrderId = new AtomicLong(100001);
    final AtomicLong nextAgreementId = new AtomicLong(5001);
    final SecureRandom random = new SecureRandom();

    static final class Instance {
        String id, name, pushId, phone, pin, bioPin, appType;
        int wrongPins;
        long limitKr;
        Map<String, Object> profile;
    }

    static final class Sms {
        String code;
        long expires;
        int wrong;
    }

    static final class Agreement {
        String id, instanceId, name, refName;
        int method;
        long expiration;
        boolean completed;

        Map<String, Object> toJson() {
            Map<String, Object> j = Json.map("MethodOfPaymentID", method, "AgreementID", id, "PaymentRefName", refName,
                    "ExpirationDate", expiration);
            if (name != null) j.put("AgreementName", name); // the app reads a present name, even "", as the custom name
            return j;
        }
    }

    static final class Order {
        long id, associatedId, start, expiration, purchased, priceCents, canceled, reconstructed, replacedBy, statusDate;
        String instanceId, zoneFrom, zoneTo, zoneVia, agreementId, pickupCode, previousInstanceId;
        int actionId, ptId, method, orderType, zones, pickupStatus;
        boolean allZones, createAgreement, paid, confirmed;
        List<Object> passengers;
        List<String> zoneList;
        /** For a ticket picked up with a pickup code: the pre-purchase order it came from. */
        long fromPickup;

        boolean isPickup() {
            return pickupCode != null;
        }
    }

    synchronized Instance instance(String id) {
        return id == null ? null : instances.get(id);
    }

    synchronized Instance newInstance(String id, int defaultLimit) {
        Instance in = new Instance();
        in.id = id;
        in.name = "Android-" + (1000 + instances.size());
        in.limitKr = defaultLimit;
        instances.put(id, in);
        return in;
    }

    /** By name in any case: the app turns what the user types into capitals (FormattedTextInput). */
    Instance instanceByName(String name) {
        for (Instance in : instances.values()) if (in.name.equalsIgnoreCase(name)) return in;
        return null;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
