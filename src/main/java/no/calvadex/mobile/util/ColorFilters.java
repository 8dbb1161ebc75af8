/*
 * Static helpers that tint views, drawables and menu icons, either from a color resource id or
 * from an already resolved color int. The resource variants resolve the id through a Context
 * first, and tintMenuIcons reuses tintDrawable for each icon.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.ImageView;

import no.akt.aktbillett.R;

public final class ColorFilters {
    public static void tintImageView(ImageView imageView, int colorId) {
        int color = imageView.getContext().getColor(colorId);
        imageView.setColorFilter(color);
    }

    public static void tintDrawable(Drawable drawable, int colorId, Context context) {
        int color = context.getColor(colorId);
        // SRC_IN keeps the drawable's alpha shape and replaces its colors, so transparent areas
        // stay transparent.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintDrawableWithColor(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintMenuIcons(Menu menu, Context context) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            if (menu.getItem(i).getIcon() != null) {
                tintDrawable(menu.getItem(i).getIcon(), R.color.icon_white, context);
            }
        }
    }

}
