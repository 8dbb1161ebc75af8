/*
 * Binds a ticket into card views: its name, a status title with its time, a clock that ticks once
 * a second while the ticket is valid, and action rows that call back into TicketActions. Views are
 * found through findCachedViewById. The clock runs on a java.util.Timer that bindToTicket starts
 * and onDetachedFromWindow stops, and clockTask stays set across a detach so that
 * onAttachedToWindow can restart it. Callback lets a caller implement one set of method names and
 * have the TicketActions names forwarded to them.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

@SuppressWarnings("WeakerAccess")
public final class TicketCardPanel extends CardContentPanel {

    /**
     * Companion has a private constructor and no members, and this field holds its only instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * The fully qualified class name, returned by getLogTag; ButtonsCallback uses it as the tag
     * when it logs a failure.
     */
    private static final String TAG = TicketCardPanel.class.getName();

    /**
     * Non-null means a clock should tick while the panel is attached. stopClockTimer cancels the
     * task but leaves this field set, so a later attach restarts the clock.
     */
    public TimerTask clockTask;

    private java.util.Timer clockTimer;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public TicketCardPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final String getLogTag() {
        return TAG;
    }

    /**
     * Turns boarding_status_txt red, sets the not-allowed text and shows it; nothing in this class
     * hides it again.
     */
    public static final void showBoardingNotAllowed(TicketCardPanel panel) {
        TextView textView = (TextView) panel.findCachedViewById(R.id.boarding_status_txt);
        textView.setTextColor(textView.getContext().getColor(R.color.red));
        textView.setText(textView.getContext().getString(R.string.boarding_not_allowed));
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a status that is not valid to a title and the capitalised time that goes with it: the
     * start time for pending, otherwise the time of cancellation, reconstruction or expiry.
     */
    public static final TitleAndText buildStatusText(ValidStatus validity,
                                                     TicketCardPanel ticketCardPanel,
                                                     TicketView ticketView) {
        switch (validity) {
            case PENDING:
                return new TitleAndText(
                    ticketCardPanel.getContext().getString(R.string.starts_automatically_x),
                    TextUtilsKt.capitalize(DateFormats.formatDateTime(ticketView.getStartMs(), true).toString())
                );
            case CANCELLED:
                return new TitleAndText(
                    ticketCardPanel.getContext().getString(R.string.cancelled_cap_colon),
                    TextUtilsKt.capitalize(DateFormats.formatDateTime(ticketView.getCancelledMs(), true).toString())
                );
            case RECONSTRUCTED:
                return new TitleAndText(
                    ticketCardPanel.getContext().getString(R.string.reconstructed_cap_colon),
                    TextUtilsKt.capitalize(DateFormats.formatDateTime(ticketView.getReconstructedMs(), true).toString())
                );
            case EXPIRED:
                return new TitleAndText(
                    ticketCardPanel.getContext().getString(R.string.expired_cap_colon),
                    TextUtilsKt.capitalize(DateFormats.formatDateTime(ticketView.getExpiryMs(), true).toString())
                );
            // Any other status, VALID included, gets two empty strings; bindToTicket builds the
            // text for VALID itself.
            default:
                return new TitleAndText("", "");
        }
    }

    /**
     * Returns the view from viewCache or, on the first request, from findViewById. Only views that
     * are found get cached, so a missing id returns null and is searched for again next time.
     */
    public final View findCachedViewById(int id) {
        Map<Integer, View> cache = viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view == null) {
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }

    /**
     * Shows the ticket's name, its status with the time that belongs to it, a running clock while
     * it is valid, and one row for each action the ticket allows now.
     */
    public final void bindToTicket(TicketView ticket, long now, TicketActions actions) {
        TextView name = (TextView) findCachedViewById(R.id.ticket_name_txt);
        if (name != null) {
            name.setText(ticket.getTitle());
        }
        ValidStatus status = ticket.getStatus(now);
        // A valid ticket with an expiry of 0 gets empty text, so no time is shown; any other
        // expiry is formatted and capitalised.
        TitleAndText statusText = status == ValidStatus.VALID
                ? new TitleAndText(getContext().getString(R.string.ticket_headline_valid),
                        ticket.getExpiryMs() == 0L ? "" : TextUtilsKt.capitalize(DateFormats.formatDateTime(ticket.getExpiryMs(), true).toString()))
                : buildStatusText(status, this, ticket);
        TextView title = (TextView) findCachedViewById(R.id.status_title_txt);
        if (title != null) {
            title.setText(statusText.title);
        }
        TextView text = (TextView) findCachedViewById(R.id.status_txt);
        if (text != null) {
            text.setText(statusText.text);
        }

        // Any running clock is stopped and clockTask cleared first, so that rebinding to a ticket
        // that is not valid leaves no timer running and onAttachedToWindow starts none.
        stopClockTimer();
        clockTask = null;
        View clock = findCachedViewById(R.id.clock_txt);
        if (clock != null) {
            clock.setVisibility(status == ValidStatus.VALID ? VISIBLE : GONE);
        }
        // The timer starts only when clock_txt exists, because ClockUpdateTask writes to that view
        // on every tick.
        if (status == ValidStatus.VALID && clock != null) {
            startClockTimer();
        }

        no.calvadex.mobile.model.room.Ticket stored = ticket.ticket;
        java.util.List<ClickableRow> rows = new java.util.ArrayList<>();
        // A pending ticket always gets start now, and gets change start only when the stored
        // ticket allows changing its start date.
        if (status == ValidStatus.PENDING) {
            rows.add(actionRow(R.string.start_ticket_now, new StartNowAction(actions)));
            if (stored.getAllowChangeStartDate()) {
                rows.add(actionRow(R.string.change_start_time, new ChangeStartAction(actions)));
            }
        }
        // Cancel depends only on isCancellable, so it can appear with any status.
        if (ticket.isCancellable(now)) {
            rows.add(actionRow(R.string.cancel_ticket, new CancelAction(actions)));
        }
        // Each row only when the product (or the catalog) allows it, as the server does.
        if (status == ValidStatus.VALID) {
            if (ticket.getActionDef() != null && ticket.isChangeable()) {
                rows.add(actionRow(R.string.change_zones, new ChangeTicketAction(actions)));
            }
            if (ticket.getActionDef() != null && ticket.isExtraZonesAllowedAt(now)) {
                rows.add(actionRow(R.string.extra_zones, new ExtraZonesAction(actions)));
            }
            if (ticket.isTerminable()) {
                rows.add(actionRow(R.string.terminate_ticket, new TerminateAction(actions)));
            }
        }
        if (ticket.isRepeatableAt(now)) {
            rows.add(actionRow(R.string.repeat_purchase, new RepeatAction(actions)));
        }
        // Delete is offered when the status maps to the INVALID display status.
        if (status.ticketStatus == no.calvadex.mobile.model.ticket2.TicketDisplayStatus.INVALID) {
            rows.add(actionRow(R.string.delete, new DeleteAction(actions)));
        }
        // The rows go in the order they were added: start now, change start, cancel, change zones,
        // extra zones, terminate, repeat, delete.
        setButtons(rows);
    }

    /**
     * Each call creates a new daemon Timer thread, so callers stop the previous one first. The
     * task runs at once and then every 1000 ms.
     */
    private void startClockTimer() {
        clockTask = new ClockUpdateTask(this);
        clockTimer = new java.util.Timer(true);
        clockTimer.schedule(clockTask, 0L, 1000L);
    }

    /**
     * Cancels both the task and the timer, skipping whichever is null; only clockTimer is cleared.
     */
    private void stopClockTimer() {
        if (clockTask != null) {
            clockTask.cancel();
        }
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the clock only if a task is wanted and no timer is live, which is the state a
        // detach leaves behind.
        if (clockTask != null && clockTimer == null) {
            startClockTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopClockTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Unlike the rows MenuBuilder makes, these get no label color and keep the row's default; a
     * click runs the action and drops its result.
     */
    private ClickableRow actionRow(int labelRes, kotlin.jvm.functions.Function0<?> action) {
        ClickableRow row = new ClickableRow(getContext());
        row.setLabelResource(labelRes);
        row.setOnClickListener(v -> action.invoke());
        return row;
    }

    /**
     * The ticket view's names for the row actions; each has a default that forwards the row's
     * call to the matching name.
     */
    public interface Callback extends TicketActions {
        void onChangeZones();
        void onSetExpirationDate();
        void onRefresh();
        /**
         * onStartNow, onRepeatPurchase and onDelete share their names with TicketActions, so
         * implementers supply them directly and no forwarding default exists for them.
         */
        void onStartNow();
        void onChangeStartDate();
        void onRepeatPurchase();
        void onPurchaseAdditionalTicket();
        void onCancel();
        void onDelete();

        @Override
        default void onChangeStartTime() {
            onChangeStartDate();
        }

        @Override
        default void onOpen() {
            onRefresh();
        }

        @Override
        default void onTerminateTicket() {
            onSetExpirationDate();
        }

        @Override
        default void onCancelTicket() {
            onCancel();
        }

        @Override
        default void onChangeTicket() {
            onChangeZones();
        }

        @Override
        default void onExtraZones() {
            onPurchaseAdditionalTicket();
        }
    }

    /**
     * The nine calls that row actions make; each Action class in this package forwards to exactly
     * one of them.
     */
    public interface TicketActions {
        void onChangeStartTime();
        void onStartNow();
        void onOpen();
        void onTerminateTicket();
        void onDelete();
        void onCancelTicket();
        void onChangeTicket();
        void onExtraZones();
        void onRepeatPurchase();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Immutable pair of strings for a status line; equality compares both fields with
     * Objects.equals.
     */
    public static final class TitleAndText {
        public final String title;
        public final String text;

        public TitleAndText(String title, String text) {
            this.title = title;
            this.text = text;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TitleAndText)) {
                return false;
            }
            TitleAndText that = (TitleAndText) other;
            return Objects.equals(title, that.title) && Objects.equals(text, that.text);
        }

        @Override
        public final int hashCode() {
            // Combines the two string hashes: for example, title "a" (97) and text "b" (98) give
            // 97*31+98 = 3105.
            return title.hashCode() * 31 + text.hashCode();
        }

        @Override
        public final String toString() {
            return "TitleAndText(title=" + title + ", text=" + text + ")";
        }
    }
}
