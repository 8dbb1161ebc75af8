/*
 * Holds a type, a page number and an expanded flag, and round-trips them through a Bundle under
 * the short keys "t", "p" and "e".
 */
package no.calvadex.mobile.model.ticket;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

public final class PagingState implements BundleSerializable {
    public boolean expanded;
    private int page;
    private int type;

    public PagingState(int type, int page, boolean expanded) {
        this.type = type;
        this.page = page;
        this.expanded = expanded;
    }

    /**
     * A bundle that lacks a key gives 0 for type or page and false for expanded, which are
     * Bundle's getter defaults.
     */
    public PagingState(Bundle serialized) {
        this(serialized.getInt("t"), serialized.getInt("p"), serialized.getBoolean("e"));
    }

    @Override
    public final Bundle toBundle() {
        Bundle bs = new Bundle();
        bs.putInt("t", this.type);
        bs.putInt("p", this.page);
        bs.putBoolean("e", this.expanded);
        return bs;
    }
}
