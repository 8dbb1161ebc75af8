/*
 * Builds and drives a zone map inside a given ViewGroup: a background view, one hidden view per
 * zone tile, and a text layer on top, all given one shared MapOffset. The constructor derives the
 * offset's origin and starting position, centering the selected zone or the whole map, then adds
 * the views in stacking order and wires touch handling. Scrolling moves the shared offset within
 * clamp limits and redraws every child. A single tap hit-tests the tiles, reports the zone through
 * onZonePicked and shows the matching tile. showAutoDetectedZone loads a zone's position image off
 * the main thread and adds it on top.
 */
package no.calvadex.mobile.model.zonemap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.ViewGroupKt;
import no.calvadex.mobile.view.zoneMap.ZoneBitmapView;
import no.calvadex.mobile.view.zoneMap.ZoneTileView;

public final class ZoneMapUiBuilder {
    private final ZoneMap zoneMap;
    final kotlin.jvm.functions.Function1<String, Unit> onZonePicked;
    /**
     * Pixel height of the selected zone plus a 16 dp margin, set by findZoneCenter; zero until
     * that runs, and read in the constructor to place the zone vertically.
     */
    public int zoneHeight;
    public final ViewGroup parentView;
    /**
     * Given to every view this class adds, so changing it here moves the whole map at once.
     */
    private final MapOffset offset;
    /**
     * The background view; it alone receives touch events and supplies the image matrix used by
     * hitTestZone.
     */
    private final ZoneBitmapView imageView;
    public final List<ZoneTileView> zoneViews;
    private final androidx.core.view.GestureDetectorCompat gestureDetector;
    public static final Companion Companion = new Companion((byte) 0);
    private static final String TAG = ZoneMapUiBuilder.class.getName();

    public ZoneMapUiBuilder(ViewGroup parentViewGroup, ZoneMap zoneMap, PickedZoneStop selectedZone, boolean touchEnabled, kotlin.jvm.functions.Function1<? super String, Unit> onZonePicked) {
        Intrinsics.checkNotNullParameter(parentViewGroup, "parentViewGroup");
        Intrinsics.checkNotNullParameter(zoneMap, "zoneMap");
        Intrinsics.checkNotNullParameter(onZonePicked, "onZonePicked");
        this.parentView = parentViewGroup;
        this.zoneMap = zoneMap;
        this.onZonePicked = (kotlin.jvm.functions.Function1<String, Unit>) onZonePicked;
        Context context = parentViewGroup.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "parentViewGroup.context");
        float margin = Locales.dpToPx(context, 16);
        // The origin is the larger of the margin and half the spare space, and also the largest
        // offset the clamps allow; it uses the parent's size at this moment. Example: parent 1000
        // px wide, background 600, margin 48 give origin 200 and clamp range [200, 200], so a
        // narrow map stays centered; a 1500 background gives origin 48 and range [-548, 48].
        this.offset = new MapOffset(Math.max(margin, (float) (this.parentView.getWidth() - this.zoneMap.background.getWidth()) / 2.0F), Math.max(margin, (float) (this.parentView.getHeight() - this.zoneMap.background.getHeight()) / 2.0F));
        String zoneName;
        if ((selectedZone == null ? null : selectedZone.getLabel()) != null) {
            zoneName = selectedZone.getLabel();
            Intrinsics.checkNotNullExpressionValue((Object) zoneName, "selectedZone.zoneName");
            // findZoneCenter also sets zoneHeight, so it must run before visibleHeight is chosen;
            // a missing or fully transparent tile returns null and leaves the offset at its
            // origin.
            Pair<Integer, Integer> center = this.findZoneCenter(zoneName);
            if (center != null) {
                int visibleHeight;
                if (this.zoneHeight > this.parentView.getHeight()) {
                    visibleHeight = this.zoneHeight;
                } else {
                    visibleHeight = this.parentView.getHeight();
                }

                MapOffset mapOffset = this.offset;
                // W - W/2 is W/2, so this puts the zone's center at the parent's middle: width
                // 1000 and center x 700 give -200 before clamping.
                mapOffset.offsetX = this.clampX(-((Number) center.getFirst()).intValue() + (float) this.parentView.getWidth() - (float) this.parentView.getWidth() / 2.0F);
                // With the larger of zoneHeight and the parent height, a zone taller than the
                // parent lands with its top about half the margin below the parent's top instead
                // of being cut off at both ends.
                mapOffset.offsetY = this.clampY(-((Number) center.getSecond()).intValue() + (float) visibleHeight - (float) visibleHeight / 2.0F);
            }
        } else {
            // Centers the map on the parent without clamping; a selected zone whose label is null
            // also lands here.
            this.offset.offsetX = -(this.zoneMap.background.getWidth() - this.parentView.getWidth()) / 2.0F;
            this.offset.offsetY = -(this.zoneMap.background.getHeight() - this.parentView.getHeight()) / 2.0F;
        }

        Context viewContext = this.parentView.getContext();
        Intrinsics.checkNotNullExpressionValue(viewContext, "context");
        this.imageView = this.addImageView(viewContext, this.zoneMap.background);

        Iterable<ZoneTile> tiles = (Iterable<ZoneTile>) this.zoneMap.tiles;
        Collection<ZoneTileView> tileViews = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tiles, 10));

        for (ZoneTile tile : tiles) {
            String tileZoneName = tile.zoneName;
            Bitmap tileBitmap = tile.tile;
            ZoneTileView tileView = new ZoneTileView(viewContext, tileZoneName, tileBitmap, this.offset);
            this.parentView.addView((View) tileView);
            // Tiles start as View.GONE (8) until selectZone reveals one; adding them between
            // background and text keeps the text layer above them.
            tileView.setVisibility(8);
            tileViews.add(tileView);
        }

        this.zoneViews = (List<ZoneTileView>) tileViews;
        // Added after every tile so the text layer stacks above all of them.
        this.addImageView(viewContext, this.zoneMap.text);
        String selectedZoneName;
        if (selectedZone != null) {
            selectedZoneName = selectedZone.getLabel();
            if (selectedZoneName != null) {
                // Runs after all tile views exist, since selectZone acts only on zoneViews.
                this.selectZone(selectedZoneName);
            }
        }

        if (touchEnabled) {
            ZoneMapUiBuilder self = this;
            // Only the background view forwards touches to the gesture detector; without
            // touchEnabled the detector is built but never fed.
            this.imageView.setOnTouchListener((view, event) -> onImageTouch(self, view, event));
        }

        androidx.core.view.GestureDetectorCompat detector = new androidx.core.view.GestureDetectorCompat(this.parentView.getContext(), (GestureDetector.OnGestureListener) (new GestureDetector.OnGestureListener() {

            @Override
            public final void onShowPress(MotionEvent event) {
            }

            @Override
            public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
                // distanceX and distanceY are previous position minus current, so subtracting
                // moves the map with the finger; clamping afterwards keeps the margin limits of
                // clampX and clampY.
                ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetX -= distanceX;
                ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetY -= distanceY;
                ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetX = ZoneMapUiBuilder.clampXFor(ZoneMapUiBuilder.this, ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetX);
                ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetY = ZoneMapUiBuilder.clampYFor(ZoneMapUiBuilder.this, ZoneMapUiBuilder.getOffset(ZoneMapUiBuilder.this).offsetY);

                // Every child is redrawn because all of them were given this one offset.
                for (View child : ViewGroupKt.children(ZoneMapUiBuilder.getParentView(ZoneMapUiBuilder.this))) {
                    child.invalidate();
                }

                return true;
            }

            @Override
            public final void onLongPress(MotionEvent event) {
            }

            @Override
            public final boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
                // Returning false ignores flings, so the map stops when the finger lifts.
                return false;
            }

            @Override
            public final boolean onDown(MotionEvent event) {
                // Must return true: the touch listener hands this result back, and false on the
                // down event would keep the rest of the gesture from reaching the view.
                return true;
            }

            @Override
            public final boolean onSingleTapUp(MotionEvent event) {
                Intrinsics.checkNotNullParameter(event, "e");
                ZoneTileView tappedZone = ZoneMapUiBuilder.hitTestZone(ZoneMapUiBuilder.this, event);
                if (tappedZone != null) {
                    ZoneMapUiBuilder.this.onZonePicked.invoke(tappedZone.getZoneName());
                    // onZonePicked runs before selectZone, so during the callback the previously
                    // shown tile is still visible.
                    ZoneMapUiBuilder.this.selectZone(tappedZone.getZoneName());

                    return true;
                }
                return false;
            }
        }));
        // With long press off, a finger held still before dragging still produces scroll events.
        detector.setIsLongpressEnabled(false);
        this.gestureDetector = detector;
    }

    /** The tile views, under the name PickZoneOnMapFragment reads. */
    public final List<ZoneTileView> getTiles() {
        return zoneViews;
    }

    /** The view group holding the map's views, under the name PickZoneOnMapFragment reads. */
    public final ViewGroup getContainer() {
        return parentView;
    }

    /**
     * Static bridges the anonymous gesture listener uses to reach private members.
     */
    public static final float clampXFor(ZoneMapUiBuilder zoneMapView, float x) {
        return zoneMapView.clampX(x);
    }

    public static final ViewGroup getParentView(ZoneMapUiBuilder zoneMapView) {
        return zoneMapView.parentView;
    }

    public static final ZoneBitmapView addImageViewFor(ZoneMapUiBuilder zoneMapView, Context context, Bitmap bitmap) {
        return zoneMapView.addImageView(context, bitmap);
    }

    public static final float clampYFor(ZoneMapUiBuilder zoneMapView, float y) {
        return zoneMapView.clampY(y);
    }

    public static final MapOffset getOffset(ZoneMapUiBuilder zoneMapView) {
        return zoneMapView.offset;
    }

    private static final boolean onImageTouch(ZoneMapUiBuilder zoneMapView, View view, MotionEvent event) {
        return zoneMapView.gestureDetector.onTouchEvent(event);
    }

    private final float clampX(float x) {
        // Keeps x between parentWidth - backgroundWidth - originX and originX, so the map can move
        // until originX pixels of margin show beyond its left or right edge.
        return kotlin.ranges.RangesKt.coerceAtLeast(kotlin.ranges.RangesKt.coerceAtMost(x, this.offset.originX), (float) this.parentView.getWidth() - this.zoneMap.background.getWidth() - this.offset.originX);
    }

    private final float clampY(float y) {
        // The same rule vertically, using originY and the heights.
        return kotlin.ranges.RangesKt.coerceAtLeast(kotlin.ranges.RangesKt.coerceAtMost(y, this.offset.originY), (float) this.parentView.getHeight() - this.zoneMap.background.getHeight() - this.offset.originY);
    }

    private final ZoneBitmapView addImageView(Context context, Bitmap bitmap) {
        // Each view receives the shared offset and stacks above every view added before it.
        ZoneBitmapView bitmapView = new ZoneBitmapView(context, bitmap, this.offset);
        this.parentView.addView((View) bitmapView);
        return bitmapView;
    }

    public final void selectZone(String zoneName) {
        Intrinsics.checkNotNullParameter(zoneName, "zoneName");

        // Names are compared exactly: an unknown name hides every tile, and every tile with an
        // equal name is shown.
        for (ZoneTileView zoneView : (Iterable<ZoneTileView>) this.zoneViews) {
            boolean selected;
            if (Intrinsics.areEqual((Object) zoneView.getZoneName(), (Object) zoneName)) {
                selected = true;
            } else {
                selected = false;
            }

            byte visibility;
            if (selected) {
                // 0 is View.VISIBLE and 8 is View.GONE.
                visibility = 0;
            } else {
                visibility = 8;
            }

            zoneView.setVisibility(visibility);
        }

    }

    public final void showAutoDetectedZone(StopsNearbyZone autoDetectedZone) {
        if (autoDetectedZone != null) {
            String zoneName = autoDetectedZone.zoneName;
            // A null or empty zone name, or no tile with that exact name, leaves the map
            // unchanged.
            if (zoneName != null && zoneName.length() > 0) {
                zoneName = autoDetectedZone.zoneName;
                Intrinsics.checkNotNullExpressionValue((Object) zoneName, "if (autoDetectedZone?.zo\u2026Zone.zoneName else return");
                Iterable tiles = (Iterable) this.zoneMap.tiles;
                Object match = null;

                for (Object candidate : tiles) {
                    if (Intrinsics.areEqual((Object) ((ZoneTile) candidate).zoneName, (Object) zoneName)) {
                        match = candidate;
                        break;
                    }
                }

                ZoneTile tile = (ZoneTile) match;
                if (tile != null) {
                    Context context = this.parentView.getContext();
                    Intrinsics.checkNotNullExpressionValue((Object) context, "parentViewGroup.context");
                    PosLoaderTask task = new PosLoaderTask(context);
                    Pair[] params = new Pair[]{new Pair<>(this.zoneMap, tile)};
                    // Decoding runs in the background; each call adds one more view when it
                    // finishes, and earlier ones stay.
                    task.execute(params);
                    return;
                }
                return;
            }
        }
    }

    private final Pair<Integer, Integer> findZoneCenter(String zoneName) {
        long startTime = SystemClock.elapsedRealtime();
        Iterable tiles = (Iterable) this.zoneMap.tiles;
        Object match = null;

        for (Object candidate : tiles) {
            if (Intrinsics.areEqual((Object) ((ZoneTile) candidate).zoneName, (Object) zoneName)) {
                match = candidate;
                break;
            }
        }

        ZoneTile tile = (ZoneTile) match;
        Bitmap bitmap;
        if (tile == null) {
            bitmap = null;
        } else {
            bitmap = tile.tile;
        }

        if (bitmap == null) {
            return null;
        }

        // Copies the whole tile into an int array of width times height entries and scans it in
        // row order from both ends.
        int pixelCount = bitmap.getHeight() * bitmap.getWidth();
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // first non-transparent pixel, 1-based
        Pair<Integer, Integer> first = null;
        for (int index = 0; index < pixelCount; index++) {
            if (pixels[index] != 0) {
                // Row-major index to coordinates: x is the index modulo the width, y the index
                // divided by the width.
                first = new Pair<>(index % bitmap.getWidth() + 1, index / bitmap.getWidth() + 1);
                break;
            }
        }

        // last non-transparent pixel, 1-based
        Pair<Integer, Integer> last = null;
        for (int index = pixelCount - 1; index >= 0; index--) {
            if (pixels[index] != 0) {
                last = new Pair<>(index % bitmap.getWidth() + 1, index / bitmap.getWidth() + 1);
                break;
            }
        }

        if (first != null && last != null) {
            int firstX = ((Number) first.getFirst()).intValue();
            int firstY = ((Number) first.getSecond()).intValue();
            int lastX = ((Number) last.getFirst()).intValue();
            int lastY = ((Number) last.getSecond()).intValue();
            // Example: width 10, first non-zero index 23 gives (4, 3), last index 87 gives (8, 9),
            // so the center is (6, 6) and zoneHeight is 6 plus the margin. The y values span the
            // zone's top and bottom rows, while x is the midpoint of only those two pixels, not of
            // the zone's widest extent.
            Pair<Integer, Integer> center = new Pair<>(firstX + (lastX - firstX) / 2, firstY + (lastY - firstY) / 2);
            this.zoneHeight = lastY - firstY + Locales.dpToPx(this.parentView.getContext(), 16);
            Logger.logInfo(TAG, "Found center of " + zoneName + " at " + ((Number) center.getFirst()).intValue() + 'x' + ((Number) center.getSecond()).intValue() + " in " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            return center;
        }

        return null;
    }

    public static final ZoneTileView hitTestZone(ZoneMapUiBuilder zoneMapView, MotionEvent event) {
        Matrix inverse = new Matrix();
        // Inverting the background's image matrix maps the touch point into bitmap coordinates
        // before each tile's own offset is subtracted.
        zoneMapView.imageView.getImageMatrix().invert(inverse);
        float[] point = new float[]{event.getX(), event.getY()};
        inverse.mapPoints(point);

        // Hidden tiles are tested too, so a tap can pick any zone; the first tile in list order
        // with a non-zero pixel under the point wins.
        for (ZoneTileView zoneView : (Iterable<ZoneTileView>) zoneMapView.zoneViews) {
            int x = (int) point[0] - (int) zoneView.getPosition().offsetX;
            int y = (int) point[1] - (int) zoneView.getPosition().offsetY;
            if (x > 0 && x < zoneView.getBitmap().getWidth()
                    && y > 0 && y < zoneView.getBitmap().getHeight()
                    && zoneView.getBitmap().getPixel(x, y) != 0) {
                return zoneView;
            }
        }

        return null;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    /**
     * An inner class, so onPostExecute can add the result to this builder's parent view.
     */
    private final class PosLoaderTask extends AsyncTask {
        private final Context context;

        public PosLoaderTask(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
        }

        @Override
        public final Object doInBackground(Object[] args) {
            Pair[] params = (Pair[]) args;
            Intrinsics.checkNotNullParameter(params, "params");
            // params[0] carries the ZoneMap in first and the ZoneTile in second.
            int ownerId = ((ZoneMap) params[0].getFirst()).ownerId;
            String zoneName = ((ZoneTile) params[0].getSecond()).zoneName;
            ZoneMapFileHandler fileHandler = ZoneMapFileHandler.INSTANCE;
            Context taskContext = this.context;
            Intrinsics.checkNotNullParameter(taskContext, "context");
            Intrinsics.checkNotNullParameter(zoneName, "zoneName");
            // Resolves the position file at the current font scale, as getPosFile names it.
            String path = ZoneMapFileHandler.getPosFile(taskContext, ownerId, zoneName).getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue((Object) path, "getPosFile(context, owne\u2026d, zoneName).absolutePath");
            // decodeFile returns null for a missing or unreadable position file, which the
            // following check rejects by throwing inside the background task.
            Bitmap bitmap = ZoneMapFileHandler.decodeBitmap(path);
            Intrinsics.checkNotNullExpressionValue(bitmap, "ZoneMapFileHandler.readP\u2026ntext, ownerId, zoneName)");
            return bitmap;
        }

        @Override
        public final void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            Intrinsics.checkNotNullParameter(bitmap, "result");
            Context parentContext = parentView.getContext();
            if (parentContext == null) {
            } else {
                // Runs on the main thread; the new view stacks above the text layer and every
                // earlier view.
                ZoneMapUiBuilder.this.addImageView(parentContext, bitmap);
            }
        }
    }
}
