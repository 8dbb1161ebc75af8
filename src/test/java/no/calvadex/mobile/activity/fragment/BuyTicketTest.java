package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ConfirmPurchaseActivity;
import no.calvadex.mobile.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1: from the main screen's buy button, a ticket type in the sheet, then the ticket machine:
 * stops, a passenger, the price from the server, and on to the confirm screen. Its rules: the price is
 * asked only for a complete route, and passengers stop at their type's and the ticket's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    @Test
    public void aNewUserPicksStopsAndAPassengerAndGetsTheServersPrice() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity machine = BuyFlow.openTicketMachine(main, 1);
        String sheet = BuyFlow.sheetTexts;
        assertTrue(sheet, sheet.contains("24-hour ticket") && sheet.contains(main.getString(R.string.buy_pickup_code_title)));

        TextView next = machine.findViewById(R.id.next_btn);
        assertFalse(next.isEnabled());
        BuyFlow.pickStop(machine, R.id.from_stop_grp, "Torget");
        BuyFlow.pickStop(machine, R.id.to_stop_grp, "Nordby skole");
        // the server counted two zones from Sentrum to Nordby and offers its profiles
        ViewGroup profiles = machine.findViewById(R.id.profiles_grp);
        assertTrue(BuyFlow.await(() -> profiles.getChildCount() == 3));
        assertTrue(BuyFlow.texts(machine.findViewById(R.id.number_of_zones_txt)).contains("2"));
        assertFalse(next.isEnabled());

        profiles.getChildAt(0).findViewById(R.id.plus_btn).performClick();
        TextView price = machine.findViewById(R.id.price_txt);
        assertTrue(BuyFlow.await(() -> price.getText().toString().startsWith("180")));
        assertTrue(next.isEnabled());

        next.performClick();
        Intent confirm = BuyFlow.nextStarted();
        assertEquals(ConfirmPurchaseActivity.class.getName(), confirm.getComponent().getClassName());
        Activity summary = BuyFlow.open(confirm);
        String shown = BuyFlow.texts(summary.findViewById(R.id.confirm_purchase_summary_view));
        assertTrue(shown, shown.contains("24-hour ticket") && shown.contains("1 adult") && shown.contains("180"));
        // "Valid in" is followed by the zones, and the pickup-code info belongs to a pickup-code purchase only
        assertTrue(shown, shown.contains("Sentrum"));
        assertEquals(View.GONE, summary.findViewById(R.id.purchase_for_someone_else_txt).getVisibility());
    }

    @Test
    public void aStopPairWithTwoRoutesAsksForTheViaZoneAndTheViaRowChangesIt() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity machine = BuyFlow.openTicketMachine(main, 1);
        BuyFlow.pickStop(machine, R.id.from_stop_grp, "Dalen gard");
        BuyFlow.pickStop(machine, R.id.to_stop_grp, "Torget");
        // from Dalen to Sentrum the network goes through Sorvik or through Vestli: the app asks which
        pickVia(1);
        View via = machine.findViewById(R.id.via_stop_grp);
        assertEquals(View.VISIBLE, via.getVisibility());
        assertTrue(BuyFlow.texts(via), BuyFlow.texts(via).contains("via Vestli") && !BuyFlow.texts(via).contains("Sorvik"));
        assertTrue(BuyFlow.texts(machine.findViewById(R.id.number_of_zones_txt)).contains("3"));

        // the via row asks again, and the other route is shown
        via.performClick();
        pickVia(0);
        assertTrue(BuyFlow.texts(via), BuyFlow.texts(via).contains("via Sorvik") && !BuyFlow.texts(via).contains("Vestli"));
    }

    /** Picks a route in the route question the ticket machine shows, after checking it offers both. */
    private static void pickVia(int index) throws InterruptedException {
        assertTrue(BuyFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, question.getListView().getAdapter().getCount());
        assertEquals("via Sorvik", question.getListView().getAdapter().getItem(0));
        assertEquals("via Vestli", question.getListView().getAdapter().getItem(1));
        question.getListView().performItemClick(null, index, index);
        BuyFlow.idle();
    }

    /** Taps a passenger type's plus button until it is refused; the count it shows then. */
    private static int addUntilRefused(View picker) {
        View plus = picker.findViewById(R.id.plus_btn);
        for (int i = 0; i < 30 && plus.isEnabled(); i++) plus.performClick();
        // one more tap past the limit changes nothing
        plus.performClick();
        BuyFlow.idle();
        return Integer.parseInt(((TextView) picker.findViewById(R.id.number_txt)).getText().toString());
    }

    @Test
    public void passengersStopAtTheTicketsLimit() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity machine = BuyFlow.openTicketMachine(main, 1);
        BuyFlow.pickStop(machine, R.id.from_stop_grp, "Torget");
        BuyFlow.pickStop(machine, R.id.to_stop_grp, "Nordby skole");
        ViewGroup profiles = machine.findViewById(R.id.profiles_grp);
        assertTrue(BuyFlow.await(() -> profiles.getChildCount() == 3));

        // a 24-hour ticket takes at most 20 passengers of a type and 20 in all
        assertEquals(20, addUntilRefused(profiles.getChildAt(0)));
        assertEquals(0, addUntilRefused(profiles.getChildAt(1)));
        profiles.getChildAt(0).findViewById(R.id.minus_btn).performClick();
        assertEquals(1, addUntilRefused(profiles.getChildAt(1)));
    }

    @Test
    public void withoutAFromStopThePriceIsNotAskedAndTheRowAsksForOne() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity machine = BuyFlow.openTicketMachine(main, 1);
        BuyFlow.pickStop(machine, R.id.to_stop_grp, "Nordby skole");
        String from = BuyFlow.texts(machine.findViewById(R.id.from_stop_row));
        assertTrue(from, from.contains(main.getString(R.string.select_stop)));
        // no zones, passengers or price are offered
        assertTrue(BuyFlow.texts(machine.findViewById(R.id.number_of_zones_txt)).endsWith("-\n"));
        assertEquals(0, ((ViewGroup) machine.findViewById(R.id.profiles_grp)).getChildCount());
        assertFalse(machine.findViewById(R.id.next_btn).isEnabled());
    }
}
