/*
 * TimerTask that writes the current time of day into a TicketCardPanel's clock_txt view on each
 * timer tick.
 */
package no.calvadex.mobile.view.module;

import android.widget.TextView;

import java.util.TimerTask;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.DateFormats;

public final class ClockUpdateTask extends TimerTask {

    final TicketCardPanel panel;

    public ClockUpdateTask(TicketCardPanel panel) {
        this.panel = panel;
    }

    private static final void updateClock(TicketCardPanel ticketCardPanel) {
        TextView until = (TextView) ticketCardPanel.findCachedViewById(R.id.clock_txt);
        until.setText(DateFormats.formatTimeOnly(System.currentTimeMillis(), ticketCardPanel.getContext()));
    }

    @Override
    public final void run() {
        // run executes on the Timer's background thread, so the view update is posted to the
        // panel's UI thread instead of being done here.
        panel.post( () -> updateClock(panel));
    }
}
