/*
 * Maps each icon a list row can show to its drawable resource id, which is fixed for each
 * constant.
 */
package no.calvadex.mobile.view.module;

import no.akt.aktbillett.R;

public enum RowIcon {
    FAVORITE_CHECKED(R.drawable.ic_favorite_checked),
    FAVORITE_UNCHECKED(R.drawable.ic_favorite_unchecked),
    REALTIME_AIMED(R.drawable.ic_realtime_departure_aimed),
    REALTIME_EXPECTED(R.drawable.ic_realtime_departure_expected_animated);

    public final int iconRes;

    RowIcon(int iconRes) {
        this.iconRes = iconRes;
    }
}
