/*
 * Receives the result of a LocalRequest and, on success, installs it as the button rows of a
 * TicketCardPanel; on failure it only logs.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import no.calvadex.mobile.data.callback.LocalRequest;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.util.Logger;

public final class ButtonsCallback extends LocalRequest {

    final TicketCardPanel panel;

    public ButtonsCallback(TicketCardPanel panel, Context context) {
        super(context);
        this.panel = panel;
    }

    @Override
    public final void onData(Object o) {
        // A value that is not a List throws ClassCastException here; element types are not
        // checked, because generics are erased.
        List<ClickableRow> data = (List<ClickableRow>) o;
        panel.setButtons((Collection<ClickableRow>) data);
    }

    @Override
    public final void onError(AppException e) {
        Logger.logThrowable(TicketCardPanel.getLogTag(), "Could not identify avail. options", e);
    }
}
