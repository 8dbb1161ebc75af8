/*
 * Shows a horizontal row with a label, an optional sub-label and a count that minus and plus
 * buttons step by one between a minimum and a highest value. Value changes made through the
 * setters and the buttons go through notifyValueChanged, which refreshes the number text and the
 * button states before calling the optional listener. Child views are looked up through
 * findCachedView and kept in viewCache. The code constructor uses a minimum of 0, while the
 * attribute constructor leaves all values at zero until setValues is called.
 */
package no.calvadex.mobile.view.module.ticketMachine;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

public final class LabeledNumberPicker extends LinearLayout {
   private int currentValue;
   private int minValue;
   private int highestValue;
   private OnValueChangedListener onValueChangedListener;
   /**
    * Maps child view ids to views already found, so each id is searched in the hierarchy once.
    */
   public Map<Integer, View>  viewCache = (Map)(new LinkedHashMap());

   /**
    * With startValue 2 and maxValue 5, the count shows 2 and both buttons are enabled because the
    * minimum is 0.
    */
   public LabeledNumberPicker(Context context, CharSequence label, CharSequence subLabel, int startValue, int maxValue) {
      super(context);
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(subLabel, "subLabel");
      this.init();
      this.setValues(label, subLabel, startValue, 0, maxValue);
   }

   public LabeledNumberPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(attrs, "attrs");
      this.init();
   }

   public final int getCurrentValue() {
      return this.currentValue;
   }

   /**
    * Stores the value as given and notifies even when it equals the old one; only setHighestValue
    * and the click guards relate it to the bounds.
    */
   public final void setCurrentValue(int value) {
      int oldValue = this.currentValue;
      this.currentValue = value;
      this.notifyValueChanged(oldValue, value);
   }

   public final int getHighestValue() {
      return this.highestValue;
   }

   /**
    * A count above the new highest value is lowered first, e.g. count 7 with value 5 becomes 5 and
    * the listener sees 7 to 5.
    */
   public final void setHighestValue(int value) {
      this.highestValue = value;
      if (this.currentValue > value) {
         this.setCurrentValue(value);
      }

      this.updateViews();
   }

   public final OnValueChangedListener getOnValueChangedListener() {
      return this.onValueChangedListener;
   }

   public final void setOnValueChangedListener(OnValueChangedListener value) {
      this.onValueChangedListener = value;
   }

   private final void init() {
      // Inflation must come before the lookups below, since the buttons exist only after the
      // layout is added to this view.
      inflate(this.getContext(), R.layout.labeled_number_picker, (ViewGroup)this);
      this.findCachedView(R.id.minus_btn).setOnClickListener((OnClickListener)(new OnClickListener() {
         public final void onClick(View it) {
            onMinusClicked(LabeledNumberPicker.this, it);

         }
      }));
      this.findCachedView(R.id.plus_btn).setOnClickListener((OnClickListener)(new OnClickListener() {
         public final void onClick(View it) {
            onPlusClicked(LabeledNumberPicker.this, it);

         }
      }));
      // Orientation 0 is horizontal and gravity 16 centres the children vertically.
      this.setOrientation(0);
      this.setPadding(Locales.dpToPx(this.getContext(), 16), 0, Locales.dpToPx(this.getContext(), 8), 0);
      this.setGravity(16);
      this.setBackgroundColor(this.getContext().getColor(R.color.background_white));
      // Reads the row height from the app theme, and the TypedArray is recycled once the dimension
      // has been read.
      TypedArray typedArray = this.getContext().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.clickable_row_height});
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typedArray, "context.obtainStyledAttr\u2026tr.clickable_row_height))");
      this.setMinimumHeight((int)typedArray.getDimension(0, 0.0F));
      typedArray.recycle();
   }

   /**
    * Views update before the listener runs, so a listener that reads the row sees the new value.
    */
   private final void notifyValueChanged(int oldValue, int value) {
      this.updateViews();
      OnValueChangedListener listener = this.onValueChangedListener;
      if (listener != null) {
         listener.onValueChange(this, oldValue, value);
      }

   }

   private final void updateViews() {
      ((TextView)this.findCachedView(R.id.number_txt)).setText((CharSequence)String.valueOf(this.currentValue));
      // Each button is disabled at its bound, matching the guards in the click handlers.
      this.findCachedView(R.id.minus_btn).setEnabled(this.currentValue > this.minValue);
      this.findCachedView(R.id.plus_btn).setEnabled(this.currentValue < this.highestValue);
   }

   public final void setValues(CharSequence label, CharSequence subLabel, int value, int minValue, int maxValue) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(subLabel, "subLabel");
      ((TextView)this.findCachedView(R.id.label_txt)).setText(label);
      TextView subLabelView = (TextView)this.findCachedView(R.id.sub_label_txt);
      subLabelView.setText(subLabel);
      CharSequence text = subLabelView.getText();
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "text");
      // A blank sub-label is set to 8 (GONE) so it takes no space, otherwise 0 (VISIBLE).
      subLabelView.setVisibility(kotlin.text.StringsKt.isBlank(text) ? 8 : 0);
      // setCurrentValue and possibly setHighestValue notify on their own, so the listener can be
      // called several times here, ending with previousValue to the final count.
      int previousValue = this.currentValue;
      // The count is set before the bounds, so it is lowered by the new maximum but not raised to
      // the new minimum.
      this.setCurrentValue(value);
      this.minValue = minValue;
      this.setHighestValue(maxValue);
      this.notifyValueChanged(previousValue, this.currentValue);
   }

   private static final void onMinusClicked(LabeledNumberPicker picker, View it) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(picker, "this$0");
      int oldValue = picker.currentValue;
      // At the minimum a click changes nothing and sends no notification.
      if (oldValue > picker.minValue) {
         picker.currentValue = oldValue - 1;
         picker.notifyValueChanged(oldValue, picker.currentValue);
      }
   }

   private static final void onPlusClicked(LabeledNumberPicker picker, View it) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(picker, "this$0");
      int oldValue = picker.currentValue;
      // At the highest value a click changes nothing and sends no notification.
      if (oldValue < picker.highestValue) {
         picker.currentValue = oldValue + 1;
         picker.notifyValueChanged(oldValue, picker.currentValue);
      }

   }

   // Looks up a child view by id, caching the result.
   public final View findCachedView(int i) {
      Map<Integer, View> cache = this.viewCache;
      View view = cache.get(i);
      if (view == null) {
         view = this.findViewById(i);
         // An id that is not found returns null without being cached, so later calls search again.
         if (view == null) {
            return null;
         }

         cache.put(i, view);
      }

      return view;
   }

   public interface OnValueChangedListener {
      void onValueChange(LabeledNumberPicker picker, int oldValue, int newValue);
   }
}
