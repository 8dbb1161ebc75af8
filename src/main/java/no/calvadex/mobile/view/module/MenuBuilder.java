/*
 * Builds the rows of a ticket's menu, one row for each action the ticket allows at timeMs. invoke
 * ignores its argument and checks the TicketView in a fixed order, so the rows come out as delete,
 * cancel, terminate, change start, start now, change ticket, extra zones, repeat. Each row gets a
 * label, a color and a click listener that runs a Function0 forwarding to one TicketActions
 * method. The first three rows use the negative-button color and the rest use secondary_flat.
 */
package no.calvadex.mobile.view.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.TicketService;

public final class MenuBuilder extends Lambda implements Function1 {

    final TicketView ticketView;
    /**
     * One instant in milliseconds, used for every time-dependent check so that all rows agree on
     * the same moment.
     */
    final long timeMs;
    final TicketCardPanel panel;
    final TicketCardPanel.TicketActions actions;

    public MenuBuilder(TicketView ticketView, long timeMs, TicketCardPanel panel, TicketCardPanel.TicketActions actions) {
        super(1);
        this.ticketView = ticketView;
        this.timeMs = timeMs;
        this.panel = panel;
        this.actions = actions;
    }

    @Override
    public final Object invoke(Object it) {
        List<ClickableRow> list = new ArrayList<ClickableRow>();
        // When the ticket is deletable, TicketService.deleteOrders is called for the ticket's
        // owner, and the delete row is offered only if that call returns false.
        if(ticketView.isDeletableAt(timeMs)){
            @SuppressWarnings("ConstantConditions")
            boolean deleted = TicketService.Companion.deleteOrders(
                    panel.getContext(),
                    timeMs,
                    Collections.singletonList(ticketView.ticket.owner));
            if(!deleted) {
                addMenuRow(list, panel, R.string.delete, R.color.text_dialog_neg_btn,
                        new DeleteAction(actions));
            }
        }
        if (ticketView.isCancelableAt(timeMs)) {
            addMenuRow(list, panel, R.string.cancel_ticket, R.color.text_dialog_neg_btn,
                    new CancelAction(actions));
        }
        if (ticketView.isTerminable()) {
            addMenuRow(list, panel, R.string.terminate_ticket, R.color.text_dialog_neg_btn,
                    new TerminateAction(actions));
        }
        if (ticketView.isStartChangeableAt(timeMs)) {
            addMenuRow(list, panel, R.string.change_start_time, R.color.secondary_flat,
                    new ChangeStartAction(actions));
        }
        TicketWrapper ticketWrapper = ticketView;
        boolean isAutoStart;
        // Start now is offered only when the start can be changed and the ticket's earliest valid
        // start has already arrived.
        if (ticketWrapper.isStartChangeableAt(timeMs)) {
            SpecifiedDateTimesValidForPurchase validDateTimes = ticketWrapper.productTemplate.getValidDateTimes(ticketWrapper);
            // adjustToValid moves dateTime forward to the next allowed time. For example, an
            // adjusted start of 09:00 with a current time of 09:05 gives true, so the row is
            // shown.
            isAutoStart = validDateTimes.adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, validDateTimes.dateTime).getTimeInMillis()
                    <= Product.getCurrentCalendar().getTimeInMillis();
        } else {
            isAutoStart = false;
        }
        if (isAutoStart) {
            addMenuRow(list, panel, R.string.start_ticket_now, R.color.secondary_flat,
                    new StartNowAction(actions));
        }
        if (ticketView.isChangeable()) {
            addMenuRow(list, panel, R.string.change_ticket, R.color.secondary_flat,
                    new ChangeTicketAction(actions));
        }
        // Extra zones and change ticket never appear together, because this row requires that the
        // ticket is not changeable.
        if (ticketView.isExtraZonesAllowedAt(timeMs) && !ticketView.isChangeable()) {
            addMenuRow(list, panel, R.string.extra_zones, R.color.secondary_flat,
                    new ExtraZonesAction(actions));
        }
        if (ticketView.isRepeatableAt(timeMs)) {
            addMenuRow(list, panel, R.string.repeat_purchase, R.color.secondary_flat,
                    new RepeatAction(actions));
        }
        return list;
    }

    private static void addMenuRow(List<ClickableRow> target,
                                   final TicketCardPanel panel,
                                   int labelRes, int color,
                                   final Function0<Unit> onClick) {
        ClickableRow clickableRow = new ClickableRow(panel.getContext());
        clickableRow.setLabelResource(labelRes);
        // The color resource is resolved through the row's context, which is the panel's context.
        clickableRow.setLabelColor(clickableRow.getContext().getColor(color));
        // The lambda ignores the clicked view, runs the action and discards its Unit result.
        clickableRow.setOnClickListener(view -> onClick.invoke());
        target.add(clickableRow);
    }
}
