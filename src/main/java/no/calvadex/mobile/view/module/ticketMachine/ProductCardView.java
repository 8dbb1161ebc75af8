/*
 * A horizontal product row inflated from a layout holding a radio button, a title, a subtitle and
 * a price. The row has 16dp padding on each side and a minimum height of 70dp. The text accessors
 * go through a per-id view cache, and enabling or disabling the row switches all four child views
 * together.
 */
package no.calvadex.mobile.view.module.ticketMachine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

    public final class ProductCardView extends LinearLayout {

        public ProductCardView(Context context){
            super(context);
            Intrinsics.checkNotNullParameter(context, "context");

            Object systemService = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LayoutInflater inflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
            if (inflater != null) {
                inflater.inflate(R.layout.product_card_item, this, true);
            }

            setOrientation(HORIZONTAL);
            // Locales.dpToPx converts the dp values for this context's display, so the row keeps
            // the same physical size across screen densities.
            setMinimumHeight(Locales.dpToPx(context, 70));
            int sizePadding = Locales.dpToPx(context, 16);
            setPadding(sizePadding, 0, sizePadding, 0);
        }

        /**
         * Returns an empty string when the TextView has no text, so callers always get a non-null
         * value.
         */
        public final CharSequence getText() {
            CharSequence txt = ((TextView) findCachedView(R.id.title_txt)).getText();
            if(txt == null) {
                return (CharSequence)"";
            }
            return txt;
        }
        public final void setText(CharSequence value) {
            Intrinsics.checkNotNullParameter(value, "value");
            ((TextView) findCachedView(R.id.title_txt)).setText(value);
        }

        public final CharSequence getSubText() {
            CharSequence txt = ((TextView) findCachedView(R.id.sub_title_txt)).getText();
            if(txt == null) {
                return (CharSequence)"";
            }
            return txt;
        }
        /**
         * A blank value, including one that is only whitespace, sets the subtitle to GONE (8),
         * leaving just the title; any other value makes it VISIBLE (0).
         */
        public final void setSubText(CharSequence value) {
            Intrinsics.checkNotNullParameter(value, "value");
            ((TextView) findCachedView(R.id.sub_title_txt)).setText(value);
            ((TextView) findCachedView(R.id.sub_title_txt)).setVisibility(!StringsKt.isBlank(value) ? 0 : 8);
        }

        /**
         * Reports the radio button's state only. setEnabled never calls super, so this layout's
         * own enabled flag is not changed by it.
         */
        @Override
        public final boolean isEnabled() {
            RadioButton radioButton = (RadioButton) findCachedView(R.id.radio_btn);
            return radioButton.isEnabled();
        }

        @Override
        public final void setEnabled(boolean value) {
            ((RadioButton) findCachedView(R.id.radio_btn)).setEnabled(value);
            ((TextView) findCachedView(R.id.title_txt)).setEnabled(value);
            ((TextView) findCachedView(R.id.sub_title_txt)).setEnabled(value);
            ((TextView) findCachedView(R.id.price_txt)).setEnabled(value);
        }

        /**
         * Caches each id's view after its first successful lookup. A missing id returns null and
         * is not cached.
         */
        public Map<Integer, View> viewCache = (Map) new LinkedHashMap();

        public final View findCachedView(int i) {
            Map<Integer, View> cache = this.viewCache;
            View view = (View) cache.get(i);
            if (view == null) {
                View findViewById = findViewById(i);
                if (findViewById == null) {
                    return null;
                }
                view = findViewById;
                cache.put(i, view);
            }
            return view;

        }
    }
