package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.PickZoneOnMapActivity;
import no.calvadex.mobile.model.zonemap.ZoneMapFileHandler;
import no.calvadex.mobile.view.zoneMap.ZoneBitmapView;
import no.calvadex.mobile.view.zoneMap.ZoneTileView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 2: the stop and zone picker: search, an unknown name, the picked stop returned and kept in history;
 * the zone map: a tapped zone becomes the ticket machine's from zone.
 */
@RunWith(RobolectricTestRunner.class)
public class PickLocationTest {

    private static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) b.append(BuyFlow.texts(list.getChildAt(i)));
        return b.toString();
    }

    private static Activity picker(MainActivity main, int mode) throws Exception {
        return BuyFlow.open(PickLocationFragment.createActivityIntent(main, mode, null, null));
    }

    @Test
    public void searchFindsStopsAnUnknownNameNothingAndAPickIsReturnedAndRemembered() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity stops = picker(main, 1);
        RecyclerView hits = BuyFlow.search(stops, "torg");
        String found = rows(hits);
        assertTrue(found, found.contains("Torget") && found.contains("Vestli torg") && !found.contains("Nordby"));

        BuyFlow.search(stops, "Nowhere at all");
        assertTrue(BuyFlow.await(() -> hits.getChildCount() == 0));

        BuyFlow.search(stops, "Torget");
        assertTrue(BuyFlow.await(() -> hits.getChildCount() == 1));
        hits.getChildAt(0).findViewById(R.id.location_grp).performClick();
        BuyFlow.idle();
        assertTrue(stops.isFinishing());
        Intent result = Shadows.shadowOf(stops).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(stops).getResultCode());
        assertTrue(result.getExtras().toString(), result.getBundleExtra("AbstractPickedZoneStop").toString().contains("1002"));

        // the next search without text starts with the stop picked before
        Activity again = picker(main, 1);
        RecyclerView history = again.findViewById(R.id.recycler_view);
        BuyFlow.await(() -> {
            history.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            history.layout(0, 0, 480, 800);
            return history.getChildCount() > 0;
        });
        assertTrue(rows(history), rows(history).startsWith("Torget"));
    }

    @Test
    public void theZonePickerSearchesZones() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity zones = picker(main, 2);
        String found = rows(BuyFlow.search(zones, "Nord"));
        assertTrue(found, found.contains("Nordby") && !found.contains("Sentrum"));
    }

    /** The stand-in network's zones, as the map shows them: cells of a 3 x 3 grid of 100 px squares. */
    private static final String[] MAP_ZONES = {"Sentrum", "Nordby", "Sorvik", "Ostmark", "Vestli", "Fjellstad", "Dalen"};

    /**
     * The zone map of owner 109 as ZoneMapCache leaves it in files/zonemap-109/ (background, text layer, one
     * tile per zone, each the size of the background and see-through outside its zone). The app renders these
     * files from the PDFs of its zonemap.json; PdfRenderer has no native part under Robolectric, so the test
     * writes the rendered files the same way (Bitmap.compress) instead.
     */
    private static void writeRenderedZoneMap(Context context) throws Exception {
        writeLayer(ZoneMapFileHandler.getBackgroundFile(context, 109), -1, 0xffeeeeee);
        writeLayer(ZoneMapFileHandler.getTextFile(context, 109), -1, 0);
        for (int i = 0; i < MAP_ZONES.length; i++) {
            writeLayer(ZoneMapFileHandler.getTileFile(context, 109, MAP_ZONES[i]), i, 0xff3366cc);
        }
    }

    private static void writeLayer(File file, int cell, int color) throws Exception {
        int w = 300, h = 300;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (cell < 0 || x / 100 + 3 * (y / 100) == cell) pixels[y * w + x] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
        }
    }

    private static ZoneTileView tile(ViewGroup map, String zone) {
        for (int i = 0; i < map.getChildCount(); i++) {
            View v = map.getChildAt(i);
            if (v instanceof ZoneTileView && zone.equals(((ZoneTileView) v).getZoneName())) return (ZoneTileView) v;
        }
        return null;
    }

    @Test
    public void aZoneTappedOnTheMapBecomesTheTicketMachinesFromZone() throws Exception {
        MainActivity main = BuyFlow.startMain();
        // the map shows the zones the app has in its zone list, filled by a zone search before
        Activity zones = picker(main, 2);
        BuyFlow.search(zones, "Nord");
        zones.finish();
        while (Shadows.shadowOf(main.getApplication()).getNextStartedActivity() != null) BuyFlow.idle();
        Activity machine = BuyFlow.openTicketMachine(main, 1);
        writeRenderedZoneMap(main);
        ((TabLayout) machine.findViewById(R.id.tab_layout)).getTabAt(1).select();
        BuyFlow.idle();
        machine.findViewById(R.id.from_zone_grp).performClick();
        ShadowActivity.IntentForResult request = BuyFlow.nextForResult(machine);
        assertEquals(PickZoneOnMapActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity mapScreen = BuyFlow.open(request.intent);
        ViewGroup map = mapScreen.findViewById(R.id.layout_root);
        if (!BuyFlow.await(() -> tile(map, "Nordby") != null)) throw new AssertionError("no zone map:\n" + BuyFlow.dump(map));

        // a tap in Nordby's square, on the map's background layer (the layer that takes touches)
        ZoneTileView nordby = tile(map, "Nordby");
        float x = nordby.getPosition().offsetX + 150, y = nordby.getPosition().offsetY + 50;
        long now = SystemClock.uptimeMillis();
        View background = null;
        for (int i = map.getChildCount() - 1; i >= 0; i--) {
            if (map.getChildAt(i) instanceof ZoneBitmapView && !(map.getChildAt(i) instanceof ZoneTileView)) background = map.getChildAt(i);
        }
        background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        background.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(BuyFlow.await(mapScreen::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(mapScreen).getResultCode());

        BuyFlow.deliver(machine, request, mapScreen);
        String fromZone = BuyFlow.texts(machine.findViewById(R.id.from_zone_row));
        assertTrue(fromZone, fromZone.contains("Nordby"));
        // with the from zone the price is asked: the server's profiles come
        ViewGroup profiles = machine.findViewById(R.id.profiles_grp);
        assertTrue(BuyFlow.await(() -> profiles.getChildCount() > 0));
    }
}
