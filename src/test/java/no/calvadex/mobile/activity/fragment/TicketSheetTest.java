/*
 * Drives the new-ticket bottom sheet from MainActivity. The first test finds the sheet by tag,
 * taps the row holding the other-ticket-types label, waits for the PickActionBottomSheet to list
 * product types, checks which are offered, and expects a TicketMachineActivity start after one is
 * tapped. The second pushes a catalog with a single level-2 type into the open sheet and checks
 * that no main button is built while the other-types row stays. Sheets are reached through the
 * fragment manager and polled, because they fill in asynchronously.
 */
package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.pickaction.ActionsSheetFragment;
import no.calvadex.mobile.pickaction.PickActionBottomSheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ticket sheet's "other ticket types" row shows for the catalog's level-2 type that is not the
 * special extending one, and opens the sheet that lists it; the type picked there opens the ticket machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSheetTest {

    @Test
    public void theOtherTicketTypesRowOpensTheWeekendTicket() throws Exception {
        MainActivity main = BuyFlow.startMain();
        main.findViewById(R.id.new_ticket_fab).performClick();
        String other = main.getString(R.string.other_ticket_types);
        // A one-element array lets the lambda keep the found fragment, since a lambda can capture
        // only effectively final locals.
        DialogFragment[] sheet = new DialogFragment[1];
        // The condition checks the fragment, then its view, then the text, so the steps below
        // never meet a null sheet or view.
        assertTrue(BuyFlow.await(() -> (sheet[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_ticket_bottom_sheet")) != null
                && sheet[0].getView() != null && BuyFlow.texts(sheet[0].getView()).contains(other)));
        ViewGroup rows = sheet[0].getView().findViewById(R.id.bottom_options_grp);
        // Every row whose text holds the label is tapped, not only the first.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (BuyFlow.texts(rows.getChildAt(i)).contains(other)) TicketsTestSupport.tap(rows.getChildAt(i));

        // The second sheet is registered under its class name as tag.
        String tag = PickActionBottomSheet.class.getName();
        assertTrue(BuyFlow.await(() -> (sheet[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && sheet[0].getView() != null && ((ViewGroup) sheet[0].getView().findViewById(R.id.product_types_grp)).getChildCount() > 0));
        ViewGroup types = sheet[0].getView().findViewById(R.id.product_types_grp);
        // Both checks pass the list text as message, so a failure shows which types were offered.
        assertTrue(BuyFlow.texts(types), BuyFlow.texts(types).contains("Weekend ticket"));
        assertFalse(BuyFlow.texts(types), BuyFlow.texts(types).contains("30-day ticket"));

        // the picked type opens the ticket machine for it
        for (int i = 0; i < types.getChildCount(); i++)
            if (BuyFlow.texts(types.getChildAt(i)).contains("Weekend ticket")) TicketsTestSupport.tap(types.getChildAt(i));
        // The check allows for nextStarted returning null and prints the intent on failure.
        android.content.Intent next = BuyFlow.nextStarted();
        assertTrue(String.valueOf(next), next != null && next.getComponent().getClassName().endsWith(".TicketMachineActivity"));
    }

    @Test
    public void aCatalogWithoutMainTypesStillListsTheOtherTypes() throws Exception {
        MainActivity main = BuyFlow.startMain();
        main.findViewById(R.id.new_ticket_fab).performClick();
        String other = main.getString(R.string.other_ticket_types);
        ActionsSheetFragment[] sheet = new ActionsSheetFragment[1];
        assertTrue(BuyFlow.await(() -> (sheet[0] = (ActionsSheetFragment) main.getSupportFragmentManager().findFragmentByTag("new_ticket_bottom_sheet")) != null
                && sheet[0].getView() != null && BuyFlow.texts(sheet[0].getView()).contains(other)));

        // only a level-2 type is offered: no main button, the "other ticket types" row stays
        ActionsData data = (ActionsData) CachedData.create(main, CachedData.DataType.ACTIONS);
        data.setJson("{\"Actions\":[{\"Id\":5,\"Purchase\":true,\"PrePurchase\":false,\"PurchaseExt\":false,\"Level\":2,"
                + "\"ZoneType\":\"Radius\",\"MaxCount\":5,\"MaxTotalNrPassengers\":9,\"Name\":\"Weekend ticket\","
                + "\"Desc\":\"Saturday and Sunday\",\"Icon\":3,\"MinNrOfZones\":1,\"MaxNrOfZones\":4,\"ChildFreeWeekend\":false,"
                + "\"FromToPicker\":true,\"ZonePicker\":true,\"ZoneStepper\":true,\"UrlGetDistance\":\"Product/GetDistance/\",\"Modules\":[1]}]}");
        // showActions rebuilds the sheet from this data on the test thread, so its result is
        // checked without waiting.
        ActionsSheetFragment.showActions(sheet[0], data);
        // An empty new_ticket_grp means no main type button was built.
        assertEquals(0, ((ViewGroup) sheet[0].getView().findViewById(R.id.new_ticket_grp)).getChildCount());
        ViewGroup rows = sheet[0].getView().findViewById(R.id.bottom_options_grp);
        assertTrue(BuyFlow.texts(rows), BuyFlow.texts(rows).contains(other));
    }
}
