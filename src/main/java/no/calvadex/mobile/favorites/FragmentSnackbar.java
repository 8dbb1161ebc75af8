/*
 * Inspects an NFC travel card, DESFire or Ultralight, by running a NodClient session over it and
 * returns the Inspection that the session's listener collected. createSession builds a new client
 * for each call. It sets a TicketCardConfig context for the resolved instance name, the current
 * Environment's base URL, an NfcMediaHandler transport, an error callback and the caller's
 * listener as receipt handler. Each inspect method then attaches its card reader as the client's
 * frame transceiver, connects it to the tag, runs a named inspection group and reads the result
 * back from that listener. Connect failures and NodExceptions become CodeException 5026, the same
 * code checkReaderError throws.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.nfc.Tag;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import no.cytetec.client.NodClient;
import no.cytetec.client.NodContext;
import no.cytetec.client.NodException;
import no.a.a.service.FrameTransceiver;
import no.a.a.service.HttpTransport;
import no.a.a.service.MetricsReporter;
import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.model.media.MediaType;
import no.calvadex.nfc.DesfireReader;
import no.calvadex.nfc.NfcMediaHandler;
import no.calvadex.nfc.UltralightReader;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.ticket.config.InspectMediumListenerImpl;
import no.calvadex.mobile.ticket.config.TicketCardConfig;
import no.calvadex.mobile.util.Logger;

/**
 * Inspects DESFire and Ultralight travel cards through the NOD client.
 */
public final class FragmentSnackbar {

    /**
     * The helper's methods are static, so this instance is not needed to call them.
     */
    public static final InspectorHelper companion = new InspectorHelper();

    public static final class InspectorHelper {

        private InspectorHelper() {
        }

        /**
         * The listener passed in becomes the receipt handler, and the inspect methods later read
         * their result from that same object, so each inspection needs its own listener and
         * client.
         */
        private static NodClient createSession(Context context, MetricsReporter receiptHandler) {
            String selectedInstanceName = resolveSelection(context);
            NodClient nodClient = new NodClient((NodContext) new TicketCardConfig(context, selectedInstanceName));
            nodClient.baseUrl = Environment.current().enturNodUrl;
            nodClient.listener = (HttpTransport) new NfcMediaHandler(context);
            // Forwards all five callback arguments to checkReaderError, which does not use the
            // client argument.
            nodClient.store = (errorCodeSpace, errorCode, requestId, messages, client) ->
                    checkReaderError(errorCodeSpace, errorCode, requestId, messages, client);
            nodClient.receiptHandler = receiptHandler;
            return nodClient;
        }

        private static String resolveSelection(Context context) {
            InstanceNamePrefs.InstanceNamePrefsHelper instanceNamePrefsHelper = InstanceNamePrefs.Companion;
            String instanceName = InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context);
            // An empty stored name makes the code call getInstanceId, ignore its return value and
            // read the prefs again. The result is whatever is stored after that call, which may
            // still be empty.
            if (instanceName.length() == 0) {
                SecurityServiceManager.getInstanceId(context);
                return InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context);
            }
            return instanceName;
        }

        /**
         * Only code spaces starting with "NOD.5" are handled, case-sensitively. "NOD.503" logs
         * every message and throws CodeException 5026. "NOD.4", "nod.5" or null return without
         * effect.
         */
        private static final void checkReaderError(String backendErrorCodeSpace, long backendErrorCode, long requestId, List list, NodClient nodClient) {
            if (backendErrorCodeSpace != null && kotlin.text.StringsKt.startsWith(backendErrorCodeSpace, "NOD.5", false)) {
                for (String message : (List<String>) list) {
                    Logger.logWarning("TravelCardManager", message);
                }
                throw new CodeException((Throwable) null, 5026);
            }
        }

        static Inspection inspectDesfire(Context context, Tag tag) {
            Inspection inspectedMedia;
            DesfireReader desfireReader = new DesfireReader();
            InspectMediumListenerImpl inspectMediumListenerImpl = new InspectMediumListenerImpl();
            NodClient createSession = createSession(context, (MetricsReporter) inspectMediumListenerImpl);
            // The zone entry is stored as the long 8 in the client context before the session
            // runs.
            createSession.context.putLong(NodContext.zone, (long) 8);
            createSession.config = (FrameTransceiver) desfireReader;
            // The reader is connected before the inspection group runs. Any exception from
            // connect, checked or not, becomes CodeException 5026 with the cause kept.
            try {
                desfireReader.connect(tag);
            } catch (Exception e) {
                throw new CodeException((Throwable) e, 5026);
            }
            // Only NodException is converted here. Other runtime exceptions from pickupWithGroupId
            // or toXml propagate unchanged.
            try {
                createSession.pickupWithGroupId("staticDesfireInspection");
                createSession.toXml();
            } catch (NodException e) {
                throw new CodeException((Throwable) e, 5026);
            }
            // The result is read from the listener that createSession installed as receipt handler
            // for this run.
            inspectedMedia = inspectMediumListenerImpl.getResult();
            inspectedMedia.mediaType = MediaType.DESFIRE;
            Intrinsics.checkNotNullExpressionValue((Object) inspectedMedia, "inspectedMedia");
            return inspectedMedia;
        }

        static Inspection inspectUltralight(Context context, Tag tag) {
            Inspection inspectedMedia;
            String eCardNumber;
            UltralightReader ultralightReader = new UltralightReader();
            InspectMediumListenerImpl inspectMediumListenerImpl = new InspectMediumListenerImpl();
            NodClient createSession = createSession(context, (MetricsReporter) inspectMediumListenerImpl);
            createSession.context.putLong(NodContext.zone, (long) 8);
            createSession.config = (FrameTransceiver) ultralightReader;
            // Ultralight follows the same order as DESFire: set the zone, attach the reader,
            // connect, then run the "staticULInspection" group.
            try {
                ultralightReader.connect(tag);
            } catch (Exception e) {
                throw new CodeException((Throwable) e, 5026);
            }
            try {
                createSession.pickupWithGroupId("staticULInspection");
                createSession.toXml();
            } catch (NodException e) {
                throw new CodeException((Throwable) e, 5026);
            }
            inspectedMedia = inspectMediumListenerImpl.getResult();
            // After the type is set, the card number comes from the tag id. For example, id bytes
            // 00 00 00 00 00 00 2A give 42, printed as 0000000000000042. The width is only a
            // minimum, so values of 10^16 or more print with 17 digits. An id shorter than seven
            // bytes makes the indexing throw ArrayIndexOutOfBoundsException.
            inspectedMedia.mediaType = MediaType.ULTRALIGHT;
            // The 7-byte tag id, read as a big-endian number and zero-padded to 16 digits
            eCardNumber = String.format(Locale.US, "%016d", Arrays.copyOf(new Object[]{Long.valueOf(ByteBuffer.wrap(new byte[]{0, tag.getId()[0], tag.getId()[1], tag.getId()[2], tag.getId()[3], tag.getId()[4], tag.getId()[5], tag.getId()[6]}).getLong())}, 1));
            Intrinsics.checkNotNullExpressionValue((Object) eCardNumber, "format(locale, format, *args)");
            inspectedMedia.ecardNumber = eCardNumber;
            Intrinsics.checkNotNullExpressionValue((Object) inspectedMedia, "inspectedMedia");
            return inspectedMedia;
        }
    }
}
