package no.calvadex.mobile.i.datetime;

import kotlin.text.StringsKt;

public final class CharSequencesKt {
    // Returns true only when the sequence is non-null and not blank
    public static final boolean isNullOrBlank(CharSequence $this$isNullOrBlank) {
        boolean notBlank;
        // Blankness follows StringsKt.isBlank, so whitespace-only counts as blank.
        if ($this$isNullOrBlank != null) {
            if (!StringsKt.isBlank($this$isNullOrBlank)) {
                notBlank = true;
                return notBlank;
            }
        }
        notBlank = false;
        return notBlank;
    }
}
