/*
 * Reacts to the outcome of an add-favorite request started from NewRealtimeFavoriteFragment's
 * click handler, which passes in the tapped panel and favorite. On success it marks the panel's
 * star as set and, when statistics are enabled, logs an analytics event built from the favorite,
 * the list size and the fragment's source. A TitledException becomes a snackbar, and every other
 * error goes to the base class.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.TitledException;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest;
import no.calvadex.mobile.util.SnackbarUtils;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.analytics.Analytics.AnalyticsEvents.RealtimeFavoriteSource;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

/**
 * Handles the result of adding a realtime favorite after the user taps the favorite star
 */
public final class AddFavoriteCallback extends SnackbarLoadingRequest {
    private final Context context;
    private final NewRealtimeFavoriteFragment fragment;
    /**
     * Held so onData can update the exact panel that was tapped and log the very favorite that was
     * added.
     */
    private final RealtimeFavoritePanel panel;
    private final RealtimeFavorite favorite;

    AddFavoriteCallback(Context context, NewRealtimeFavoriteFragment fragment,
                               RealtimeFavoritePanel panel, RealtimeFavorite favorite,
                               ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController) {
        super(context, fragment, dialogController, offlineSnackbarController);
        this.context = context;
        this.fragment = fragment;
        this.panel = panel;
        this.favorite = favorite;
    }
    
    @Override
    public final void onData(Object data) {
        List favorites = (List)data;
        /* Show the star */
        panel.setIsFavorite(true);
        /* Log the result */
        Context context = this.context;
        RealtimeFavorite realtimeFavorite = this.favorite;
        // One less than the size of the list delivered in data; a list of 3 favorites logs 2.
        int favoriteCount = favorites.size() - 1;
        RealtimeFavoriteSource source = this.fragment.getSource();
        // The event is built and logged only when StatisticsPreferences.createListener returns
        // true for this context; the star above is updated either way.
        if(StatisticsPreferences.createListener(context)) {
            Bundle bundle = new Bundle();
            bundle.putString("stop_name", realtimeFavorite.stopName);
            bundle.putString("line_name", realtimeFavorite.lineName);
            bundle.putString("destination", realtimeFavorite.destination);
            bundle.putInt("realtime_favorite_count", favoriteCount);
            String sourceName = source.name();
            // Lowercasing with a fixed English locale keeps the value the same on every device
            // locale; the constant UNKNOWN is logged as "unknown".
            Locale locale = Locale.ENGLISH;
            String lowerCaseSource = sourceName.toLowerCase(locale);
            bundle.putString("source", lowerCaseSource);
            Analytics.Companion.logEvent(context, "save_new_realtime_favorite", bundle);
        }
    }

    @Override
    public final void onError(AppException e) {
        // A TitledException is shown as the snackbar with the realtime_max_number_favorites string
        // instead of going through the base handler, and the star is left unchanged.
        if(e instanceof TitledException) {
            SnackbarUtils.showSnackbar(R.string.realtime_max_number_favorites, this.fragment);
        } else {
            super.onError(e);
        }
    }
    
}
