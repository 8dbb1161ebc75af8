/*
 * Runs the home-screen widget from start to finish against a local mobile-services stub. A
 * simulated second phone gives the user two tickets, one valid now and one starting a day later.
 * The widget is then created through Robolectric's AppWidgetManager shadow, and its row factory is
 * taken from TicketWidgetService. The ticket transfers and the factory's data refresh both run
 * through onWorker. tearDown resets the static Billing.paid hook and stops the server, so later
 * tests see neither.
 */
package no.calvadex.mobile.widget;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.receiver.TicketWidgetProvider;
import no.calvadex.mobile.service.ticket.OtherPhone;
import no.calvadex.mobile.service.ticket.TicketWidgetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/** The home-screen widget lists the tickets valid now, each row opening the ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketWidgetTest {
    /**
     * Assigned inside the test so that tearDown can stop it; the null check covers a test that
     * fails before the server starts.
     */
    private MobileServicesServer server;

    @After
    public void tearDown() {
        // Billing.paid is static, so it is set back to report nothing as paid before the following
        // tests run.
        Billing.paid = ref -> false;
        if (server != null) server.stop();
    }

    @Test
    public void widgetListsOnlyTheTicketValidNow() throws Exception {
        server = ServicesTestSupport.startServer();
        Context context = ServicesTestSupport.freshApp();
        // While this test runs, every purchase reference counts as paid.
        Billing.paid = ref -> true;
        OtherPhone friend = new OtherPhone(server);
        // Seconds since the epoch; adding 86_400 seconds below moves the start one day ahead.
        long now = System.currentTimeMillis() / 1000;
        onWorker(() -> {
            friend.giveTicketTo(context, now);
            // starts tomorrow: not valid yet
            friend.giveTicketTo(context, now + 86_400);
            // The worker block must return a value, so it returns null.
            return null;
        });

        // the user places the widget: its list is served by the widget service
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The shadow creates a widget from the provider class and layout and returns its id.
        int widgetId = Shadows.shadowOf(widgets).createWidget(TicketWidgetProvider.class, R.layout.ticket_widget);
        View widget = Shadows.shadowOf(widgets).getViewFor(widgetId);
        // Right after creation, the list group is visible and the loading indicator is gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.purchase_list_grp).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.ticket_widget_loading).getVisibility());

        // The widget id extra tells the factory which widget it serves.
        Intent adapter = new Intent(context, TicketWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory comes straight from a service built by Robolectric, the same way a host
        // would get it through the adapter intent.
        RemoteViewsService.RemoteViewsFactory rows =
                Robolectric.setupService(TicketWidgetService.class).onGetViewFactory(adapter);
        onWorker(() -> {
            // Runs through onWorker, like the ticket transfers above.
            rows.onDataSetChanged();
            return null;
        });

        // Only the ticket valid now is listed; the one starting tomorrow is left out.
        assertEquals(1, rows.getCount());
        // getViewAt returns RemoteViews, and apply inflates them into a real View under a
        // throwaway parent.
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Single ticket", ((TextView) row.findViewById(R.id.name_txt)).getText().toString());
        // Uses contains because the zone text may hold more than the zone name.
        assertTrue(((TextView) row.findViewById(R.id.zone_txt)).getText().toString().contains("Sentrum"));
        // narrow widget: no inspection button
        assertEquals(View.GONE, row.findViewById(R.id.inspection_btn).getVisibility());
        // past the list: a hidden row
        assertEquals(View.GONE, rows.getViewAt(1).apply(context, new FrameLayout(context)).getVisibility());
    }
}
