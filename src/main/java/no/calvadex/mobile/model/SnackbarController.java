/*
 * Tracks one Material Snackbar together with its shown and dismissed flags. setSnackbar, or its
 * alias show, dismisses any previous snackbar that is not already hidden before showing the new
 * one.
 */
package no.calvadex.mobile.model;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarController {

    /**
     * Never changed in the shown code, so every new snackbar passed to setSnackbar is shown at
     * once.
     */
    private boolean defaultVisible = true;
    public boolean hidden;
    private boolean visible;
    private boolean animating;

    public Snackbar snackbar;

    public SnackbarController() {
        if (snackbar != null && !hidden && !animating) {
            if (visible) {
                androidx.core.view.ViewCompat.animate(snackbar.getView())
                        .translationY(0.0F)
                        .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                        .setDuration(250L)
                        .start();
            } else {
                snackbar.show();
                visible = true;
            }
            animating = true;
        }
    }

    /** The screens' name for setSnackbar. */
    public void show(Snackbar snackbar) {
        setSnackbar(snackbar);
    }

    /** The screens' name for the hidden flag. */
    public boolean isDismissed() {
        return hidden;
    }

    /**
     * Only flips the flag; it does not dismiss the snackbar view.
     */
    public void setDismissed(boolean dismissed) {
        hidden = dismissed;
    }

    public void setSnackbar(Snackbar snackbar) {
        // Passing the current snackbar again does nothing. Passing null dismisses the current one
        // but keeps the field pointing at it, now marked hidden.
        if (snackbar != null && snackbar.equals(this.snackbar)) {
            return;
        }

        if (this.snackbar != null && !hidden) {
            this.snackbar.dismiss();
            hidden = true;
        }

        if (snackbar == null) {
            return;
        }
        hidden = false;
        visible = animating = defaultVisible;

        if (visible) {
            snackbar.show();
        }
        this.snackbar = snackbar;
    }
}
