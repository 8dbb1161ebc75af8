/*
 * Exposes one accessor that returns a fragment's SnackbarController.
 */
package no.calvadex.mobile.activity.fragment;

import no.calvadex.mobile.model.SnackbarController;

public interface SnackbarProvider {
    SnackbarController getFragmentSnackbar();
}
