// Stands in for the buying and ticket part of the app's own server ("MobileServices"): route/price
// answers for the ticket machine (Product/GetDistance), orders, payment completion, tickets with
// their validity windows and QR/animation, start-date and zone changes, cancel, receipts and
// pickup codes. Called with the State lock held.
package stubs.mobileservices;

import stubs.mobileservices.MobileServicesServer.Fail;
import stubs.mobileservices.MobileServicesServer.Reply;
import stubs.mobileservices.MobileServicesServer.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Orders {
    private final MobileServicesServer server;
    private final Catalog catalog;
    private final State state;

    Orders(MobileServicesServer server) {
        this.server = server;
        this.catalog = server.catalog;
        this.state = server.state;
    }

    static String ticketUrl(long id) {
        return "Order/GetTicket/" + id;
    }

    Reply route(Req req) {
        switch (req.endpoint) {
            case "Product/GetDistance": return distance(req);
            case "Product/GetAssociatedTickets": return associatedTickets(req);
            case "Order/AddOrder": return addOrder(req);
            case "Order/CompleteOrder": return completeOrder(req);
            case "Order/GetTicket": return getTicket(req, false);
            case "Order/GetExpiredTicket": return getTicket(req, true);
            case "Order/ConfirmTicket": own(req, idArg(req)).confirmed = true; return Reply.code(100);
            case "Order/CancelTicket": return cancel(req);
            case "Order/UpdateValidityPeriod": return changeStart(req);
            case "Order/ChangeSelectedZones": return changeZones(req);
            case "Order/UpdateOrderExpirationDate": return changeExpiration(req);
            case "Order/ValidateTime": server.checkClock(req); return Reply.code(100);
            case "Common/SendReceipt": return sendReceipt(req);
            case "Order/GetReconstructedTickets": return Reply.json(Json.map("Tickets", activeTicketRefs(req.inst.id, false)));
            case "Order/GetPrePurchasedTicketStatus": return pickupStatus(req);
            case "PrePurchasedOrder/GetPrePurchasedTicketDetails":
            case "PrePurchasedOrder/GetPrePurchasedTicketInfo": return Reply.json(summary(pickupOrder(req)));
            case "PrePurchasedOrder/GetPrePurchasedTicket":
            case "Order/GetPrePurchasedTicket": return pickUp(req);
            default: return null;
        }
    }

    // ---- ticket machine ---------------------------------------------------------------------

    private Map<String, Object> action(long id) {
        Map<String, Object> a = catalog.actions.get((int) id);
        if (a == null) throw new Fail(201, "Unknown ticket type", "This ticket type is not sold any more.");
        return a;
    }

    /** Zone of a picked place: stop id first, then a zone or stop name. */
    private String zoneOf(String stopId, String name) {
        if (stopId != null && !stopId.isEmpty()) {
            Map<String, Object> stop = catalog.stopById.get(stopId);
            if (stop == null) throw new Fail(221, "Unknown stop", "The stop " + stopId + " is not in our network.");
            return Json.str(stop, "Zn");
        }
        if (name == null || name.isEmpty()) return null;
        if (catalog.isZone(name)) return name;
        for (Map<String, Object> s : catalog.stops) if (name.equalsIgnoreCase(Json.str(s, "Sn"))) return Json.str(s, "Zn");
        throw new Fail(201, "Unknown zone", "There is no zone or stop called " + name + ".");
    }

    private Reply distance(Req req) {
        Map<String, Object> action = action(parseLong(req.param("actionID"), 0));
        String from = zoneOf(req.param("stopIDFrom"), req.param("zoneFrom"));
        if (from == null && req.param("latitude") != null && !req.param("latitude").isEmpty()) {
            Map<String, Object> near = catalog.nearestStop(Double.parseDouble(req.param("latitude")), Double.parseDouble(req.param("longitude")));
            from = near == null ? null : Json.str(near, "Zn");
        }
        if (from == null) throw new Fail(200, "Where from?", "Choose where you travel from.");
        String to = zoneOf(req.param("stopIDTo"), req.param("zoneTo"));
        boolean all = "true".equalsIgnoreCase(req.param("validAllZones"));
        List<Object> ptIds = Json.arr(action.get("PtIDs"));
        int max = (int) Json.lng(action, "MaxNrOfZones", 1), min = (int) Json.lng(action, "MinNrOfZones", 1);
        // one alternative per zone path along the fewest borders (the user picks the via zone when there are several)
        List<List<String>> paths = to == null ? new ArrayList<>() : catalog.paths(from, to);
        if (paths.isEmpty()) paths.add(null);
        boolean radius = "Radius".equals(action.get("ZoneType"));
        List<Object> alternatives = new ArrayList<>();
        for (List<String> path : paths) {
            int count = all ? (int) Json.lng(catalog.templates.get(((Number) ptIds.get(0)).intValue()), "NrOfZonesGetAll", max)
                    : Math.min(max, Math.max(min, path == null ? min : path.size()));
            String via = path != null && path.size() > 2 ? path.get(1) : "";
            alternatives.add(Json.map("NrOfZones", count, "Via", via.isEmpty() ? "" : "via " + via, "Prefix", "",
                    "ZoneFrom", from, "ZoneTo", to == null ? from : to, "ZoneVia", via, "AdjacentZones", radius));
        }
        boolean prePurchase = "12".equals(req.param("orderType"));
        List<Object> profiles = new ArrayList<>();
        Map<String, Object> profileData = Json.obj(Json.parse(catalog.raw("profiles.json")));
        for (Object o : Json.arr(profileData.get("ProfileOwners"))) {
            Map<String, Object> owner = Json.obj(o);
            for (Object p : Json.arr(owner.get("Profiles"))) {
                long profileId = Json.lng(Json.obj(p), "ID", 0);
                List<Object> products = new ArrayList<>();
                for (Object pt : ptIds) {
                    Map<String, Object> t = catalog.templates.get(((Number) pt).intValue());
                    if (t == null || !Json.bool(t, "Purchase") || prePurchase && !Json.bool(t, "PrePurchase")) continue;
                    for (Object pr : Json.arr(t.get("Products")))
                        if (Json.lng(Json.obj(pr), "ProfileTextID", -1) == profileId)
                            products.add(Json.map("PtID", t.get("PtID"), "ProductID", Json.obj(pr).get("PrID"),
                                    "MaxPass", t.get("MaxTotalNrPassengers"), "CorrectProfileID", profileId));
                }
                if (!products.isEmpty())
                    profiles.add(Json.map("ProductOwnerID", owner.get("ProductOwnerID"), "ProfileID", profileId,
                            "ProfileTextID", profileId, "Products", products));
            }
        }
        return Reply.json(Json.map("DefaultPtID", ptIds.get(0), "Question", "Choose your route",
                "Alternatives", alternatives, "Profiles", profiles));
    }

    private Reply associatedTickets(Req req) {
        String from = zoneOf(null, req.param("zoneFrom")), to = zoneOf(null, req.param("zoneTo"));
        List<String> route = from == null ? new ArrayList<>() : to == null ? List.of(from) : catalog.path(from, req.param("zoneVia"), to);
        List<Object> out = new ArrayList<>();
        for (State.Order o : state.orders.values()) {
            if (!o.instanceId.equals(req.inst.id) || !active(o) || o.isPickup() || route == null) continue;
            List<Object> missing = new ArrayList<>();
            for (String z : route) if (!o.zoneList.contains(z)) missing.add(z);
            if (!missing.isEmpty() && missing.size() < route.size())
                out.add(Json.map("NrOfZones", o.zones, "TicketID", o.id, "ZonesNotIncluded", missing,
                        "OrderProductID", Json.obj(o.passengers.get(0)).get("ProductID")));
        }
        return Reply.json(Json.map("AssociatedTickets", out));
    }

    // ---- buying -----------------------------------------------------------------------------

    private Reply addOrder(Req req) {
        server.checkClock(req);
        Map<String, Object> b = req.body;
        long now = MobileServicesServer.now();
        Map<String, Object> action = action(Json.lng(b, "ActionID", 0));
        List<Object> passengers = Json.arr(b.get("Passengers"));
        if (passengers.isEmpty()) throw new Fail(839, "No passengers", "Choose at least one passenger.");
        Map<String, Object> template = null;
        long total = 0;
        for (Object o : passengers) {
            Map<String, Object> p = Json.obj(o);
            int prId = (int) Json.lng(p, "ProductID", 0);
            Map<String, Object> t = catalog.templateOfProduct.get(prId);
            if (t == null || !Json.arr(action.get("PtIDs")).contains(t.get("PtID")) || template != null && t != template)
                throw new Fail(839, "Unknown product", "The product " + prId + " cannot be bought here. Prices will be updated.");
            if (Json.lng(p, "ProfileID", 0) != Json.lng(catalog.productById.get(prId), "ProfileTextID", -1))
                throw new Fail(839, "Wrong passenger type", "The passenger type does not match the product.");
            if (Json.lng(p, "NrOfPassengers", 0) < 1) throw new Fail(839, "No passengers", "Each passenger line needs at least one passenger.");
            template = t;
            total += Json.lng(p, "NrOfPassengers", 0);
        }
        if (!Json.bool(template, "Purchase")) throw new Fail(839, "Not for sale", "This ticket is not for sale.");
        if (total > Math.min(Json.lng(template, "MaxTotalNrPassengers", 99), Json.lng(action, "MaxTotalNrPassengers", 99)))
            throw new Fail(839, "Too many passengers", "Too many passengers on one ticket.");
        boolean all = Json.bool(b, "ValidAllZones");
        int zones = (int) Json.lng(b, "NrOfZones", 0);
        if (zones < 1 || !all && zones > Json.lng(action, "MaxNrOfZones", 99) || zones < Json.lng(action, "MinNrOfZones", 1))
            throw new Fail(839, "Wrong zones", "The number of zones is not allowed for this ticket.");
        String from = Json.str(b, "ZoneFrom"), to = Json.str(b, "ZoneTo"), via = Json.str(b, "ZoneVia");
        for (String z : new String[]{from, to, via})
            if (z != null && !catalog.isZone(z)) throw new Fail(201, "Unknown zone", "There is no zone called " + z + ".");
        long start = Json.lng(b, "StartDate", now);
        if (start < now - 300) start = now;
        if (start > now + Json.lng(template, "MaxDaysStartDate", 0) * 86400 + 300)
            throw new Fail(839, "Start too late", "The ticket cannot start that far ahead.");
        if (!catalog.inValidPeriod(template, start))
            throw new Fail(839, "Not valid now", "This ticket can only start at the times it is valid.");
        long cents = catalog.priceCents(passengers, zones);
        if (cents < 0) throw new Fail(839, "No price", "No price for this ticket. Prices will be updated.");
        if (Math.abs(Math.round(Json.dbl(b, "Price", -1) * 100) - cents) > 1)
            throw new Fail(410, "Prices have changed", "The price is now " + Catalog.priceText(cents) + ".");
        int method = (int) Json.lng(b, "MethodOfPaymentID", 0);
        String agreementId = Json.str(b, "AgreementID");
        State.Agreement agreement = agreementId == null ? null : state.agreements.get(agreementId);
        if (agreementId != null && (agreement == null || !agreement.instanceId.equals(req.inst.id) || !agreement.completed))
            throw new Fail(420, "Unknown payment card", "The saved payment method was not found.");
        if (agreement != null) method = agreement.method;
        if (!catalog.paymentTypes.containsKey(method)) throw new Fail(1009, "Unknown payment", "This payment method is not offered.");
        boolean needPin = Json.bool(b, "ValidatePinCode") || req.inst.pin != null && cents > req.inst.limitKr * 100;
        if (needPin) server.accounts.checkPin(req.inst, b, req.inst.pin == null);
        long associated = Json.lng(b, "AssociatedTicketID", 0);
        if (associated != 0) {
            State.Order a = state.orders.get(associated);
            if (a == null || !a.instanceId.equals(req.inst.id) || !active(a))
                throw new Fail(913, "Ticket expired", "The ticket you wanted to extend is no longer valid.");
        }

        State.Order o = new State.Order();
        o.id = state.nextOrderId.getAndIncrement();
        o.instanceId = req.inst.id;
        o.actionId = (int) Json.lng(action, "Id", 0);
        o.ptId = (int) Json.lng(template, "PtID", 0);
        o.passengers = passengers;
        o.zones = zones;
        o.allZones = all;
        o.zoneFrom = from;
        o.zoneTo = to;
        o.zoneVia = via;
        o.associatedId = associated;
        o.purchased = now;
        o.start = start;
        o.priceCents = cents;
        o.method = method;
        o.agreementId = agreementId;
        o.createAgreement = Json.bool(b, "CreateAgreement");
        o.orderType = Json.lng(b, "OrderType", 0) == 12 ? 12 : agreement != null ? 30 : 20;
        if (o.orderType == 12) {
            o.pickupCode = state.digits(3) + "-" + state.digits(4); // as the app enters it: 3-4 (8 with the dash)
            o.pickupStatus = 1;
            o.statusDate = now;
        }
        setZonesAndValidity(o, template);
        state.orders.put(o.id, o);
        System.out.println("Order " + o.id + ": " + template.get("Name") + ", " + Catalog.priceText(cents) + ", payment " + method);
        if (agreement != null)
            return Reply.json(Json.map("ConfirmationUrl", ticketUrl(o.id), "UrlPaymentSite", "", "Token", "", "MerchantId", ""));
        return Reply.json(Json.map("ConfirmationUrl", "Order/CompleteOrder/" + o.id,
                "UrlPaymentSite", server.absolute(req, "Billing/Pay/order-" + o.id),
                "Token", MobileServicesServer.newId(), "MerchantId", "stub-merchant"));
    }

    private void setZonesAndValidity(State.Order o, Map<String, Object> template) {
        List<String> path = o.zoneFrom != null && o.zoneTo != null ? catalog.path(o.zoneFrom, o.zoneVia, o.zoneTo) : null;
        o.zoneList = o.allZones ? new ArrayList<>(catalog.adjacent.keySet())
                : "ZoneToZone".equals(template.get("ZoneType")) && path != null ? path
                : o.zoneFrom != null ? catalog.radius(o.zoneFrom, o.zones) : new ArrayList<>();
        o.expiration = o.start + catalog.validMinutes(template, o.allZones ? (int) Json.lng(template, "NrOfZonesGetAll", o.zones) : o.zones) * 60;
    }

    boolean paid(State.Order o) {
        if (!o.paid && Billing.isPaid("order-" + o.id)) o.paid = true;
        return o.paid;
    }

    boolean active(State.Order o) {
        return o.canceled == 0 && o.replacedBy == 0 && paid(o) && o.expiration > MobileServicesServer.now()
                && (!o.isPickup() || o.pickupStatus == 1);
    }

    private Reply completeOrder(Req req) {
        State.Order o = own(req, idArg(req));
        if (!paid(o))
            throw new Fail(1006, "Payment not completed", "The payment was cancelled or not approved. No money was taken.");
        Map<String, Object> reply = Json.map("ConfirmationUrl", ticketUrl(o.id));
        if (o.createAgreement && o.agreementId == null) {
            State.Agreement a = server.accounts.newAgreement(req.inst, o.method);
            a.completed = true;
            o.agreementId = a.id;
            reply.putAll(a.toJson());
        }
        return Reply.json(reply);
    }

    // ---- tickets ----------------------------------------------------------------------------

    private long idArg(Req req) {
        String id = req.arg(0) != null ? req.arg(0) : req.param("ticketID");
        if (id == null && req.body.get("OrderId") != null) id = Json.str(req.body, "OrderId");
        return parseLong(id, -1);
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The order, if it belongs to the calling instance; 986 when it was moved to another phone. */
    private State.Order own(Req req, long id) {
        State.Order o = state.orders.get(id);
        if (o != null && !o.instanceId.equals(req.inst.id) && req.inst.id.equals(o.previousInstanceId))
            throw new Fail(986, "Ticket moved", "The ticket has been moved to another phone.",
                    "DateReconstructed", String.valueOf(o.reconstructed));
        if (o == null || !o.instanceId.equals(req.inst.id)) throw new Fail(201, "Unknown ticket", "The ticket was not found.");
        return o;
    }

    private State.Order ownLive(Req req, long id) {
        State.Order o = own(req, id);
        if (o.canceled != 0) throw new Fail(983, "Ticket cancelled", "The ticket has been cancelled.", "DateCanceled", String.valueOf(o.canceled));
        return o;
    }

    private Reply getTicket(Req req, boolean expiredToo) {
        State.Order o = ownLive(req, idArg(req));
        if (!paid(o)) throw new Fail(1006, "Payment not completed", "The payment was cancelled or not approved. No money was taken.");
        if (o.isPickup()) return Reply.json(pickupJson(req, o));
        if (!expiredToo && o.replacedBy == 0 && o.expiration < MobileServicesServer.now())
            throw new Fail(982, "Ticket expired", "The ticket has expired.", "DateExpired", String.valueOf(o.expiration));
        return Reply.json(ticketJson(o));
    }

    private Map<String, Object> base(State.Order o) {
        Map<String, Object> t = catalog.templates.get(o.ptId);
        return Json.map("TicketID", o.id, "AssociatedTicketID", o.associatedId, "OrderTypeID", o.orderType,
                "Name", t.get("Name"), "ProductID", Json.obj(o.passengers.get(0)).get("ProductID"), "PtID", o.ptId,
                "ActionID", o.actionId, "StartDate", o.start, "PurchaseDate", o.purchased, "ZoneType", t.get("ZoneType"),
                "ZoneFrom", o.zoneFrom, "ZoneVia", o.zoneVia, "ZoneTo", o.zoneTo,
                "AdjacentZones", "Radius".equals(t.get("ZoneType")), "NrOfZones", o.zones, "ValidAllZones", o.allZones,
                "Zones", o.zoneList, "PriceText", Catalog.priceText(o.priceCents), "Passengers", o.passengers);
    }

    Map<String, Object> ticketJson(State.Order o) {
        Map<String, Object> t = catalog.templates.get(o.ptId);
        long now = MobileServicesServer.now();
        long end = o.replacedBy != 0 ? Math.min(o.expiration, o.canceled == 0 ? now : o.canceled) : o.expiration;
        long qrEnd = Math.min(end, Math.max(o.start, now) + catalog.setting("qrSeconds", 3600));
        Map<String, Object> j = base(o);
        String payment = String.valueOf(catalog.paymentTypes.get(o.method).get("Name"));
        j.putAll(Json.map("ExpirationDate", end, "QrCodeStartDate", o.start, "QrCodeExpirationDate", qrEnd,
                "AnimationStartDate", o.start, "AnimationExpirationDate", qrEnd,
                "LastStartDate", o.purchased + Json.lng(t, "MaxDaysStartDate", 0) * 86400,
                "DateRefreshTicket", now,
                "NeededAssociatedZones", new ArrayList<>(), "ValidArea", String.join(", ", o.zoneList),
                "PaymentText", o.agreementId != null ? payment + " (saved)" : payment,
                "ValidRestrictions", t.get("ValidTicketDescription"), "OwnerName", "", "BirthDate", null,
                "AllowedToCancelTicket", Json.bool(t, "CancelTicket") && now < o.start && o.replacedBy == 0,
                "AllowedToChangeStartDate", Json.bool(t, "ChangeStartDate") && now < o.start && o.replacedBy == 0,
                "AllowedToRenewTicket", Json.bool(t, "Subscription"), "LastDateToStopRenewal", null,
                "RefreshTicketUrl", ticketUrl(o.id), "QrCode", image(o.id, qrEnd, "png"), "Animation", image(o.id, 0, "gif"),
                "ConfirmationUrl", "Order/ConfirmTicket/" + o.id));
        return j;
    }

    private Map<String, Object> pickupJson(Req req, State.Order o) {
        Map<String, Object> j = base(o);
        j.put("PaymentRefName", String.valueOf(catalog.paymentTypes.get(o.method).get("Name")));
        j.put("PrePurchaseInfo", Json.map("PrePurchasedPickUpCode", o.pickupCode,
                "PrePurchasedPickUpUrl", server.absolute(req, "PrePurchasedOrder/GetPrePurchasedTicketInfo/" + o.pickupCode)));
        return j;
    }

    /** A small PNG (QR stand-in, pattern from the ticket and window) or GIF (animation) as base64. */
    private static String image(long id, long salt, String format) {
        int n = 21, scale = 4;
        BufferedImage img = new BufferedImage(n * scale, n * scale, BufferedImage.TYPE_INT_RGB);
        long seed = id * 31 + salt;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                boolean finder = (x < 7 || x >= n - 7) && y < 7 || x < 7 && y >= n - 7;
                boolean dark = finder ? (Math.max(Math.abs(x % (n - 7) - 3), Math.abs(y % (n - 7) - 3)) != 2 && !(x == 7 || y == 7))
                        : (seed >>> 33 & 1) == 1;
                for (int dy = 0; dy < scale; dy++)
                    for (int dx = 0; dx < scale; dx++) img.setRGB(x * scale + dx, y * scale + dy, dark ? 0x000000 : 0xFFFFFF);
            }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            return "";
        }
    }

    private Reply cancel(Req req) {
        State.Order o = ownLive(req, idArg(req));
        long now = MobileServicesServer.now();
        boolean allowed = o.isPickup() ? o.pickupStatus == 1
                : Json.bool(catalog.templates.get(o.ptId), "CancelTicket") && now < o.start && o.replacedBy == 0;
        if (!allowed) throw new Fail(978, "Cannot cancel", "The ticket has started or cannot be cancelled.");
        o.canceled = now;
        if (o.isPickup()) {
            o.pickupStatus = 3;
            o.statusDate = now;
        }
        System.out.println("Order " + o.id + " cancelled; " + Catalog.priceText(o.priceCents) + " would be refunded");
        return Reply.code(100);
    }

    private Reply changeStart(Req req) {
        State.Order o = ownLive(req, idArg(req));
        Map<String, Object> t = catalog.templates.get(o.ptId);
        long now = MobileServicesServer.now();
        if (!Json.bool(t, "ChangeStartDate") || now >= o.start || o.isPickup())
            throw new Fail(1978, "Ticket started", "The start time can no longer be changed.");
        long start = parseLong(req.param("startDate"), -1);
        if (start < now - 60 || start > o.purchased + Json.lng(t, "MaxDaysStartDate", 0) * 86400 || !catalog.inValidPeriod(t, start))
            throw new Fail(201, "Wrong start time", "The ticket cannot start at that time.");
        o.start = Math.max(start, now);
        setZonesAndValidity(o, t);
        return Reply.json(Json.map("ConfirmationUrl", ticketUrl(o.id)));
    }

    private Reply changeZones(Req req) {
        Map<String, Object> b = req.body;
        State.Order old = ownLive(req, Json.lng(b, "OrderId", -1));
        Map<String, Object> t = catalog.templates.get(old.ptId);
        if (!Json.bool(t, "ChangeZones") || old.replacedBy != 0 || !active(old))
            throw new Fail(978, "Cannot change zones", "The zones of this ticket cannot be changed.");
        int zones = (int) Json.lng(b, "NumberOfZones", 0);
        Map<String, Object> action = action(old.actionId);
        String from = Json.str(b, "ZoneFrom"), to = Json.str(b, "ZoneTo"), via = Json.str(b, "ZoneVia");
        for (String z : new String[]{from, to, via})
            if (z != null && !z.isEmpty() && !catalog.isZone(z)) throw new Fail(201, "Unknown zone", "There is no zone called " + z + ".");
        if (zones < Json.lng(action, "MinNrOfZones", 1) || zones > Json.lng(action, "MaxNrOfZones", 1) && !Json.bool(b, "ValidAllZones"))
            throw new Fail(201, "Wrong zones", "The number of zones is not allowed for this ticket.");
        State.Order n = new State.Order();
        n.id = state.nextOrderId.getAndIncrement();
        n.instanceId = old.instanceId;
        n.actionId = old.actionId;
        n.ptId = old.ptId;
        n.passengers = old.passengers;
        n.zones = zones;
        n.allZones = Json.bool(b, "ValidAllZones");
        n.zoneFrom = from;
        n.zoneTo = to == null || to.isEmpty() ? null : to;
        n.zoneVia = via == null || via.isEmpty() ? null : via;
        n.purchased = old.purchased;
        n.start = Math.max(old.start, MobileServicesServer.now());
        n.method = old.method;
        n.agreementId = old.agreementId;
        n.orderType = old.orderType;
        n.paid = true;
        n.priceCents = catalog.priceCents(old.passengers, zones);
        setZonesAndValidity(n, t);
        n.expiration = old.expiration;
        old.replacedBy = n.id;
        state.orders.put(n.id, n);
        System.out.println("Order " + old.id + " replaced by " + n.id + " (" + zones + " zones)");
        return Reply.json(Json.map("Tickets", List.of(ticketUrl(old.id), ticketUrl(n.id))));
    }

    private Reply changeExpiration(Req req) {
        State.Order o = ownLive(req, Json.lng(req.body, "OrderId", -1));
        Map<String, Object> t = catalog.templates.get(o.ptId);
        if (!Json.bool(t, "SetExpirationDate")) throw new Fail(978, "Not allowed", "The end of this ticket cannot be changed.");
        long exp = Json.lng(req.body, "ExpirationDate", -1);
        long max = o.start + catalog.validMinutes(t, o.zones) * 60;
        if (exp <= MobileServicesServer.now() || exp > max) throw new Fail(201, "Wrong end time", "The ticket cannot end at that time.");
        o.expiration = exp;
        return Reply.json(Json.map("ConfirmationUrl", ticketUrl(o.id)));
    }

    private Reply sendReceipt(Req req) {
        String email = Json.str(req.body, "Email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail(201, "Wrong e-mail", "The e-mail address is not valid.");
        List<Object> ids = Json.arr(req.body.get("TicketID"));
        if (ids.isEmpty()) throw new Fail(201, "No ticket", "Choose a ticket.");
        for (Object id : ids) own(req, ((Number) id).longValue());
        state.receipts.add(Json.map("Email", email, "TicketID", ids, "Date", MobileServicesServer.now()));
        System.out.println("Receipt for " + ids + " sent to " + email);
        return Reply.code(100);
    }

    /** [{ConfirmationUrl, ReplaceTicketID}] of the instance's tickets that are still of use. */
    List<Object> activeTicketRefs(String instanceId, boolean withReplace) {
        List<Object> out = new ArrayList<>();
        for (State.Order o : state.orders.values())
            if (o.instanceId.equals(instanceId) && (active(o) || o.isPickup() && paid(o) && o.canceled == 0 && o.pickupStatus == 1))
                out.add(withReplace ? Json.map("ConfirmationUrl", ticketUrl(o.id), "ReplaceTicketID", 0)
                        : Json.map("ConfirmationUrl", ticketUrl(o.id)));
        return out;
    }

    // ---- pickup codes -----------------------------------------------------------------------

    private Reply pickupStatus(Req req) {
        long after = parseLong(req.param("changedAfter"), 0);
        if (after > 100_000_000_000L) after /= 1000;
        List<Object> out = new ArrayList<>();
        for (State.Order o : state.orders.values())
            if (o.instanceId.equals(req.inst.id) && o.isPickup() && paid(o) && o.statusDate > after)
                out.add(Json.map("TicketID", o.id, "Status", o.pickupStatus, "Date", o.statusDate));
        if (out.isEmpty()) return Reply.code(201);
        return Reply.json(Json.map("PrePurchasedTicketStatus", out));
    }

    private State.Order pickupOrder(Req req) {
        String code = req.arg(0) != null ? req.arg(0) : req.param("pickupCode") != null ? req.param("pickupCode") : Json.str(req.body, "PickupCode");
        for (State.Order o : state.orders.values())
            if (o.isPickup() && o.pickupCode.equals(code) && paid(o)) {
                if (o.canceled != 0) throw new Fail(983, "Code cancelled", "The pickup code has been cancelled.", "DateCanceled", String.valueOf(o.canceled));
                if (o.pickupStatus != 1) throw new Fail(201, "Already picked up", "The ticket of this code has been picked up.");
                return o;
            }
        throw new Fail(201, "Unknown code", "The pickup code " + code + " is not valid.");
    }

    private Map<String, Object> summary(State.Order o) {
        Map<String, Object> j = base(o);
        j.put("OwnerName", "");
        return j;
    }

    private Reply pickUp(Req req) {
        State.Order src = pickupOrder(req);
        long now = MobileServicesServer.now();
        State.Order n = new State.Order();
        n.id = state.nextOrderId.getAndIncrement();
        n.instanceId = req.inst.id;
        n.actionId = src.actionId;
        n.ptId = src.ptId;
        n.passengers = src.passengers;
        n.zones = src.zones;
        n.allZones = src.allZones;
        n.zoneFrom = src.zoneFrom;
        n.zoneTo = src.zoneTo;
        n.zoneVia = src.zoneVia;
        n.purchased = src.purchased;
        n.start = Math.max(src.start, now);
        n.priceCents = src.priceCents;
        n.method = src.method;
        n.orderType = 12;
        n.paid = true;
        n.fromPickup = src.id;
        setZonesAndValidity(n, catalog.templates.get(n.ptId));
        state.orders.put(n.id, n);
        src.pickupStatus = 2;
        src.statusDate = now;
        System.out.println("Pickup code " + src.pickupCode + " picked up as ticket " + n.id);
        return Reply.json(Json.map("ConfirmationUrl", ticketUrl(n.id)));
    }
}
