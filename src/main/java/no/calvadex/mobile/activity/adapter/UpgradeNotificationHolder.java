/*
 * Builds an optional card asking the user to upgrade the app, used as the ticket list's header
 * view. showUpgradeNotice reads the upgrade preferences: a requested upgrade gets the
 * required-upgrade wording, and otherwise the recommended wording is used when the note should be
 * shown. On either card the button opens the app's store listing. The chosen card is stored in
 * view, and getCount reports 1 while a view is set and 0 otherwise, so a list can make room for
 * one header row.
 */
package no.calvadex.mobile.activity.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ListPurchasesFragment;
import no.calvadex.mobile.base.UpgradeNotePrefs;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.module.CardNotificationPanel;

public final class UpgradeNotificationHolder {
    public static final Companion Companion = new Companion();

    private static final String TAG = UpgradeNotificationHolder.class.getName();

    public View view;

    private CardNotificationPanel panel;

    private static CardNotificationPanel createPanel(RecyclerView recyclerView)
    {
        return new CardNotificationPanel(recyclerView.getContext());
    }

    public final void showUpgradeNotice(
        RecyclerView recyclerView,
        ListPurchasesFragment fragment
    ) {
        // Both flags are read first, and the requested flag is checked before the note flag, so a
        // required upgrade takes the place of the recommended note. When neither holds, view keeps
        // whatever it held before.
        boolean shouldShowNote = UpgradeNotePrefs.UpgradeNotePrefsHelper.shouldShowUpgradeNote(recyclerView.getContext());
        if (UpgradeNotePrefs.UpgradeNotePrefsHelper.isUpgradeRequested(recyclerView.getContext())) {
            // Uses the stored panel if one exists, otherwise builds a new card with the list's
            // context.
            final CardNotificationPanel panel = this.panel != null ? this.panel : createPanel(recyclerView);
            panel.setTitle(panel.getContext().getString(R.string.dialog_upgrade_required_title));
            panel.setMessage(panel.getContext().getString(
                R.string.dialog_upgrade_required,
                panel.getContext().getString(R.string.app_name)
            ));
            panel.setButtonLabels(panel.getContext().getString(R.string.upgrade_positive), null);
            // The lambda captures this local card, so a tap opens the listing with that card's
            // context.
            panel.setPositiveClickListener(clicked ->
                Locales.openPlayStoreListing(
                    panel.getContext()
                )
            );
            this.view = panel;
        } else if (shouldShowNote) {
            final CardNotificationPanel panel =
                this.panel != null ? this.panel : createPanel(recyclerView);
            panel.setTitle(panel.getContext().getString(R.string.dialog_upgrade_title));
            panel.setMessage(panel.getContext().getString(
                R.string.dialog_upgrade_recommended,
                panel.getContext().getString(R.string.app_name)
            ));
            panel.setButtonLabels(panel.getContext().getString(R.string.upgrade_positive), null);
            panel.setPositiveClickListener(clicked ->
                Locales.openPlayStoreListing(
                    panel.getContext()
                )
            );
            this.view = panel;
        }
    }

    /** The names the ticket list uses: the header view, and showing the notice for its list. */
    public final View getTarget() {
        return view;
    }

    public final void setTarget(View target) {
        view = target;
    }

    public final void attach(RecyclerView recyclerView, ListPurchasesFragment fragment) {
        showUpgradeNotice(recyclerView, fragment);
    }

    public final int getCount() {
        return this.view != null ? 1 : 0;
    }


    /**
     * Plain holder that wraps the notice card view and does no binding of its own.
     */
    public static final class UpgradeViewHolder extends RecyclerView.ViewHolder {
        public UpgradeViewHolder(View view) {
            super(view);
        }
    }


    /**
     * Its constructor is private, so the static Companion field holds the only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
