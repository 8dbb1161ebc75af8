package no.calvadex.mobile.view.zoneMap;

import android.content.Context;
import android.graphics.Bitmap;

import no.calvadex.mobile.model.zonemap.MapOffset;

/**
 * The tile of one zone, drawn over the map background when the zone is selected.
 */
public class ZoneTileView extends ZoneBitmapView {
    private final String zoneName;

    public ZoneTileView(Context context, String zoneName, Bitmap bitmap, MapOffset position) {
        super(context, bitmap, position);
        this.zoneName = zoneName;
    }

    public final String getZoneName() {
        return zoneName;
    }
}
