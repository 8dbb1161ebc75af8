/*
 * Returns zone-less LocalDateTime values for the current time and for an epoch-millis instant as
 * seen in Europe/Oslo. The zone is resolved once when the class loads and is shared by both
 * methods.
 */
package no.calvadex.mobile.i.datetime;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import kotlin.jvm.internal.Intrinsics;

public final class OsloTimeKt {
    private static final ZoneId osloZone;

    public static final LocalDateTime nowInOslo() {
        LocalDateTime now = LocalDateTime.now(osloZone);
        Intrinsics.checkNotNull(now);
        return now;
    }

    public static final LocalDateTime atMillisInOslo(long millis) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), osloZone);
        Intrinsics.checkNotNull(time);
        return time;
    }

    static {
        ZoneId zone = ZoneId.of("Europe/Oslo");
        Intrinsics.checkNotNull(zone);
        osloZone = zone;
    }
}
