/*
 * Reacts to the outcome of a remove-favorite request started from NewRealtimeFavoriteFragment's
 * click handler. On success it clears the tapped panel's star and logs the removal with the
 * favorite, a count and the fragment's source. It overrides no error handling, so failures go
 * through SnackbarLoadingRequest.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import java.util.List;

import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

/**
 * Handles the result of removing a realtime favorite after the user taps the favorite star
 */
public final class RemoveFavoriteCallback extends SnackbarLoadingRequest {
    private final Context context;
    private final NewRealtimeFavoriteFragment fragment;
    private final RealtimeFavoritePanel panel;
    private final RealtimeFavorite favorite;

     RemoveFavoriteCallback(Context context, NewRealtimeFavoriteFragment
    fragment, RealtimeFavoritePanel panel, RealtimeFavorite favorite,
     ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController) {
        super(context, fragment, dialogController, offlineSnackbarController);
        this.context = context;
        this.fragment = fragment;
        this.panel = panel;
        this.favorite = favorite;
    }


    @Override
    public final void onData(Object data) {
        // The count logged is one more than the size of the list in data, so a list of 2 favorites
        // logs 3.
        List favorites = (List)data;
        /* Hide the star */
        panel.setIsFavorite(false);
        /* Log the result */
        Analytics.Companion.logRealtimeFavoriteRemoved(this.context, this.favorite, favorites.size() + 1, this.fragment.getSource());
    }

}
