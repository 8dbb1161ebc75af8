package no.calvadex.mobile.view.zoneMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import no.calvadex.mobile.model.zonemap.MapOffset;

/**
 * Draws one layer of the zone map (background, zone tile or text) at the map's shared offset, so
 * all layers move together when the map is panned.
 */
public class ZoneBitmapView extends AppCompatImageView {
    private final Bitmap bitmap;
    private final MapOffset position;

    public ZoneBitmapView(Context context, Bitmap bitmap, MapOffset position) {
        super(context);
        this.bitmap = bitmap;
        this.position = position;
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final MapOffset getPosition() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, position.offsetX, position.offsetY, null);
        }
    }
}
