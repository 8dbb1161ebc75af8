package no.calvadex.mobile.view;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A {@link ClickableSpan} that is drawn underlined, with a helper for turning
 * {@code -link-} delimited parts of a text into clickable spans.
 */
public abstract class ClickableLinkSpan extends ClickableSpan {
    private static final String ANCHOR = "-link-";

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Links are always underlined, on top of the default clickable styling.
        ds.setUnderlineText(true);
    }

    /**
     * Return a sequence of characters with {@link ClickableLinkSpan}s sprinkled throughout.
     *
     * <p>You can configure {@code text} to recognize {@link ClickableSpan}s with the use
     * of the {@code -link-} delimiters. For example if {@code text} is
     * <pre>
     *     i want to check the weather -link-here-link- and see the -link-news-link- coming
     * </pre>
     * Then supplying 2 click listeners to {@code clickListeners} will allow you to decorate the
     * words "here" and "news" as {@link ClickableSpan} elements.
     *
     * @param text a text containing any number of {@code -link-} delimited elements
     * @param clickListeners the callbacks that will get attached to each {@link ClickableSpan}
     * to handle click events
     * @return the decorated text
     * @throws NullPointerException if {@code text} is null
     * @throws IllegalArgumentException if there are more {@code -link-} delimited elements
     * than click listeners
     */
    public static SpannableStringBuilder linkify(@NonNull String text, View.OnClickListener... clickListeners) {
        // Delimiters split the text so odd indices are link text. Example: "a -link-here-link- b"
        // gives ["a ", "here", " b"]. Trailing empty parts are dropped, which does not change how
        // many links there are.
        String[] split = text.split(ANCHOR);
        int callbackCount = clickListeners != null ? clickListeners.length : 0;
        // The number of odd indices is split.length / 2. Example: 5 parts need 2 listeners. Extra
        // listeners are ignored, and text without delimiters needs none.
        if ((split.length / 2) > callbackCount) {
            throw new IllegalArgumentException("Missing callbacks");
        }

        int count = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < split.length; i++) {
            // Odd parts lie between an opening and a closing delimiter.
            boolean isAnchor = (i & 1) != 0;
            if (isAnchor) {
                builder.append(split[i]);

                // The counter advances only on link parts, so the nth link gets the nth listener.
                final int currentIndex = count;
                final View.OnClickListener clazz = clickListeners[currentIndex];
                // The span covers only the link text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                // text inserted at its edges out of the link.
                builder.setSpan(new ClickableLinkSpan() {
                    @Override
                    public void onClick(View widget) {
                        clazz.onClick(widget);
                    }
                }, builder.length() - split[i].length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ++count;
            } else {
                // plain text
                builder.append(split[i]);
            }
        }

        return builder;
    }
}
