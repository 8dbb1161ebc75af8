/*
 * Same flow as the agreements handler but for the "tickets_valid" channel: it does nothing once
 * the fragment is detached, and otherwise resets the session, dismisses the snackbar and passes
 * "tickets_valid" to Locales.openNotificationSettings.
 */
package no.calvadex.mobile.controller.fragment.payment;

import android.view.View;

import no.calvadex.mobile.util.Locales;

final class BlockedTicketsValidClickListener implements View.OnClickListener {
    final NotificationSettingsController controller;

    BlockedTicketsValidClickListener(NotificationSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        if (!controller.fragment.isAdded()) {
            return;
        }
        controller.session.reset();
        controller.refresher.dismissSnackbar();
        Locales.openNotificationSettings(controller.fragment.getActivity(), "tickets_valid");
    }
}
