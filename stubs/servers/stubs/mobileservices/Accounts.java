// Stands in for the account part of the app's own server ("MobileServices") and the "profile"
// call of its secure server: instances, push ids, PIN and biometric PIN codes, payment limit, phone
// registration with SMS codes (printed on the console instead of sent), payment agreements,
// moving tickets to a new phone (restore) and contact-form requests.
package stubs.mobileservices;

import stubs.mobileservices.MobileServicesServer.Fail;
import stubs.mobileservices.MobileServicesServer.Reply;
import stubs.mobileservices.MobileServicesServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Accounts {
    private final MobileServicesServer server;
    private final Catalog catalog;
    private final State state;

    Accounts(MobileServicesServer server) {
        this.server = server;
        this.catalog = server.catalog;
        this.state = server.state;
    }

    Reply generateInstanceId(Req req) {
        synchronized (state) {
            State.Instance in = state.newInstance(MobileServicesServer.newId(), catalog.setting("defaultLimit", 175));
            in.pushId = Json.str(req.body, "PushId");
            in.appType = Json.str(req.body, "AppType");
            System.out.println("New instance " + in.name + " (" + in.id + ")");
            return Reply.json(Json.map("InstanceID", in.id, "InstanceName", in.name));
        }
    }

    Reply route(Req req) {
        State.Instance in = req.inst;
        Map<String, Object> b = req.body;
        switch (req.endpoint) {
            case "Common/AddCloudPushID":
                in.pushId = req.param("pushID");
                return Reply.code(100);
            case "Common/CheckUserProfile":
                checkPin(in, b, false);
                return Reply.code(100);
            case "Common/SavePinCode":
                in.pin = newPin(Json.str(b, "PinCode"));
                if (Json.str(b, "FingerPrintPinCode") != null) in.bioPin = Json.str(b, "FingerPrintPinCode");
                in.wrongPins = 0;
                return Reply.code(100);
            case "Common/SaveFingerPrintPinCode":
                if (in.pin != null && Json.str(b, "PinCode") != null) checkPin(in, Json.map("PinCode", b.get("PinCode")), false);
                if (Json.str(b, "FingerPrintPinCode") == null) throw new Fail(201, "Missing code", "No biometric code was sent.");
                in.bioPin = Json.str(b, "FingerPrintPinCode");
                if (in.pin == null && Json.str(b, "PinCode") != null) in.pin = newPin(Json.str(b, "PinCode"));
                return Reply.code(100);
            case "Common/ChangePinCode":
                checkPin(in, Json.map("PinCode", b.get("OldPinCode")), false);
                in.pin = newPin(Json.str(b, "NewPinCode"));
                return Reply.code(100);
            case "Common/ChangePaymentLimit": {
                checkPin(in, b, false);
                long limit = Json.lng(b, "NewLimit", -1), min = Json.lng(catalog.paymentLimit, "MinLimit", 0);
                long max = Json.lng(catalog.paymentLimit, "MaxLimit", 0), step = Math.max(1, Json.lng(catalog.paymentLimit, "Interval", 1));
                if (limit < min || limit > max || (limit - min) % step != 0)
                    throw new Fail(201, "Wrong limit", "The limit must be between " + min + " and " + max + " kr in steps of " + step + ".");
                in.limitKr = limit;
                Reply r = Reply.code(100);
                r.raw = "";
                return r;
            }
            case "User/RegisterPhoneNumber": return registerPhone(req);
            case "User/CheckIfPhoneNumberExists": return checkSmsCode(req);
            case "User/ConfirmRegisterPhone": {
                String phone = state.phoneTokens.remove(Json.str(b, "Token"));
                if (phone == null || !phone.equals(phone(b)))
                    throw new Fail(2963, "Code expired", "The confirmation has expired. Ask for a new SMS code.");
                in.phone = phone;
                in.wrongPins = 0;
                List<State.Instance> from = new ArrayList<>();
                for (State.Instance other : state.instances.values()) if (other != in && phone.equals(other.phone)) from.add(other);
                Reply r = Reply.json(restore(from, in));
                r.code = 150;
                return r;
            }
            case "User/DeletePhoneNumber":
                in.phone = null;
                return Reply.code(100);
            case "Order/ReconstructApp": return reconstruct(req);
            case "Order/CheckIfReconstruction": {
                List<Object> found = new ArrayList<>();
                for (Object o : Json.arr(b.get("Instances"))) {
                    Map<String, Object> i = Json.obj(o);
                    State.Instance src = state.instanceByName(Json.str(i, "InstanceName"));
                    if (src != null && src != in && State.md5(src.id.toUpperCase()).equalsIgnoreCase(Json.str(i, "InstanceID"))
                            && !server.orders.activeTicketRefs(src.id, false).isEmpty())
                        found.add(Json.map("InstanceID", i.get("InstanceID"), "InstanceName", src.name));
                }
                return found.isEmpty() ? Reply.code(200) : Reply.json(Json.map("Instances", found));
            }
            case "Common/CreatePaymentAgreement": {
                int method = (int) Json.lng(b, "MethodOfPaymentID", 0);
                Map<String, Object> type = catalog.paymentTypes.get(method);
                if (type == null || !Json.bool(type, "AllowsPaymentAgreement"))
                    throw new Fail(201, "Cannot be saved", "This payment method cannot be saved.");
                if (Json.str(b, "PinCode") != null || Json.str(b, "FingerPrintPinCode") != null) checkPin(in, b, false);
                State.Agreement a = newAgreement(in, method);
                return Reply.json(Json.map("ConfirmationUrl", "Common/CompletePaymentAgreement/" + a.id,
                        "UrlPaymentSite", server.absolute(req, "Billing/Pay/agreement-" + a.id),
                        "Token", MobileServicesServer.newId(), "MerchantId", "stub-merchant"));
            }
            case "Common/CompletePaymentAgreement": {
                State.Agreement a = agreement(in, req.arg(0));
                // Billing.isPaid answers false unless a test replaces Billing.paid, so by default
                // completing a newly created agreement always fails with 1074.
                if (!a.completed && !Billing.isPaid("agreement-" + a.id))
                    throw new Fail(1074, "Card not saved", "Saving the payment method was cancelled or not approved.");
                a.completed = true;
                return Reply.json(a.toJson());
            }
            case "Common/DeletePaymentAgreement":
                state.agreements.remove(agreement(in, req.param("agreementID")).id);
                return Reply.code(100);
            case "Common/ChangeAgreementName": {
                State.Agreement a = agreement(in, Json.str(b, "AgreementID"));
                String name = Json.str(b, "Name");
                if (name == null || name.trim().isEmpty() || name.length() > 30)
                    throw new Fail(201, "Wrong name", "The name must have 1 to 30 characters.");
                a.name = name.trim();
                return Reply.code(100);
            }
            case "ContactForm/AddNewRequest": return contactRequest(req);
            case "apita/profile": {
                if (req.method.equals("POST")) {
                    in.profile = b;
                    return Reply.code(100);
                }
                Map<String, Object> p = Json.obj(Json.parse(catalog.raw("consents.json")));
                p.put("phoneNumberCountryCode", in.profile != null ? in.profile.get("phoneNumberCountryCode") : null);
                p.put("phoneNumber", in.profile != null ? in.profile.get("phoneNumber") : null);
                if (in.profile != null) for (Object c : Json.arr(p.get("consents")))
                    for (Object given : Json.arr(in.profile.get("consents")))
                        if (Json.lng(Json.obj(given), "id", -1) == Json.lng(Json.obj(c), "id", -2))
                            Json.obj(c).put("userApproved", Json.bool(Json.obj(given), "userApproved"));
                return Reply.json(p);
            }
            default:
                return null;
        }
    }

    // ---- PIN --------------------------------------------------------------------------------

    private static String newPin(String pin) {
        if (pin == null || !pin.matches("\\d{4,6}")) throw new Fail(201, "Wrong PIN", "The PIN code must have 4 to 6 digits.");
        return pin;
    }

    /** 969 when no code is sent, 963 for a wrong one, 964 after too many wrong ones. */
    void checkPin(State.Instance in, Map<String, Object> body, boolean noPinSet) {
        String pin = Json.str(body, "PinCode"), bio = Json.str(body, "FingerPrintPinCode");
        if (pin == null && bio == null) throw new Fail(969, "PIN code needed", "Enter your PIN code to continue.");
        if (noPinSet || in.pin == null && in.bioPin == null) return;
        int tries = catalog.setting("pinTries", 3);
        if (in.wrongPins >= tries) throw new Fail(964, "Too many tries", "Too many wrong PIN codes. Register your phone number again to reset it.");
        if (pin != null && pin.equals(in.pin) || bio != null && bio.equals(in.bioPin)) {
            in.wrongPins = 0;
            return;
        }
        if (++in.wrongPins >= tries) throw new Fail(964, "Too many tries", "Too many wrong PIN codes. Register your phone number again to reset it.");
        throw new Fail(963, "Wrong PIN code", "The PIN code is wrong. " + (tries - in.wrongPins) + " tries left.");
    }

    // ---- phone ------------------------------------------------------------------------------

    private static String phone(Map<String, Object> b) {
        String cc = Json.str(b, "MobilePhoneNumberCountryCode"), nr = Json.str(b, "MobilePhoneNumber");
        if (cc == null || !cc.matches("\\+?\\d{1,4}") || nr == null || !nr.replace(" ", "").matches("\\d{4,15}"))
            throw new Fail(201, "Wrong phone number", "The phone number is not valid.");
        return (cc.startsWith("+") ? cc : "+" + cc) + nr.replace(" ", "");
    }

    private Reply registerPhone(Req req) {
        String phone = phone(req.body);
        State.Sms s = new State.Sms();
        s.code = state.digits(4);
        s.expires = MobileServicesServer.now() + catalog.setting("smsMinutes", 10) * 60L;
        state.sms.put(phone, s);
        // The code is only printed to this console and no SMS is sent. Read it here and answer it
        // through User/CheckIfPhoneNumberExists within smsMinutes, which is 10 by default.
        System.out.println("SMS to " + phone + ": your code is " + s.code);
        return Reply.code(100);
    }

    private Reply checkSmsCode(Req req) {
        String phone = phone(req.body);
        State.Sms s = state.sms.get(phone);
        if (s == null || s.expires < MobileServicesServer.now())
            throw new Fail(2963, "Code expired", "The SMS code has expired. Ask for a new one.");
        int tries = catalog.setting("smsTries", 3);
        if (s.wrong >= tries) throw new Fail(3963, "Too many tries", "Too many wrong codes. Ask for a new SMS code.");
        if (!s.code.equals(Json.str(req.body, "SmsCode"))) {
            if (++s.wrong >= tries) throw new Fail(3963, "Too many tries", "Too many wrong codes. Ask for a new SMS code.");
            throw new Fail(1963, "Wrong code", "The SMS code is wrong.");
        }
        state.sms.remove(phone);
        String token = MobileServicesServer.newId();
        state.phoneTokens.put(token, phone);
        boolean reconstruct = false;
        for (State.Instance other : state.instances.values())
            if (other != req.inst && phone.equals(other.phone) && !server.orders.activeTicketRefs(other.id, false).isEmpty()) reconstruct = true;
        return Reply.json(Json.map("Token", token, "Reconstruct", reconstruct));
    }

    // ---- restore ----------------------------------------------------------------------------

    private Reply reconstruct(Req req) {
        State.Instance src = state.instanceByName(Json.str(req.body, "InstanceName"));
        if (src == null || src == req.inst) throw new Fail(201, "Phone not found", "No other phone with that name was found.");
        String md5 = Json.str(req.body, "InstanceID"), pin = Json.str(req.body, "PinCode");
        if (md5 != null) {
            if (!State.md5(src.id.toUpperCase()).equalsIgnoreCase(md5)) throw new Fail(201, "Phone not found", "No other phone with that name was found.");
        } else if (pin != null) {
            if (src.pin == null) throw new Fail(201, "No PIN code", "The other phone has no PIN code.");
            checkPin(src, Json.map("PinCode", pin), false);
        } else throw new Fail(969, "PIN code needed", "Enter the PIN code of the other phone.");
        return Reply.json(restore(Collections.singletonList(src), req.inst));
    }

    /** Moves tickets still of use and agreements from the old instances to the new one. */
    private Map<String, Object> restore(List<State.Instance> from, State.Instance to) {
        long now = MobileServicesServer.now();
        List<Object> tickets = new ArrayList<>(), agreements = new ArrayList<>();
        for (State.Instance src : from) {
            for (State.Order o : state.orders.values())
                if (o.instanceId.equals(src.id) && server.orders.activeTicketRefs(src.id, false).contains(Json.map("ConfirmationUrl", Orders.ticketUrl(o.id)))) {
                    o.previousInstanceId = src.id;
                    o.instanceId = to.id;
                    o.reconstructed = now;
                    if (o.orderType == 20 || o.orderType == 30) o.orderType = 25;
                    tickets.add(Json.map("ConfirmationUrl", Orders.ticketUrl(o.id), "ReplaceTicketID", 0));
                }
            for (State.Agreement a : state.agreements.values())
                if (a.instanceId.equals(src.id) && a.completed) {
                    a.instanceId = to.id;
                    agreements.add(a.toJson());
                }
            if (to.pin == null) to.pin = src.pin;
            to.limitKr = src.limitKr;
            System.out.println("Restored " + tickets.size() + " ticket(s) from " + src.name + " to " + to.name);
        }
        return Json.map("Tickets", tickets, "Agreements", agreements, "Limit", to.limitKr);
    }

    // ---- agreements -------------------------------------------------------------------------

    State.Agreement newAgreement(State.Instance in, int method) {
        State.Agreement a = new State.Agreement();
        a.id = "AG" + state.nextAgreementId.getAndIncrement();
        a.instanceId = in.id;
        a.method = method;
        a.refName = "**** " + state.digits(4);
        a.expiration = MobileServicesServer.now() + 2L * 365 * 86400;
        state.agreements.put(a.id, a);
        return a;
    }

    private State.Agreement agreement(State.Instance in, String id) {
        State.Agreement a = id == null ? null : state.agreements.get(id);
        if (a == null || !a.instanceId.equals(in.id)) throw new Fail(420, "Not found", "The saved payment method was not found.");
        return a;
    }

    // ---- contact forms ----------------------------------------------------------------------

    private Reply contactRequest(Req req) {
        Map<String, Object> form = catalog.contactForms.get((int) Json.lng(req.body, "ContactFormID", -1));
        if (form == null) throw new Fail(990, "Unknown form", "This contact form is no longer in use.");
        for (Object o : Json.arr(req.body.get("Values"))) {
            Map<String, Object> v = Json.obj(o);
            Map<String, Object> field = null;
            for (Object f : Json.arr(form.get("Fields"))) if (Json.str(Json.obj(f), "Key").equals(Json.str(v, "Key"))) field = Json.obj(Json.obj(f).get("Value"));
            if (field == null) throw new Fail(999, "Wrong field", "The form has no field " + v.get("Key") + ".");
            String value = v.get("Value") instanceof String ? (String) v.get("Value") : Json.write(v.get("Value"));
            if (field.containsKey("MaxLength") && value.length() > Json.lng(field, "MaxLength", 0))
                throw new Fail(999, "Too long", field.get("Title") + " is too long.");
            if ("TexLineEmail".equals(field.get("Type")) && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Fail(999, "Wrong e-mail", "The e-mail address is not valid.");
        }
        Map<String, Object> stored = Json.map("InstanceID", req.inst.id, "Date", MobileServicesServer.now());
        stored.putAll(req.body);
        state.contactRequests.add(stored);
        System.out.println("Contact request " + state.contactRequests.size() + " (" + form.get("Name") + "): " + Json.write(req.body.get("Values")));
        return Reply.code(100);
    }
}
