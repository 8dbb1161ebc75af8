/*
 * Supplies the QrCodeProvider with this device's settings: retry, timeout and protocol options, a
 * service id built from the serial number, the current environment's keys, the supported
 * capabilities and a client description string.
 */
package no.calvadex.mobile.ticket.config;

import android.content.Context;
import android.os.Build;

import no.akt.aktbillett.R;
import no.calvadex.mobile.environment.Environment;
import no.cytetec.client.Capability;
import no.cytetec.client.CapabilityMask;
import no.cytetec.client.QrCodeProvider;

public final class TicketCardConfig extends QrCodeProvider {
    private Context context;
    private String serialNumber;

    public TicketCardConfig(Context context, String str) {
        this.context = context;
        this.serialNumber = str;
        setOption(RETRY_COUNT, 3L);
        // 578000 ms is 578 seconds, just under ten minutes.
        setOption(TIMEOUT_MILLIS, Long.valueOf(578000));
        setOption(PROTOCOL_LEVEL, Long.valueOf((long) 9));
    }

    @Override
    public final String getServiceUrl() {
        // Hyphens are removed from the serial, so 12-34-56 is appended as 123456.
        return "RUTERBILLETT_" + this.serialNumber.replaceAll("-", "");
    }

    @Override
    public final String[] getEncodedSegments() {
        return Environment.current().keys;
    }

    @Override
    public final CapabilityMask getCapabilities() {
        return new CapabilityMask(Capability.C16_DESFIRE_APDU, Capability.C25_PARALLEL_EXECUTION, Capability.C14_KEEPALIVE, Capability.C18_SCREEN1, Capability.C31_INSPECTMEDIUM, Capability.C32_INDEPENDENTIMAGE, Capability.C27_MESSAGE, Capability.C34_DESFIRE_APDU_CLIENT_AF, Capability.C7_ULTRALIGHT);
    }

    @Override
    public final String getCompanyKey() {
        // Built from the app name string and the device's Android release, manufacturer and model.
        return this.context.getString(R.string.app_name) + "/6.14.13 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ") no.ioas.nodclient/2.5.0 (org.xmlpull.v1, org.apache.http)";
    }
}
