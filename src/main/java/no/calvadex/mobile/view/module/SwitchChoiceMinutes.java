package no.calvadex.mobile.view.module;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import no.akt.aktbillett.R;

public class SwitchChoiceMinutes extends LinearLayout {

    private Switch mainSwitch;

    private ViewGroup choiceContainer;

    private LayoutInflater inflater;

    Choice[] choices;

    OnChoiceListener listener;

    /**
     * @param context The context.
     * @param attrs The attributes.
     */
    public SwitchChoiceMinutes(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexes follow the order of ModuleResources.Styleables.SwitchChoiceMinutes. The choice
        // array is required; the strings may be null.
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SwitchChoiceMinutes);
        int choiceArrayResId = styled.getResourceId(1, 0);
        if (choiceArrayResId == 0) {
            throw new IllegalArgumentException("\"switch_choice_list\" reference missing");
        }
        int[] minutes = getResources().getIntArray(choiceArrayResId);
        String mainSwitchText = styled.getString(3);
        String minutesSuffixText = styled.getString(2);
        String zeroText = styled.getString(0);
        styled.recycle();
        setUp(mainSwitchText, minutes, minutesSuffixText, zeroText);
    }

    /**
     * @param context The context.
     * @param mainSwitchText The header text.
     * @param minutes Array of the number of minutes.
     * @param minutesSuffix The text suffix to be applied after the minutes.
     * @param zeroText The value to use when no minutes are selected.
     */
    public SwitchChoiceMinutes(Context context, String mainSwitchText, int[] minutes, String minutesSuffix, String zeroText) {
        super(context);
        setUp(mainSwitchText, minutes, minutesSuffix, zeroText);
    }

    private void setUp(String mainSwitchText, int[] minutes, String minutesSuffix, String zeroText) {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_choice_minutes, this, true);

        // Inflate the views.
        mainSwitch = findViewById(R.id.main_switch_minutes);
        // Fresh ids keep several instances in one hierarchy from sharing ids, which would mix up
        // their saved view state.
        mainSwitch.setId(View.generateViewId());
        choiceContainer = findViewById(R.id.list);
        choiceContainer.setId(View.generateViewId());

        // Generate the list from the input.
        final OnClickListener minuteSelectedListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the row's index into choices; untagged views are ignored.
                Object row = v.getTag();
                if (row == null) {
                    return;
                }
                Choice choice = choices[(Integer) row];
                // Only one button is checked at a time, and this loop keeps that by unchecking the
                // rest. Choices compare by minutes, so a row with the same minutes as the clicked
                // one is not unchecked.
                for (Choice valueToReset : choices) {
                    if (!valueToReset.equals(choice)) {
                        valueToReset.button.setChecked(false);
                    }
                }
                choice.button.setChecked(true);
                if (listener != null) {
                    listener.onMinutesSelected(choice.minutes);
                }
            }
        };
        // Filled in a local array and published to the field once complete; the click listener
        // reads the field.
        Choice[] choices = new Choice[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            int minute = minutes[i];
            // Generate the choice rows.
            RadioRow row = new RadioRow(getContext());
            // In the layout editor the raw number is shown instead of formatted plural text.
            String mins = row.isInEditMode() ? String.valueOf(minute) : formatMinutes(minute, minutesSuffix, zeroText, getResources());
            row.setTitle(mins);
            row.setOnClickListener(minuteSelectedListener);
            row.setTag(i);
            row.setTopBorderVisible(i == 0);
            choices[i] = new Choice(row.getRadioButton(), minutes[i]);
            choiceContainer.addView(row);
        }
        this.choices = choices;

        mainSwitch.setText(mainSwitchText);
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                choiceContainer.setVisibility(isChecked ? VISIBLE : GONE);
                if (listener != null) {
                    listener.onSwitchToggled(isChecked);
                }
            }
        });
        // The change listener fires only on later toggles, so the initial visibility is set here.
        choiceContainer.setVisibility(mainSwitch.isChecked() ? VISIBLE : GONE);
    }

    /**
     * Set the switch and radiobutton state.
     * @param isToggled The initial state of the toggle.
     * @param selectedMinutes The value to set selected.
     * @param listener The change listener.
     */
    public final void setChoice(boolean isToggled, int selectedMinutes, final OnChoiceListener listener) {
        // If several choices share selectedMinutes, all of them are checked; if none matches, all
        // are unchecked.
        boolean minutesExist = selectMinutes(selectedMinutes);
        // If the minutes does not exist we discard the toggle state and set the switch to false.
        mainSwitch.setChecked(minutesExist && isToggled);
        // Assigned after setChecked, so the state set here is reported only to a previously set
        // listener. On the first call nothing is notified.
        this.listener = listener;
    }

    private boolean selectMinutes(int selectedMinutes) {
        boolean minutesExist = false;
        for (Choice choice : choices) {
            if (choice.minutes == selectedMinutes) {
                choice.button.setChecked(true);
                minutesExist = true;
            } else {
                choice.button.setChecked(false);
            }
        }
        return minutesExist;
    }

    /**
     * @param minutes The number of minutes.
     * @param minutesText The text representing the minutes.
     * @param zeroText The text to be displayed when there are no minutes.
     * @return The text to be displayed, based on the number of minutes.
     */
    public static String formatMinutes(int minutes, String minutesText, String zeroText, Resources resources) {
        // Whole units only: 1500 gives 1 day, exactly 1440 gives 24 hours, 90 gives 1 hour and 45
        // gives 45 minutes. Zero or negative gives zeroText. The suffix follows after a space.
        if ((minutes > 1440)) {
            int days = (minutes / 1440);
            return resources.getQuantityString(R.plurals.x_days, days, days) + " " + minutesText;
        } else if ((minutes >= 60)) {
            int hours = (minutes / 60);
            return resources.getQuantityString(R.plurals.x_hours, hours, hours) + " " + minutesText;
        } else if (minutes > 0) {
            return resources.getQuantityString(R.plurals.minutes, minutes, minutes) + " " + minutesText;
        } else {
            return zeroText;
        }
    }

    /**
     * The interface for handling when the configuration is changed.
     */
    public interface OnChoiceListener {

        /**
         * When the minutes changes.
         */
        void onMinutesSelected(int minute);

        /**
         * When the switch is toggled.
         */
        void onSwitchToggled(boolean isChecked);
    }

    /**
     * Choice helper class.
     */
    final class Choice {

        final RadioButton button;

        final int minutes;

        public Choice(RadioButton button, int minutes) {
            this.button = button;
            this.minutes = minutes;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Choice == false) {
                return false;
            }
            Choice other = (Choice) obj;
            // Equality is by minutes only; the button is not compared.
            return minutes == other.minutes;
        }
    }
}
