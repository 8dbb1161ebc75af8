package no.calvadex.mobile.error;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exceptions located by endpoint, as an enriched form of {@link CodeException}
 * for details of the location.
 */
public class EndpointException extends CodeException {

    public final String path;

    public EndpointException(int code, String endpointPart) {
        this(null, code, endpointPart);
    }

    public EndpointException(Throwable cause, int code, String endpointPart) {
        super(cause, code);
        // Null when endpointPart is null or holds no letter-only two-segment path.
        path = extractPath(endpointPart);
    }

    /**
     * A simple path extractor, to find a path in the URI.
     *
     * @param url an URL to match against
     * @return the found URL path, or null if none was matched.
     */
    public static String extractPath(String url) {
        final String part = "[a-zA-Z]*";
        String path = null;
        if (url != null) {
            // Takes the first two letter-only segments. For example "/api/tickets/buy" matches
            // "/api/tickets/", which is returned as "api/tickets". A digit inside a segment stops
            // that match.
            Matcher matcher = Pattern.compile("(/|^)" + part + "/" + part + "(/|\\z)").matcher(url);
            if (matcher.find()) {
                path = matcher.group(0);
            }
        }
        return path == null ? null : path.replaceAll("^/", "").replaceAll("/$", "");
    }

}
