/*
 * Inflates a notification card and fills the title, compact description, message, icon and two
 * buttons from styleable attributes. Its setters return the panel, so calls can be chained.
 * setButtonLabels rebuilds both buttons from fresh inflations, attaches the stored click listeners
 * and chooses a row or column layout by measured label width. The listener setters store the
 * listener and also apply it to the button already shown, so labels and listeners can be set in
 * either order. Display mode switches between the full and compact groups, a click on the compact
 * group expands the card, and setEnabled and setInProgress recolour and disable the buttons.
 */
package no.calvadex.mobile.view.module;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.ColorFilters;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.util.ViewUtils;

/**
 * Handles states for a CardView, changing between full and compact mode
 *
 * When changing to full mode by clicking on the compact layout, the card is set in focus
 */
public class CardNotificationPanel extends FrameLayout {

    /**
     * FULL shows the full group and hides the compact one. COMPACT does the reverse.
     */
    public enum DisplayMode { FULL, COMPACT }

    private final LayoutInflater inflater;
    private final TextView compactText;

    private final ViewGroup fullGroup;
    private final ViewGroup compactGroup;
    private final TextView titleText;

    private final TextView messageText;

    private ProgressBar progressBar;

    /**
     * These are stored so that buttons rebuilt later by setButtonLabels get the same listeners.
     */
    private OnClickListener positiveClickListener;
    private OnClickListener negativeClickListener;

    public CardNotificationPanel(Context context) {
        this(context, null);
    }

    public CardNotificationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A default background is applied only when XML or a style has not set one.
        if (getBackground() == null) {
            setBackgroundColor(getContext().getColor(R.color.background));
        }

        setLayoutTransition(new LayoutTransition());
        setFocusableInTouchMode(true);
        // The panel takes focus before its children, so requestFocus in expand lands on the panel
        // itself.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        inflater.inflate(R.layout.card_notification_panel, this, true);
        ViewUtils.applyCardMargins(findViewById(R.id.card), 8);

        //Obtain text and drawable resources and set default values
        TypedArray attributes = context.obtainStyledAttributes(attrs, no.calvadex.mobile.R.styleable.CardNotificationPanel);
        // Index 4 holds the description, which fills both the compact text and the title below.
        // With null attrs every value is absent, giving null strings and a null drawable.
        Drawable prompt_img_res = attributes.getDrawable(0);
        String desc_txt_res = attributes.getString(4);
        String message_txt_res = attributes.getString(1);
        String pos_btn_txt_res = attributes.getString(3);
        String neg_btn_txt_res = attributes.getString(2);
        attributes.recycle();

        // This runs before the views are cached because it needs only the inflater. Both listener
        // fields are still null here, so the first buttons have no click listeners.
        setButtonLabels(pos_btn_txt_res, neg_btn_txt_res);

        //Cache views
        compactGroup = findViewById(R.id.compact_size_grp);
        compactText = findViewById(R.id.desc_txt);
        fullGroup = findViewById(R.id.full_size_grp);
        titleText = findViewById(R.id.title_txt);
        messageText = findViewById(R.id.message_txt);
        progressBar = findViewById(R.id.undetermined_progress);

        compactText.setText(desc_txt_res);
        // setIcon draws into compactText, so it must come after that field is assigned.
        setIcon(prompt_img_res);
        titleText.setText(desc_txt_res);
        messageText.setText(message_txt_res);
        compactGroup.setOnClickListener(this::expand);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The constructor already installs a plain LayoutTransition. The extra setup is applied
        // only when the panel comes from XML.
        if (attrs != null) {
            ViewAnimations.enableLayoutTransitions(this);
        }
    }

    private void expand(View v) {
        requestFocus();
        setDisplayMode(DisplayMode.FULL);
        Locales.hideKeyboard(this);
    }

    @SuppressWarnings("unused")
    public void setPadding(int padding) {
        // Sets the card's margins, the same call the constructor makes with 8.
        ViewUtils.applyCardMargins(findViewById(R.id.card), padding);
    }

    // The names the ticket list uses for the labels and click listeners.
    public final CardNotificationPanel setButtons(int positive, int negative) {
        return setButtonLabels(positive, negative);
    }

    public final CardNotificationPanel setButtons(CharSequence positive, CharSequence negative) {
        return setButtonLabels(positive, negative);
    }

    public final CardNotificationPanel setOnPositiveClick(OnClickListener listener) {
        return setPositiveClickListener(listener);
    }

    public final CardNotificationPanel setOnNegativeClick(OnClickListener listener) {
        return setNegativeClickListener(listener);
    }

    /**
     * A resource id of 0 gives an empty label instead of a lookup.
     */
    public final CardNotificationPanel setButtonLabels(int positive, int negative) {
        return setButtonLabels(
                positive != 0 ? getResources().getString(positive) : "",
                negative != 0 ? getResources().getString(negative) : ""
        );
    }

    public final CardNotificationPanel setButtonLabels(CharSequence positive, CharSequence negative) {
        // Null labels become empty strings so that the toString and measureText calls below work.
        if (positive == null) {
            positive = "";
        }
        if (negative == null) {
            negative = "";
        }
        LinearLayout buttonGroup = findViewById(R.id.button_grp);
        // Old buttons are removed, so the group holds exactly the two new ones.
        buttonGroup.removeAllViews();

        int orientation = LinearLayout.HORIZONTAL;

        //Create buttons from view
        TextView posButton = (TextView) inflater.inflate(R.layout.card_panel_pos_button, this, false);
        posButton.setText(positive);
        // The stored listeners are applied, even when they are null.
        posButton.setOnClickListener(positiveClickListener);
        TextView negButton = (TextView) inflater.inflate(R.layout.card_panel_neg_button, this, false);
        negButton.setText(negative);
        negButton.setOnClickListener(negativeClickListener);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        //If too much text to fit one line, render buttons vertically
        if (posButton.getPaint().measureText(positive.toString())
                + negButton.getPaint().measureText(negative.toString()) > metrics.widthPixels * 0.64) {
            orientation = LinearLayout.VERTICAL;
        }

        buttonGroup.setOrientation(orientation);
        // Stacked vertically, the positive button goes on top. Side by side, the negative button
        // goes first and the positive one second.
        if(orientation == LinearLayout.VERTICAL){
            buttonGroup.addView(posButton);
            buttonGroup.addView(negButton);
        }else{
            buttonGroup.addView(negButton);
            buttonGroup.addView(posButton);
        }

        return this;
    }

    @SuppressWarnings("unused")
    public final CardNotificationPanel setPhoneIcon() {
        return setIcon(Locales.loadDrawable(R.drawable.ic_phone, getContext()));
    }

    private CardNotificationPanel setIcon(Drawable icon) {
        // A null icon leaves any existing drawable in place. The icon is tinted before it is set
        // at the start of the compact text.
        if (icon != null) {
            ColorFilters.tintDrawable(icon, R.color.black_56_solid, getContext());
            compactText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        return this;
    }

    public final CardNotificationPanel setPositiveClickListener(OnClickListener listener) {
        positiveClickListener = listener;
        TextView positive = findViewById(R.id.pos_btn);
        // A button without this id is skipped, but the listener is still stored for the next
        // rebuild.
        if (positive != null) {
            positive.setOnClickListener(listener);
        }
        return this;
    }

    public final CardNotificationPanel setNegativeClickListener(OnClickListener listener) {
        negativeClickListener = listener;
        TextView negative = findViewById(R.id.neg_btn);
        if (negative != null) {
            negative.setOnClickListener(listener);
        }
        return this;
    }

    public final CardNotificationPanel setTitle(CharSequence title) {
        // As with the description attribute, the title is also the compact text.
        titleText.setText(title);
        compactText.setText(title);
        return this;
    }

    public final CardNotificationPanel setTitleToAddPhoneNumber() {
        // Only the title changes, unlike setTitle, which also updates the compact text.
        titleText.setText(R.string.add_phone_number);
        return this;
    }

    public CharSequence getTitle() {return titleText.getText();}

    public final CardNotificationPanel setMessage(CharSequence message) {
        // A message containing a link has its newlines turned into <br /> tags before it goes to
        // ViewUtils.setTextOrHide. Any other text, including null, is set directly.
        if (message != null && message.toString().contains("<a href")) {
            ViewUtils.setTextOrHide(messageText, message.toString().replace("\n", "<br />"));
        } else {
            messageText.setText(message);
        }
        return this;
    }

    public final CardNotificationPanel setMessageToAddPhoneInfo() {
        return setMessage(getResources().getString(R.string.add_phone_number_info));
    }

    public CharSequence getMessage() {return messageText.getText();}

    public final CardNotificationPanel setAll(CharSequence title, CharSequence message, CharSequence pos, CharSequence neg) {
        setTitle(title);
        setMessage(message);
        // Labels are set last, and the rebuilt buttons take whichever listeners are stored at that
        // point.
        setButtonLabels(pos, neg);
        return this;
    }

    public final CardNotificationPanel setCompactText(CharSequence compactText) {
        // Only the compact text changes, so it can differ from the title.
        this.compactText.setText(compactText);
        return this;
    }

    public final CardNotificationPanel setCompactTextToAddPhoneNumber() {
        this.compactText.setText(R.string.add_phone_number);
        return this;
    }

    // The ticket view's names for the phone registration card's default texts, labels and clicks.
    public final CardNotificationPanel setDefaultCompactText() {
        return setCompactTextToAddPhoneNumber();
    }

    public final CardNotificationPanel setDefaultCompactTitle() {
        return setTitleToAddPhoneNumber();
    }

    public final CardNotificationPanel setDefaultExpandedText() {
        return setMessageToAddPhoneInfo();
    }

    public final CardNotificationPanel setDefaultExpandedTitle() {
        return setTitleToAddPhoneNumber();
    }

    public final CardNotificationPanel setButtonTexts(int positive, int negative) {
        return setButtonLabels(positive, negative);
    }

    public final CardNotificationPanel setPositiveCallback(OnClickListener listener) {
        return setPositiveClickListener(listener);
    }

    public final CardNotificationPanel setNegativeCallback(OnClickListener listener) {
        return setNegativeClickListener(listener);
    }

    public CharSequence getCompactText() {return this.compactText.getText();}

    public final CardNotificationPanel setDisplayMode(DisplayMode displayMode) {
        // Any value other than FULL, including null, shows the compact group.
        if (displayMode == DisplayMode.FULL) {
            fullGroup.setVisibility(VISIBLE);
            compactGroup.setVisibility(GONE);
        } else {
            fullGroup.setVisibility(GONE);
            compactGroup.setVisibility(VISIBLE);
        }
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled buttons get their normal colours and disabled ones get a shared gray, and a
        // missing button is skipped. The super call then updates the panel's own enabled flag.
        TextView view = findViewById(R.id.pos_btn);
        if (view != null) {
            view.setEnabled(enabled);
            view.setTextColor(getContext().getColor(
                    enabled ? R.color.secondary_flat : R.color.text_gray_btn_disabled));
        }
        view = findViewById(R.id.neg_btn);
        if (view != null) {
            view.setEnabled(enabled);
            view.setTextColor(getContext().getColor(
                    enabled ? R.color.text_dialog_neg_btn : R.color.text_gray_btn_disabled));
        }
        super.setEnabled(enabled);
    }

    public void setInProgress(boolean inProgress) {
        // The buttons are disabled and grayed through setEnabled while the progress bar shows.
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        setEnabled(!inProgress);
    }
}
