/*
 * Pairs a zone name with its tile bitmap; ZoneMapUiBuilder matches zones by exact, case-sensitive
 * comparison of this name.
 */
package no.calvadex.mobile.model.zonemap;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

public final class ZoneTile {
    final String zoneName;
    final Bitmap tile;

    public ZoneTile(final String zoneName, final Bitmap tile) {
        Intrinsics.checkNotNullParameter(zoneName, "zoneName");
        Intrinsics.checkNotNullParameter(tile, "tile");
        this.zoneName = zoneName;
        this.tile = tile;
    }
}
