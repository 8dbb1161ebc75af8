/*
 * Inflates the country_not_found layout into this LinearLayout. It exposes the suggestion
 * headline, the clickable suggestion row and the not-found headline as public fields for callers
 * to fill in. The fields are looked up once, in the constructor, right after inflation.
 */
package no.calvadex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import no.akt.aktbillett.R;
import no.calvadex.mobile.view.module.ClickableRow;

public class CountryNotFoundView extends LinearLayout {

    public TextView suggestionLabel;
    public ClickableRow suggestionBtn;
    public TextView notFoundTxt;

    public CountryNotFoundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.country_not_found, this);
        suggestionLabel = findViewById(R.id.suggestion_headline_txt);
        suggestionBtn = findViewById(R.id.suggestion_pnl);
        notFoundTxt = findViewById(R.id.not_found_headline_txt);
    }
}
