/*
 * Answers GraphQL POSTs about stop places with departures computed from a JSON timetable file.
 * start parses the file once with Json and builds one instance for the server. handle checks the
 * method and body, execute parses the query with Gql, and project walks the selected fields over a
 * tree of maps in which some values are Resolver callbacks, so stopPlaces, stopPlace and then
 * estimatedCalls are computed only when the query selects them. estimatedCalls expands each
 * departure pattern over yesterday, today and tomorrow, applies delays, keeps calls between now
 * and now plus timeRange, sorts them and applies the count limits. After construction the
 * timetable map is only read.
 */
package stubs.journeyplanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the journey planner's GraphQL endpoint (POST {@code journey-planner/v2/graphql},
 * body {@code {query, variables}}) that the app's realtime favourites call (GraphqlQueries,
 * FavoriteRefresher, StopLinesFetcher). It answers the root fields {@code stopPlaces(ids)} and
 * {@code stopPlace(id)} with estimated calls computed, relative to the current time, from the
 * timetable in {@code stubs/servers/data/journeyplanner/timetable.json} (stops, lines with colours,
 * destinations, departure times, realtime delays and situations). A small GraphQL reader projects
 * the answer onto the fields the query selects. JDK only.
 * <p>
 * Run: {@code java stubs/servers/stubs/journeyplanner/JourneyPlannerServer.java PORT [TIMETABLE]}
 * (bind host from {@code -Dstubs.host}, default 127.0.0.1); the app's {@code Environment.enturUrl}
 * is then {@code http://HOST:PORT/}.
 */
public final class JourneyPlannerServer {

    /**
     * HttpServer matches contexts by prefix, so this path and any longer path below it reach
     * handle; other paths get the server's own 404.
     */
    public static final String PATH = "/journey-planner/v2/graphql";
    /**
     * Times have whole seconds and a four-digit signed offset with no colon, as in +0100 (pattern
     * xx).
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    /**
     * The parsed timetable file: a map with stops, lines, situations and an optional timeZone.
     */
    private final Map<String, Object> timetable;
    private final ZoneId zone;

    JourneyPlannerServer(Map<String, Object> timetable) {
        this.timetable = timetable;
        // Service days and departure times are computed in this zone; an unknown zone id makes
        // ZoneId.of throw, so start fails.
        this.zone = ZoneId.of(str(timetable.getOrDefault("timeZone", "Europe/Oslo")));
    }

    public static void main(String[] args) throws IOException {
        // The first argument gives the port (8081 by default) and the optional second one replaces
        // the default timetable path.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Journey planner stand-in on http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + PATH);
    }

    /** Starts the server with the default data file (run from the project root); port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts the server (port 0 picks a free port); a null timetable loads the default file. */
    public static HttpServer start(int port, Path timetableFile) throws IOException {
        // The default path is relative, so it resolves against the working directory; run from
        // another directory, readAllBytes throws NoSuchFileException.
        Path file = timetableFile != null ? timetableFile : Paths.get("stubs/servers/data/journeyplanner/timetable.json");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JourneyPlannerServer planner = new JourneyPlannerServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.host", "127.0.0.1"), port), 0);
        server.createContext(PATH, planner::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only POST carries a query body; other methods get 405 in the same errors shape as
            // query failures.
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("Only POST is supported"));
                return;
            }
            Object body;
            try (InputStream in = ex.getRequestBody()) {
                // Json reports bad input as IllegalArgumentException, index, cast or number
                // exceptions, all RuntimeException, so any malformed body becomes a 400 here.
                body = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 400, error("Malformed JSON body: " + e.getMessage()));
                return;
            }
            // The body must be an object whose query is a string; variables is optional.
            if (!(body instanceof Map) || !(((Map<?, ?>) body).get("query") instanceof String)) {
                send(ex, 400, error("Body must be {query, variables}"));
                return;
            }
            Map<?, ?> request = (Map<?, ?>) body;
            Object vars = request.get("variables");
            @SuppressWarnings("unchecked")
            Map<String, Object> variables = vars instanceof Map ? (Map<String, Object>) vars : new HashMap<>();
            // Errors found by execute are returned in the body with status 200; only request and
            // server problems use other status codes.
            send(ex, 200, Json.write(execute((String) request.get("query"), variables)));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a cast on an unexpected timetable shape, becomes
            // a 500 naming the exception.
            send(ex, 500, error("Internal error: " + e));
        }
    }

    /**
     * Uses the same top-level shape as GraphQL errors, {"errors":[{"message":...}]}, so clients
     * read both the same way.
     */
    private static String error(String message) {
        return Json.write(Collections.singletonMap("errors", List.of(Collections.singletonMap("message", message))));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The body is fully built before sending, so it goes out with a fixed Content-Length;
        // Json.write never returns an empty string, so the length is never 0.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs one query document; unknown fields fail the whole request, as a validating server does. */
    Map<String, Object> execute(String query, Map<String, Object> variables) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> errors = new ArrayList<>();
        try {
            // The whole query is parsed before any data is computed, so a syntax error returns
            // only errors and no data.
            List<Gql.Field> selection = new Gql(query, variables).document();
            Map<String, Object> root = new LinkedHashMap<>();
            // Root resolvers are built for each request. stopPlaces maps each id to a stop place,
            // null for an unknown id, and list turns a single id that is not in a list into a
            // one-item list.
            root.put("stopPlaces", (Resolver) args -> {
                List<Object> places = new ArrayList<>();
                for (Object id : list(args.get("ids"))) {
                    places.add(stopPlace(str(id)));
                }
                return places;
            });
            root.put("stopPlace", (Resolver) args -> stopPlace(str(args.get("id"))));
            // Fields under a null or scalar value are not checked, so an unknown stop id hides a
            // misspelled sub-field instead of reporting it.
            Object data = project(root, selection, errors);
            // data is returned only when no field failed: one undefined field anywhere removes the
            // whole data member.
            if (errors.isEmpty()) {
                result.put("data", data);
            }
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException comes from Gql syntax checks and from num on a non-number
            // argument; any other exception reaches handle's 500.
            errors.add(Collections.singletonMap("message", e.getMessage()));
        }
        if (!errors.isEmpty()) {
            result.put("errors", errors);
        }
        return result;
    }

    /** A field whose value depends on its arguments. */
    interface Resolver {
        /**
         * Receives the field's parsed arguments, with variables already substituted.
         */
        Object resolve(Map<String, Object> args);
    }

    /**
     * Lists are projected item by item with the same selection, and null and scalars pass through
     * unchanged. Maps are cut down to the selected fields, in query order and under their alias
     * keys. A field without a sub-selection copies its value whole, and a Resolver value is called
     * with the field's arguments before its result is projected. Example: {stopPlace(id:$x){n:
     * name}} yields {stopPlace:{n:...}}.
     */
    private static Object project(Object value, List<Gql.Field> selection, List<Object> errors) {
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                out.add(project(item, selection, errors));
            }
            return out;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> object = (Map<?, ?>) value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Gql.Field field : selection) {
            // __typename is answered from the map's own __typename entry and is never an error;
            // maps without that entry, such as calls, give null.
            if ("__typename".equals(field.name)) {
                out.put(field.key(), object.get("__typename"));
                continue;
            }
            // An undefined field is recorded and projection goes on, so every undefined field in
            // the query is reported at once.
            if (!object.containsKey(field.name)) {
                errors.add(Collections.singletonMap("message", "Validation error: field '" + field.name + "' is undefined"));
                continue;
            }
            Object v = object.get(field.name);
            if (v instanceof Resolver) {
                v = ((Resolver) v).resolve(field.args);
            }
            out.put(field.key(), field.selection == null ? v : project(v, field.selection, errors));
        }
        return out;
    }

    // ---- timetable ----

    private Map<String, Object> findStop(String id) {
        // Linear search; if the file repeats an id, the first stop with it wins.
        for (Object s : list(timetable.get("stops"))) {
            if (id.equals(((Map<?, ?>) s).get("id"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> stop = (Map<String, Object>) s;
                return stop;
            }
        }
        return null;
    }

    private Map<String, Object> stopPlace(String id) {
        // A null id (missing argument or unset variable) and an unknown id both give null, which
        // the response shows as null.
        Map<String, Object> stop = id == null ? null : findStop(id);
        if (stop == null) {
            return null;
        }
        Map<String, Object> place = new LinkedHashMap<>();
        place.put("__typename", "StopPlace");
        place.put("id", stop.get("id"));
        place.put("name", stop.get("name"));
        place.put("latitude", stop.get("latitude"));
        place.put("longitude", stop.get("longitude"));
        // Departures are computed only when estimatedCalls is selected, and again for each
        // selection of it, each time from the current clock.
        place.put("estimatedCalls", (Resolver) args -> estimatedCalls(stop, args));
        return place;
    }

    /** Calls at the stop from now until now + timeRange, sorted by expected time, with the query's limits. */
    private List<Object> estimatedCalls(Map<String, Object> stop, Map<String, Object> args) {
        // Whole seconds, the precision that TIME prints.
        ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS);
        // Defaults are one day of look-ahead and five departures. An argument given as null, such
        // as an unset variable, is present in args, so getOrDefault does not apply and num fails
        // on it.
        long timeRange = num(args.getOrDefault("timeRange", 86400)).longValue();
        int total = num(args.getOrDefault("numberOfDepartures", 5)).intValue();
        Object perLineArg = args.get("numberOfDeparturesPerLineAndDestinationDisplay");
        // Without this argument there is no limit per line and destination.
        int perLine = perLineArg == null ? Integer.MAX_VALUE : num(perLineArg).intValue();
        // Only whiteListed: {lines: [...]} filters lines; an absent or empty list keeps every
        // line.
        List<Object> whiteListed = args.get("whiteListed") instanceof Map ? list(((Map<?, ?>) args.get("whiteListed")).get("lines")) : List.of();
        ZonedDateTime until = now.plusSeconds(timeRange);

        List<Map<String, Object>> calls = new ArrayList<>();
        for (Object l : list(timetable.get("lines"))) {
            Map<?, ?> line = (Map<?, ?>) l;
            if (!whiteListed.isEmpty() && !whiteListed.contains(line.get("id"))) {
                continue;
            }
            for (Object d : list(line.get("departures"))) {
                Map<?, ?> pattern = (Map<?, ?>) d;
                // Each pattern belongs to one stop; patterns of the line for other stops are
                // skipped.
                if (!stop.get("id").equals(pattern.get("stop"))) {
                    continue;
                }
                List<Integer> minutes = departureMinutes(pattern);
                // Delays are minutes, one per departure and reused in turn: with delays [0, 2] the
                // first, third and fifth departures are on time and the others two minutes late.
                // Without delays every delay is 0.
                List<Object> delays = pattern.containsKey("delays") ? list(pattern.get("delays")) : List.of(0);
                boolean realtime = Boolean.TRUE.equals(pattern.get("realtime"));
                // Yesterday, today and tomorrow are expanded, so times past 24:00 on yesterday's
                // service day and look-ahead into tomorrow are both covered; nothing beyond
                // tomorrow's service day is ever produced, however large timeRange is.
                for (int day = -1; day <= 1; day++) {
                    ZonedDateTime serviceDay = LocalDate.now(zone).plusDays(day).atStartOfDay(zone);
                    for (int i = 0; i < minutes.size(); i++) {
                        ZonedDateTime aimed = serviceDay.plusMinutes(minutes.get(i));
                        // Delay minutes are rounded to seconds, so 1.5 becomes 90 s; patterns that
                        // are not realtime ignore delays, so expected equals aimed.
                        ZonedDateTime expected = realtime ? aimed.plusSeconds(Math.round(num(delays.get(i % delays.size())).doubleValue() * 60)) : aimed;
                        // Calls are filtered on expected time, so a delayed departure whose aimed
                        // time has passed still shows; both ends of the window are included.
                        if (expected.isBefore(now) || expected.isAfter(until)) {
                            continue;
                        }
                        calls.add(call(stop, line, pattern, aimed, expected, realtime, now));
                    }
                }
            }
        }
        // _t is the expected epoch second; List.sort is stable, so calls with equal times keep the
        // line, pattern and day order of the loops.
        calls.sort(Comparator.comparing((Map<String, Object> c) -> (Long) c.get("_t")));
        List<Object> out = new ArrayList<>();
        Map<String, Integer> perKey = new HashMap<>();
        for (Map<String, Object> call : calls) {
            // Both helper keys are removed from every call, kept or not, so they never reach the
            // output.
            String key = call.remove("_key").toString();
            call.remove("_t");
            // Once total is reached, the short-circuit stops the counting; before that, every call
            // counts against its line and destination, including calls dropped for exceeding
            // perLine. Example: total 3, perLine 1 and calls A, A, B, C give A, B, C.
            if (out.size() < total && perKey.merge(key, 1, Integer::sum) <= perLine) {
                out.add(call);
            }
        }
        return out;
    }

    /** Departure minutes after the service day's midnight, from "times" or "first"/"last"/"every" (may pass 24:00). */
    private static List<Integer> departureMinutes(Map<?, ?> pattern) {
        List<Integer> minutes = new ArrayList<>();
        // A times list wins over first, last and every when a pattern has both.
        if (pattern.containsKey("times")) {
            for (Object t : list(pattern.get("times"))) {
                minutes.add(clock(str(t)));
            }
        } else {
            int first = clock(str(pattern.get("first")));
            int last = clock(str(pattern.get("last")));
            // When last is earlier than first, the run crosses midnight: first 23:00 and last
            // 01:00 give 1380 to 1500.
            if (last < first) {
                last += 24 * 60;
            }
            // every is read on each step and must be a positive number: first 06:00, last 07:00,
            // every 20 give 360, 380, 400, 420.
            for (int m = first; m <= last; m += num(pattern.get("every")).intValue()) {
                minutes.add(m);
            }
        }
        return minutes;
    }

    /**
     * Minutes after midnight from H:MM text; hours may pass 23, so 24:30 gives 1470, and any part
     * after the minutes is ignored.
     */
    private static int clock(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Builds one call in the shape the app's queries select, plus the internal _key and _t entries
     * that estimatedCalls needs.
     */
    private Map<String, Object> call(Map<String, Object> stop, Map<?, ?> line, Map<?, ?> pattern, ZonedDateTime aimed,
                                     ZonedDateTime expected, boolean realtime, ZonedDateTime now) {
        Map<String, Object> presentation = new LinkedHashMap<>();
        presentation.put("colour", line.get("colour"));
        presentation.put("textColour", line.get("textColour"));
        Map<String, Object> lineOut = new LinkedHashMap<>();
        lineOut.put("id", line.get("id"));
        lineOut.put("publicCode", line.get("publicCode"));
        lineOut.put("name", line.get("name"));
        // transportMode falls back to bus when the line omits it or has null.
        lineOut.put("transportMode", opt(line, "transportMode", "bus"));
        lineOut.put("presentation", presentation);
        Map<String, Object> journey = new LinkedHashMap<>();
        // Joining line id, destination and aimed local time makes the journey id differ between
        // departures of a line and between days.
        journey.put("id", line.get("id") + ":" + pattern.get("destination") + ":" + aimed.toLocalDateTime());
        journey.put("line", lineOut);
        Map<String, Object> quay = new LinkedHashMap<>();
        // The quay id is the stop id with StopPlace replaced by Quay, followed by the pattern's
        // quay code if there is one: S:StopPlace:5 with quay A gives S:Quay:5A.
        quay.put("id", stop.get("id").toString().replace("StopPlace", "Quay") + opt(pattern, "quay", ""));
        // publicCode is null when the pattern names no quay.
        quay.put("publicCode", opt(pattern, "quay", null));
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("quay", quay);
        call.put("serviceJourney", journey);
        call.put("destinationDisplay", Collections.singletonMap("frontText", pattern.get("destination")));
        call.put("aimedDepartureTime", TIME.format(aimed));
        call.put("expectedDepartureTime", TIME.format(expected));
        call.put("realtime", realtime);
        // Calls are never cancelled and always allow boarding.
        call.put("cancellation", false);
        call.put("forBoarding", true);
        // Situations are worked out again for each call from the same now, so every call at a stop
        // and line gets the same list.
        call.put("situations", situations(stop.get("id"), line.get("id"), now));
        // _key groups calls for the per-line limit and _t orders them.
        call.put("_key", line.get("id") + "|" + pattern.get("destination"));
        call.put("_t", expected.toEpochSecond());
        return call;
    }

    /** Situations for the line or stop; validity is given in hours relative to the current hour. */
    private List<Object> situations(Object stopId, Object lineId, ZonedDateTime now) {
        List<Object> out = new ArrayList<>();
        // Validity is counted in whole hours from the current hour: at 14:25, startHours -1 and
        // endHours 2 give 13:00 to 16:00.
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        for (Object s : list(timetable.get("situations"))) {
            Map<?, ?> situation = (Map<?, ?>) s;
            List<Object> lines = list(situation.get("lines"));
            List<Object> stops = list(situation.get("stops"));
            // A missing or empty lines or stops list sets no limit; when both are given, the call
            // must match both its line and its stop.
            if ((!lines.isEmpty() && !lines.contains(lineId)) || (!stops.isEmpty() && !stops.contains(stopId))) {
                continue;
            }
            Object endHours = situation.get("endHours");
            // A situation whose end hour has already passed is dropped; without endHours it is
            // open-ended with a null endTime, and a start in the future is still listed.
            if (endHours != null && hour.plusHours(num(endHours).longValue()).isBefore(now)) {
                continue;
            }
            Map<String, Object> validity = new LinkedHashMap<>();
            // startHours defaults to 0, the current hour.
            validity.put("startTime", TIME.format(hour.plusHours(num(opt(situation, "startHours", 0)).longValue())));
            validity.put("endTime", endHours == null ? null : TIME.format(hour.plusHours(num(endHours).longValue())));
            Map<String, Object> out1 = new LinkedHashMap<>();
            out1.put("situationNumber", situation.get("situationNumber"));
            out1.put("summary", texts(situation.get("summary")));
            out1.put("description", texts(situation.get("description")));
            out1.put("advice", texts(situation.get("advice")));
            out1.put("validityPeriod", validity);
            out.add(out1);
        }
        return out;
    }

    /**
     * Turns {language: text} into a list of {value, language} in the file's key order; anything
     * other than an object gives an empty list.
     */
    private static List<Object> texts(Object byLanguage) {
        List<Object> out = new ArrayList<>();
        if (byLanguage instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) byLanguage).entrySet()) {
                Map<String, Object> text = new LinkedHashMap<>();
                text.put("value", e.getValue());
                text.put("language", e.getKey());
                out.add(text);
            }
        }
        return out;
    }

    /**
     * Null becomes an empty list and any other non-list value a one-item list, so callers never
     * get null.
     */
    private static List<Object> list(Object o) {
        if (o == null) {
            return List.of();
        }
        if (o instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) o;
            return l;
        }
        return List.of(o); // GraphQL list input coercion: a single value counts as a one-item list
    }

    /**
     * Falls back both when the key is missing and when it holds JSON null.
     */
    private static Object opt(Map<?, ?> map, String key, Object fallback) {
        Object v = map.get(key);
        return v != null ? v : fallback;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Json gives numbers as Long or Double; anything else, including null and numeric strings,
     * throws IllegalArgumentException, which execute reports as a GraphQL error.
     */
    private static Number num(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        throw new IllegalArgumentException("Expected a number, got " + o);
    }

    /** Reads the parts of a GraphQL document the app sends: one operation, fields, arguments, variables. */
    static final class Gql {
        /**
         * One selected field: alias is null unless written as alias: name, args hold parsed values
         * with variables already substituted, and selection is null for a leaf.
         */
        static final class Field {
            String alias;
            String name;
            Map<String, Object> args = new LinkedHashMap<>();
            List<Field> selection;

            String key() {
                return alias != null ? alias : name;
            }
        }

        private final String src;
        private final Map<String, Object> variables;
        /**
         * Cursor into src that every parse method moves forward; a parser is used for one document
         * only.
         */
        private int pos;

        Gql(String src, Map<String, Object> variables) {
            this.src = src;
            this.variables = variables;
        }

        /**
         * Accepts an anonymous {...} or query Name(vars) {...}; the name and the variable
         * definitions are skipped because values come from the variables map. Other operation
         * keywords, including fragment, are refused, and anything after the first selection set is
         * ignored.
         */
        List<Field> document() {
            skip();
            if (peek() != '{') {
                String op = name();
                if (!"query".equals(op)) {
                    throw new IllegalArgumentException("Only query operations are supported, got '" + op + "'");
                }
                skip();
                // The operation name is optional, so query {...} and query ($id: String) {...} go
                // straight on.
                if (peek() != '{' && peek() != '(') {
                    name();
                }
                skip();
                // Counts parentheses to skip the whole definition list; the loop starts on the
                // opening parenthesis, so depth reaches 1 at once. An unclosed list runs past the
                // end and throws StringIndexOutOfBoundsException, which handle reports as a 500.
                if (peek() == '(') { // variable definitions: the values come from "variables"
                    int depth = 0;
                    do {
                        char c = src.charAt(pos++);
                        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    } while (depth > 0);
                }
            }
            return selectionSet();
        }

        private List<Field> selectionSet() {
            expect('{');
            List<Field> fields = new ArrayList<>();
            // Reads fields until the closing brace; peek skips the commas and comments between
            // them.
            while (peek() != '}') {
                Field f = new Field();
                f.name = name();
                // For alias: name, the first word becomes the alias.
                if (peek() == ':') {
                    pos++;
                    f.alias = f.name;
                    f.name = name();
                }
                if (peek() == '(') {
                    pos++;
                    // Arguments are name: value pairs; a directive such as @include fails in
                    // name() as a syntax error.
                    while (peek() != ')') {
                        String arg = name();
                        expect(':');
                        f.args.put(arg, value());
                    }
                    pos++;
                }
                if (peek() == '{') {
                    f.selection = selectionSet();
                }
                fields.add(f);
            }
            // Consumes the closing brace so the caller continues after it.
            pos++;
            return fields;
        }

        /**
         * Reads one input value: a $variable, string, list, object, number, true, false, null, or
         * an enum word returned as its plain text.
         */
        private Object value() {
            char c = peek();
            if (c == '$') {
                pos++;
                // An undefined variable gives null, not an error.
                return variables.get(name());
            }
            if (c == '"') {
                // A string ends at the next quote and escapes are not decoded, so \" ends it
                // early; without a closing quote indexOf returns -1 and substring throws, which
                // becomes a 500.
                int end = src.indexOf('"', pos + 1);
                String s = src.substring(pos + 1, end);
                pos = end + 1;
                return s;
            }
            if (c == '[') {
                pos++;
                List<Object> items = new ArrayList<>();
                while (peek() != ']') {
                    items.add(value());
                }
                pos++;
                return items;
            }
            if (c == '{') {
                pos++;
                Map<String, Object> obj = new LinkedHashMap<>();
                while (peek() != '}') {
                    String key = name();
                    expect(':');
                    obj.put(key, value());
                }
                pos++;
                return obj;
            }
            if (c == '-' || Character.isDigit(c)) {
                int start = pos++;
                // Takes a run of digits and . e E + -, so 1e-3 and -2.5 parse; whole integers
                // become Long and others Double, as in Json.
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || ".eE+-".indexOf(src.charAt(pos)) >= 0)) {
                    pos++;
                }
                String n = src.substring(start, pos);
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            }
            String word = name();
            // true, false and null map to their values; any other word, such as an enum value,
            // stays a string.
            return "true".equals(word) ? Boolean.TRUE : "false".equals(word) ? Boolean.FALSE : "null".equals(word) ? null : word;
        }

        /**
         * Any Unicode letter or digit and the underscore count, and a name may start with a digit
         * here; an empty name is a syntax error giving the offset.
         */
        private String name() {
            skip();
            int start = pos;
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("Syntax error at offset " + pos + " of the query");
            }
            return src.substring(start, pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Syntax error: expected '" + c + "' at offset " + pos + " of the query");
            }
            pos++;
        }

        /** Skips white space, commas and comments, then returns the next character. */
        private char peek() {
            skip();
            // Reaching the end while something is still expected is a syntax error.
            if (pos >= src.length()) {
                throw new IllegalArgumentException("Syntax error: unexpected end of the query");
            }
            return src.charAt(pos);
        }

        /**
         * # comments run to the end of the line, and commas count as white space, as in GraphQL.
         */
        private void skip() {
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '#') {
                    while (pos < src.length() && src.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (Character.isWhitespace(c) || c == ',') {
                    pos++;
                } else {
                    return;
                }
            }
        }
    }

    /** Tiny JSON reader/writer: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        /**
         * Cursor into s, moved forward by read and ws.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /**
         * Parses exactly one value with optional white space around it; any other text after it is
         * an error.
         */
        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.read();
            j.ws();
            if (j.i != text.length()) {
                throw new IllegalArgumentException("Trailing characters at " + j.i);
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object read() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                // On truncated input charAt here and in the loops below throws
                // StringIndexOutOfBoundsException, which handle's RuntimeException catch still
                // turns into a 400.
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    // Keys must be strings, or this cast throws ClassCastException; with a
                    // repeated key the last value wins.
                    String k = (String) read();
                    ws();
                    if (s.charAt(i++) != ':') {
                        throw new IllegalArgumentException("Expected ':' at " + (i - 1));
                    }
                    m.put(k, read());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("Expected '}' at " + (i - 1));
                }
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(read());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("Expected ']' at " + (i - 1));
                }
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                // An unterminated string runs to the end and throws
                // StringIndexOutOfBoundsException.
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': b.append('\n'); break;
                            case 't': b.append('\t'); break;
                            case 'r': b.append('\r'); break;
                            case 'b': b.append('\b'); break;
                            case 'f': b.append('\f'); break;
                            // Reads four hex digits as one UTF-16 unit; a surrogate pair arrives
                            // as two escapes and joins in the builder.
                            case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            // Any other escaped character, including quote, backslash and slash,
                            // is kept as is.
                            default: b.append(e);
                        }
                    } else {
                        b.append(ch);
                    }
                }
                i++;
                return b.toString();
            }
            // Literals match by prefix only, so truex reads true and then fails on the text after
            // it.
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            // Takes a run of sign, digit, dot and exponent characters without checking JSON's
            // number grammar; parseLong or parseDouble then rejects bad runs such as 1-2 with
            // NumberFormatException.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("Unexpected character '" + c + "' at " + start);
            }
            // Whole numbers become Long, so 3 and 3.0 come back as different types.
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        /**
         * Writes compact JSON with no spaces; maps keep their iteration order, and the responses
         * here are built from LinkedHashMap.
         */
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            // null, booleans and numbers are written with toString.
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    // Keys go through toString and are then written as quoted strings.
                    write(e.getKey().toString(), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else {
                // Strings and any other object are written as a quoted string of their toString.
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }
}
