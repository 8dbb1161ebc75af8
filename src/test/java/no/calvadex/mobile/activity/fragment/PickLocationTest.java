package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 2: the stop and zone picker: search, an unknown name, the picked stop returned and kept in history. */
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
}
