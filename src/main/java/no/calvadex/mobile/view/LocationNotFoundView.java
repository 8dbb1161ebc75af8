/*
 * Inflates the location_not_found layout and exposes its suggestion headline, suggestion row and
 * not-found headline as public fields. Callers then call setup to choose which not-found message
 * the headline shows; until then it keeps the layout's own text.
 */
package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.view.module.ClickableRow;

public class LocationNotFoundView extends LinearLayout {

    public TextView suggestionHeadline;
    public ClickableRow suggestionRow;
    public TextView notFoundHeadline;

    public LocationNotFoundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.location_not_found, this);
        suggestionHeadline = findViewById(R.id.suggestion_headline_txt);
        suggestionRow = findViewById(R.id.suggestion_pnl);
        notFoundHeadline = findViewById(R.id.not_found_headline_txt);
        // Fills the owner-area info text view from its string resource, or hides it, as
        // ViewUtils.setTextOrHide decides for that string.
        ViewUtils.setTextOrHide(findViewById(R.id.owner_area_info_txt), getContext().getString(R.string.owner_area_info));
    }

    // mode 1 shows the stop headline, mode 2 the zone headline
    public void setup(int mode) {
        // Any mode other than 1 or 2 throws rather than leaving the headline unchanged.
        switch (mode) {
            case 2:
                notFoundHeadline.setText(R.string.zone_not_found);
                break;
            case 1:
                notFoundHeadline.setText(R.string.stop_not_found);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode");
        }
    }
}
