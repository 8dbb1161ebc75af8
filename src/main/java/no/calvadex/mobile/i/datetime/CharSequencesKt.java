package no.calvadex.mobile.i.datetime;

import kotlin.text.StringsKt;

public final class CharSequencesKt {
    // Returns true only when the sequence is non-null and not blank
    public static final boolean hasText(CharSequence text) {
        // Blankness follows StringsKt.isBlank, so whitespace-only counts as blank.
        if (text != null) {
            if (!StringsKt.isBlank(text)) {
                return true;
            }
        }
        return false;
    }
}
