/*
 * Fills the favorites list of NewRealtimeFavoriteFragment with the lines that the fragment's
 * StopLinesFetcher task delivers for a stop. The fragment creates it with its own controllers and
 * a bundle holding the stop, and hands it to workerTask. onLoaded then finds the fragment's
 * RecyclerView and gives the list to its adapter.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import no.calvadex.mobile.activity.adapter.RealtimeFavoriteAdapter;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.akt.aktbillett.R;
import no.calvadex.mobile.data.callback.FragmentLoadingRequest;

/**
 * Shows the lines fetched for the specified Stop in the favorites list
 */
public final class LinesRequestCallback extends FragmentLoadingRequest {

    private final Context context;
    private final NewRealtimeFavoriteFragment fragment;

    LinesRequestCallback(Context context, NewRealtimeFavoriteFragment
    fragment, ExceptionDialogHelper dialogController, OfflinePageController
    offlinePageController, Bundle retainData) {
        // The 4096 passed here is the same request code the fragment checks in onActivityResult.
        super(context, fragment, dialogController, offlinePageController, 4096, retainData);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded(Object data) {
        List favorites = (List)data;
        View fragmentView = this.fragment.getView();
        RecyclerView list = (RecyclerView)fragmentView.findViewById(R.id.new_realtime_favorites_list_grp);
        RecyclerView.Adapter listAdapter = list.getAdapter();
        RealtimeFavoriteAdapter adapter;
        // The data is dropped when the list has no adapter or a different kind of adapter, which
        // is why the fragment installs RealtimeFavoriteAdapter before it starts the fetch.
        if(listAdapter instanceof RealtimeFavoriteAdapter) {
            adapter = (RealtimeFavoriteAdapter)listAdapter;
        } else {
            adapter = null;
        }
        
        if(adapter != null) {
            adapter.setFavorites(favorites);
        }
        
    }
}
