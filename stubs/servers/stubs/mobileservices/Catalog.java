// Stands in for the reference data and fare rules of the app's own server ("MobileServices"):
// reads the made-up network, products, profiles etc. from the files in stubs/servers/data/mobileservices
// and computes zone counts, prices and validity windows from them.
package stubs.mobileservices;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Catalog {
    public static final ZoneId OSLO = ZoneId.of("Europe/Oslo");

    final Path dir;
    final Properties settings = new Properties();
    final Map<String, List<String>> adjacent = new LinkedHashMap<>();
    final List<Map<String, Object>> stops = new ArrayList<>();
    final Map<String, Map<String, Object>> stopById = new HashMap<>();
    final Map<Integer, Map<String, Object>> actions = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> templates = new LinkedHashMap<>();
    /** PrID to its template (PrIDs are unique over all templates). */
    final Map<Integer, Map<String, Object>> templateOfProduct = new HashMap<>();
    final Map<Integer, Map<String, Object>> productById = new HashMap<>();
    final Map<Integer, Map<String, Object>> paymentTypes = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> contactForms = new LinkedHashMap<>();
    final Map<String, Object> paymentLimit;

    public Catalog(Path dir) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        Map<String, Object> net = Json.obj(Json.parse(raw("network.json")));
        for (Object z : Json.arr(net.get("Zones"))) {
            Map<String, Object> zone = Json.obj(z);
            List<String> adj = new ArrayList<>();
            for (Object a : Json.arr(zone.get("Adjacent"))) adj.add((String) a);
            adjacent.put(Json.str(zone, "Name"), adj);
        }
        for (Object s : Json.arr(net.get("Stops"))) {
            Map<String, Object> stop = Json.obj(s);
            stops.add(stop);
            stopById.put(Json.str(stop, "Sid"), stop);
        }
        for (Object a : Json.arr(Json.obj(Json.parse(raw("actions.json"))).get("Actions")))
            actions.put((int) Json.lng(Json.obj(a), "Id", 0), Json.obj(a));
        for (Object t : Json.arr(Json.obj(Json.parse(raw("products.json"))).get("ProductTemplates"))) {
            Map<String, Object> template = Json.obj(t);
            templates.put((int) Json.lng(template, "PtID", 0), template);
            for (Object p : Json.arr(template.get("Products"))) {
                int prId = (int) Json.lng(Json.obj(p), "PrID", 0);
                templateOfProduct.put(prId, template);
                productById.put(prId, Json.obj(p));
            }
        }
        for (Object p : Json.arr(Json.obj(Json.parse(raw("payment_types.json"))).get("PaymentTypes")))
            paymentTypes.put((int) Json.lng(Json.obj(p), "MethodOfPaymentID", 0), Json.obj(p));
        for (Object f : Json.arr(Json.obj(Json.parse(raw("contact_forms.json"))).get("ContactForms")))
            contactForms.put((int) Json.lng(Json.obj(f), "ContactFormID", 0), Json.obj(f));
        paymentLimit = Json.obj(Json.parse(raw("payment_limit.json")));
    }

    public String raw(String file) {
        try {
            return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Missing data file " + file, e);
        }
    }

    /** Version of a data file: changes whenever its content changes. */
    public String version(String content) {
        return Integer.toHexString(content.hashCode());
    }

    public int setting(String key, int def) {
        String v = settings.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    // ---- network ----------------------------------------------------------------------------

    public boolean isZone(String zone) {
        return zone != null && adjacent.containsKey(zone);
    }

    /** Zones from a to b along the fewest zone borders (both included), or null if unknown. */
    public List<String> path(String a, String b) {
        if (!isZone(a) || !isZone(b)) return null;
        Map<String, String> prev = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(a);
        prev.put(a, a);
        while (!queue.isEmpty()) {
            String z = queue.poll();
            if (z.equals(b)) break;
            for (String n : adjacent.get(z)) if (prev.putIfAbsent(n, z) == null) queue.add(n);
        }
        if (!prev.containsKey(b)) return null;
        List<String> path = new ArrayList<>();
        for (String z = b; ; z = prev.get(z)) {
            path.add(0, z);
            if (z.equals(a)) return path;
        }
    }

    /**
     * Every path from a to b along the fewest zone borders, one per zone after a (the via zone), the one
     * path(a, b) gives first; empty if unknown.
     */
    public List<List<String>> paths(String a, String b) {
        List<List<String>> paths = new ArrayList<>();
        List<String> shortest = path(a, b);
        if (shortest == null) return paths;
        if (shortest.size() < 3) paths.add(shortest);
        else for (String n : adjacent.get(a)) {
            List<String> rest = path(n, b);
            if (rest == null || rest.size() != shortest.size() - 1) continue;
            List<String> p = new ArrayList<>(List.of(a));
            p.addAll(rest);
            paths.add(p);
        }
        return paths;
    }

    /** The path from a to b through the via zone (the zone after a), or the first one when none goes there. */
    public List<String> path(String a, String via, String b) {
        List<List<String>> paths = paths(a, b);
        for (List<String> p : paths) if (p.size() > 2 && p.get(1).equals(via)) return p;
        return paths.isEmpty() ? null : paths.get(0);
    }

    /** All zones within (count - 1) borders of the start zone, the area of a radius ticket. */
    public List<String> radius(String from, int count) {
        Set<String> area = new LinkedHashSet<>();
        if (!isZone(from)) return new ArrayList<>(area);
        area.add(from);
        for (int step = 1; step < count; step++)
            for (String z : new ArrayList<>(area)) area.addAll(adjacent.get(z));
        return new ArrayList<>(area);
    }

    public Map<String, Object> nearestStop(double lat, double lon) {
        List<Map<String, Object>> near = stopsNear(lat, lon, Double.MAX_VALUE);
        return near.isEmpty() ? null : near.get(0);
    }

    /** Stops within maxMeters, nearest first. */
    public List<Map<String, Object>> stopsNear(double lat, double lon, double maxMeters) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> s : stops) if (meters(s, lat, lon) <= maxMeters) found.add(s);
        found.sort((x, y) -> Double.compare(meters(x, lat, lon), meters(y, lat, lon)));
        return found;
    }

    private static double meters(Map<String, Object> stop, double lat, double lon) {
        double dLat = Math.toRadians(Json.dbl(stop, "Lat", 0) - lat);
        double dLon = Math.toRadians(Json.dbl(stop, "Lon", 0) - lon) * Math.cos(Math.toRadians(lat));
        return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    // ---- fares ------------------------------------------------------------------------------

    /** The template's value for the zone count, falling back to the nearest lower count. */
    private static Map<String, Object> forZones(List<Object> rows, int zones) {
        Map<String, Object> best = null;
        long bestZones = -1;
        for (Object o : rows) {
            Map<String, Object> row = Json.obj(o);
            long z = Json.lng(row, "NrOfZones", 0);
            if (z <= zones && z > bestZones) { best = row; bestZones = z; }
        }
        return best;
    }

    /**
     * Price in øre (cents) for the passengers [{ProfileID, NrOfPassengers, ProductID}] and zone
     * count, by the rule the app shows: unit price per product and zone count, the discount price
     * when at least GroupDiscountPassengerCount passengers count for the discount. Returns -1 when
     * a product or price is unknown.
     */
    public long priceCents(List<Object> passengers, int zones) {
        int counted = 0;
        Map<String, Object> template = null;
        for (Object o : passengers) {
            Map<String, Object> p = Json.obj(o);
            int prId = (int) Json.lng(p, "ProductID", 0);
            if (!productById.containsKey(prId)) return -1;
            template = templateOfProduct.get(prId);
            if (Json.bool(productById.get(prId), "IncludeForDiscount")) counted += Json.lng(p, "NrOfPassengers", 0);
        }
        if (template == null) return -1;
        long minCount = Json.lng(template, "GroupDiscountPassengerCount", 0);
        boolean discount = minCount > 0 && counted >= minCount;
        long total = 0;
        for (Object o : passengers) {
            Map<String, Object> p = Json.obj(o);
            Map<String, Object> price = forZones(Json.arr(productById.get((int) Json.lng(p, "ProductID", 0)).get("Prices")), zones);
            if (price == null) return -1;
            long cents = Math.round(Json.dbl(price, "Price", 0) * 100);
            Object dp = price.get("DiscountPrice");
            if (discount && dp instanceof Number && Math.round(((Number) dp).doubleValue() * 100) < cents)
                cents = Math.round(((Number) dp).doubleValue() * 100);
            total += cents * Json.lng(p, "NrOfPassengers", 0);
        }
        return total;
    }

    public long validMinutes(Map<String, Object> template, int zones) {
        Map<String, Object> row = forZones(Json.arr(template.get("ValidMinutesPerZone")), Math.max(zones, 1));
        return row == null ? 60 : Json.lng(row, "ValidMinutes", 60);
    }

    /** True when the template has no ValidPeriods or the start falls in one (Oslo time, day 1 = Monday). */
    public boolean inValidPeriod(Map<String, Object> template, long startEpochSeconds) {
        List<Object> days = Json.arr(template.get("ValidPeriods"));
        if (days.isEmpty()) return true;
        ZonedDateTime t = Instant.ofEpochSecond(startEpochSeconds).atZone(OSLO);
        int minute = t.getHour() * 60 + t.getMinute();
        for (Object d : days) {
            Map<String, Object> day = Json.obj(d);
            if (Json.lng(day, "Day", -1) != t.getDayOfWeek().getValue()) continue;
            for (Object p : Json.arr(day.get("Periods"))) {
                String[] from = Json.str(Json.obj(p), "From").split(":"), to = Json.str(Json.obj(p), "To").split(":");
                int f = Integer.parseInt(from[0]) * 60 + Integer.parseInt(from[1]);
                int e = Integer.parseInt(to[0]) * 60 + Integer.parseInt(to[1]);
                if (minute >= f && minute <= e) return true;
            }
        }
        return false;
    }

    public static String priceText(long cents) {
        return String.format("kr %d,%02d", cents / 100, cents % 100);
    }

    // ---- icons ------------------------------------------------------------------------------

    /** Product/Icons: one tiny one-page PDF per action icon. */
    public List<Object> icons() {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> a : actions.values()) ids.add(Json.lng(a, "Icon", 0));
        List<Object> out = new ArrayList<>();
        for (long id : ids) if (id != 0) out.add(Json.map("IconID", id, "Icon", Base64.getEncoder().encodeToString(pdf((int) id))));
        return out;
    }

    private static byte[] pdf(int id) {
        // Icons are drawn here rather than read from the data files. Each is a grey bar on a
        // 48-point page whose width is 8 points per id unit, so id 3 gives a 24-point bar.
        String content = "0.459 g 4 4 " + (8 * id) + " 40 re f";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 48 48] /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int k = 0; k < objs.length; k++) {
            offsets[k] = b.length();
            b.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
