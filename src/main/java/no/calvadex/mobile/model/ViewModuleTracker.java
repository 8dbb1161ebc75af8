/*
 * Collects offline-aware view modules and, on reset, cancels the online row request, clears the
 * offline snackbars, takes every still-live module out of its in-progress state and forgets them
 * all.
 */
package no.calvadex.mobile.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.OnlineRowController;
import no.calvadex.mobile.view.module.OfflineAware;

public final class ViewModuleTracker {

    /**
     * Weak references let modules be garbage collected while registered; reset skips any whose
     * referent is gone.
     */
    private final ArrayList<WeakReference<OfflineAware>> modules;
    private final OnlineRowController primaryController;
    private final OfflineSnackbarController secondaryController;

    public ViewModuleTracker(OnlineRowController primaryController,
                             OfflineSnackbarController secondaryController) {
        this.primaryController = primaryController;
        this.secondaryController = secondaryController;
        modules = new ArrayList<>();
    }

    /**
     * Null is ignored; the same module may be added more than once.
     */
    public void addModule(OfflineAware v) {
        if (v != null) {
            modules.add(new WeakReference<>(v));
        }
    }

    /**
     * Either controller may be null and is then skipped.
     */
    public void reset() {
        if (primaryController != null) {
            primaryController.cancelRequest();
        }
        if (secondaryController != null) {
            secondaryController.clearAll();
        }
        for (WeakReference<OfflineAware> m : modules) {
            OfflineAware module = m.get();
            if (module != null) {
                module.setInProgress(false);
            }
        }
        modules.clear();
    }
}
