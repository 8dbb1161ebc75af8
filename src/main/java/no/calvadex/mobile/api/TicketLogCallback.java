/*
 * Fetches ticket JSON from a caller-supplied URL and hands back a parsed JSONObject through
 * element 0 of the caller's array. When Logger.debuggable is set, it first logs a copy in which
 * the Animation and QrCode values are cut to ten characters plus "...". That log line is tagged
 * with ApiLogger's class name.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TicketLogCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final String url;
    /**
     * Single-slot output array. The caller must pass an array of length one or more, or the store
     * in parseResponse throws ArrayIndexOutOfBoundsException.
     */
    final JSONObject[] result;

    @Override
    protected final void parseResponse(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        if (Logger.debuggable) {
            // Shorten the base64 fields before logging the ticket
            final JSONObject jsonobject = new JSONObject(json);
            if (jsonobject.has("Animation")) {
                String animation = jsonobject.getString("Animation");
                // For example, the 14-character value "ABCDEFGHIJKLMN" is logged as
                // "ABCDEFGHIJ...". Values of ten characters or fewer are written back unchanged.
                if (animation.length() > 10) {
                    Intrinsics.checkNotNullExpressionValue(animation, "animation");
                    String animationStart = animation.substring(0, 10);
                    Intrinsics.checkNotNullExpressionValue(animationStart, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    animation = Intrinsics.stringPlus(animationStart, "...");
                }

                jsonobject.put("Animation", animation);
            }

            if (jsonobject.has("QrCode")) {
                String qrCode = jsonobject.getString("QrCode");
                if (qrCode.length() > 10) {
                    Intrinsics.checkNotNullExpressionValue(qrCode, "qrCode");

                    String qrCodeStart = qrCode.substring(0, 10);
                    Intrinsics.checkNotNullExpressionValue(qrCodeStart, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    qrCode = Intrinsics.stringPlus(qrCodeStart, "...");
                }

                jsonobject.put("QrCode", qrCode);
            }

            // toString(4) pretty-prints with four-space indentation.
            Logger.logInfo(ApiLogger.getClassName(), Intrinsics.stringPlus("Ticket data with short base64-data: ", jsonobject.toString(4)));
        }

        // The body is parsed again here, so the stored object keeps the full, untruncated values.
        // A malformed body throws before anything is stored.
        this.result[0] = new JSONObject(json);
    }

    public TicketLogCallback(final ClientInfo clientInfo, final String url, final JSONObject[] result) {
        super(clientInfo, (CharSequence) url);
        this.clientInfo = clientInfo;
        this.url = url;
        this.result = result;
    }
}
