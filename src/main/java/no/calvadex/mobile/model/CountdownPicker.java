package no.calvadex.mobile.model;

import android.widget.TextView;
import android.widget.ViewFlipper;

import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.CountdownTextView;

/**
 * Shows a number in two flipped views, stepping it each time an animation of the primary view ends
 * and wrapping around between 0 and a maximum.
 */
public abstract class CountdownPicker {

  private final CountdownTextView primaryView;

  private final CountdownTextView secondaryView;

  private final ViewFlipper flipper;

  private final int minValue;

  private final int maxValue;

  private int current;

  private final String format;

  private final boolean forward;

  /**
   * Called with the displayed value when it is 1, before it is stepped.
   */
  private Callback<Integer> callback;

  /**
   * @param format Number format to use for showing integers.  E.g.: "%02d"
   * @param notifyOnChange Called with the displayed value when it is 1.
   */
  public CountdownPicker(int initialValue, int maxValue, CountdownTextView primaryView, CountdownTextView secondaryView, ViewFlipper flipper, String format,
      boolean forward, Callback<Integer> notifyOnChange) {
    this.minValue = 0;
    this.maxValue = maxValue;
    this.current = initialValue;
    this.primaryView = primaryView;
    this.secondaryView = secondaryView;

    this.flipper = flipper;

    this.format = format;

    this.forward = forward;

    this.callback = notifyOnChange;

    wrapped = false;

    // The primary view is shown first, because the flipper is reset to child 0 below.
    showValue(primaryView, initialValue);

    int secondaryTo;

    // The hidden view gets the value shown after the first flip. At the maximum it wraps to 0, and
    // at 0 it repeats 0.
    if (current == 0) {
      secondaryTo = initialValue;
    } else if (current == maxValue) {
      secondaryTo = 0;
    } else {
      secondaryTo = forward ? initialValue + 1 : initialValue - 1;
    }

    showValue(secondaryView, secondaryTo);

    flipper.setDisplayedChild(0);

    // A wrap is reported once, when the next animation starts. Each finished animation prepares
    // the following value.
    primaryView.setCallback(new CountdownTextView.AnimationCallback() {

      @Override
      public void onAnimationStarted() {
        if (wrapped) {
          onFlipDone();
          wrapped = false;
        }
      }

      @Override
      public void onAnimationEnded() {
        advance();
      }
    });

    // With a start of 0 nothing is stepped until the first animation ends.
    if (initialValue > 0) {
      advance();
    }
  }

  private void showValue(CountdownTextView tv, int newValue) {
    tv.setText(String.format(Locales.NO_LOCALE, format, newValue));
  }

  final synchronized void advance() {
    // The value is read from the text of the shown view, not from current. The format must
    // therefore give text that Integer.parseInt accepts; for example, "%02d" gives "07".
    boolean onPrimary = flipper.getCurrentView().equals(primaryView);

    int newValue = Integer.parseInt(((TextView) flipper.getCurrentView()).getText().toString());

    // This fires before stepping, so a countdown reports 1 just before it shows 0.
    if (newValue == 1 && callback != null) {
      callback.callback(newValue);
    }

    newValue = forward ? newValue + 1 : newValue - 1;

    // For example, stepping back from 0 gives -1, which becomes maxValue. Stepping forward past
    // maxValue gives 0.
    if (newValue < minValue) {
      newValue = maxValue;
      wrapped = true;

      onUnderflow();
    } else if (newValue > maxValue) {
      newValue = minValue;
      wrapped = true;

      onOverflow();
    }

    // The view that is not shown gets the next value
    if (onPrimary) {
      showValue(secondaryView, newValue);
    } else {
      showValue(primaryView, newValue);
    }
  }

  /**
   * Set when the value wrapped around, cleared when the next animation starts.
   */
  boolean wrapped;

  /**
   * Called when the value passes the maximum and wraps to the minimum.
   */
  public void onOverflow() {
  }

  /**
   * Called when the value passes the minimum and wraps to the maximum.
   */
  public void onUnderflow() {
  }

  /**
   * Called when an animation starts after the value wrapped around.
   */
  public void onFlipDone() {
  }
}
