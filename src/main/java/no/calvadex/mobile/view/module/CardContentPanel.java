/*
 * Inflates a card layout into itself, then inflates the layout named by its styleable attribute
 * into the card's content group. It offers a progress state, a replaceable offline panel and a row
 * of uniformly styled buttons. The offline slot is filled by setOfflinePanel and emptied by
 * refresh, while isShowingOffline returns false whatever the slot holds.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Collection;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.util.ViewUtils;

/**
 * FrameLayout used as parent for views within a card
 * Handle transitions between views and exposes common options that configures the panel
 */
public class CardContentPanel extends FrameLayout implements OfflineAware {

    private final ProgressBar progressBar;
    private final ViewGroup buttonGroup;
    private final ViewGroup offlineContainer;

    public CardContentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_content_panel, this, true);

        progressBar = findViewById(R.id.undetermined_progress);
        offlineContainer = findViewById(R.id.offline_card_container);
        buttonGroup = findViewById(R.id.button_grp);

        ViewUtils.applyCardMargins(findViewById(R.id.card), 8);

        TypedArray attributes = context.obtainStyledAttributes(attrs, no.calvadex.mobile.R.styleable.CardContentPanel);
        // The panel expects this attribute to name a layout. It is read with a default of 0 when
        // absent.
        int layoutId = attributes.getResourceId(0, 0);
        // The TypedArray is recycled as soon as the id has been read, before the content is
        // inflated.
        attributes.recycle();

        ViewGroup contentContainer = findViewById(R.id.content_grp);
        // The panel is passed only as the parent for layout-param resolution. The view is not
        // attached here, because it belongs in the content group.
        View contentView = inflater.inflate(layoutId, this, false);
        contentContainer.addView(contentView);

        ViewAnimations.enableLayoutTransitions(findViewById(R.id.card_panel_root));
    }

    @Override
    public final boolean isShowingOffline() {
        return false;
    }

    @Override
    /** Whether the progress bar shows. */
    public boolean getInProgress() {
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setInProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        // The panel is disabled while work is in progress and enabled again when the bar hides.
        setEnabled(!inProgress);
    }

    @Override
    public void setOfflinePanel(OfflinePanel panel) {
        // Only one offline panel is held at a time: the previous one is removed first.
        offlineContainer.removeAllViews();
        offlineContainer.addView(panel);
    }

    @Override
    public final void refresh() {
        offlineContainer.removeAllViews();
    }

    public void setButtons(ClickableRow... rows) {
        // Each call replaces the whole button set, so an empty argument leaves the group empty.
        buttonGroup.removeAllViews();

        for (int i = 0; i < rows.length; i++) {
            ClickableRow row = rows[i].setButtonStyle(true).setDividerVisible(false);
            row.label.setAllCaps(true);
            // A text appearance style also sets the text colour. That is why the row's stored
            // label and sub-label colours are applied again right after.
            row.label.setTextAppearance(getContext(),R.style.Text_Small_Bold_GrayDark);
            row.setLabelColor(row.labelColor);
            row.setSubLabelColor(row.subLabelColor);
            buttonGroup.addView(rows[i]);
        }
    }

    public void setButtons(Collection<ClickableRow> rows) {
        // The collection is copied into an array in its iteration order, which becomes the display
        // order.
        setButtons(rows.toArray(new ClickableRow[rows.size()]));
    }
}
