/*
 * Frame layout that inflates an offline notice into itself, either as a card or as a plain panel,
 * and opens the language settings when its settings area is tapped.
 */
package no.calvadex.mobile.view.module;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.util.ViewUtils;

public final class OfflinePanel extends FrameLayout {

    public OfflinePanel(Activity activity, boolean asCard) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must contain offline_panel_root and settings_pnl. Only the card layout is
        // searched for card, which gets margins of 8 before transitions are enabled.
        if (asCard) {
            inflater.inflate(R.layout.offline_card_panel, this, true);
            ViewUtils.applyCardMargins((CardView)findViewById(R.id.card), 8);
            ViewAnimations.enableLayoutTransitions((ViewGroup)this.findViewById(R.id.offline_panel_root));

        } else {
            inflater.inflate(R.layout.offline_panel, this, true);
            ViewAnimations.enableLayoutTransitions((ViewGroup)this.findViewById(R.id.offline_panel_root));
        }

        this.findViewById(R.id.settings_pnl).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The captured activity, not the view's context, is handed to Locales.
                Locales.openLanguageSettings(activity);
            }
        });
    }
}
