package no.calvadex.mobile.model.zonemap;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One owner's map: a background image, a text layer, and one tile bitmap per zone, drawn in that
 * stacking order by ZoneMapUiBuilder.
 */
public final class ZoneMap {
    final int ownerId;
    final Bitmap background;
    final Bitmap text;
    final List<ZoneTile> tiles;

    public ZoneMap(final int ownerId, final Bitmap background, final Bitmap text, final List<ZoneTile> tiles) {
        Intrinsics.checkNotNullParameter(background, "background");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(tiles, "tiles");
        this.ownerId = ownerId;
        this.background = background;
        this.text = text;
        this.tiles = tiles;
    }
}
