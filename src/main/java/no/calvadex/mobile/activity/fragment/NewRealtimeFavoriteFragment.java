/*
 * Shows, for one stop passed in the launching intent, the lines that can be saved as realtime
 * favorites, and lets the user toggle each one. onCreate registers three controllers;
 * onViewCreated reads the stop, sets the toolbar title, installs the list adapter and then starts
 * a background fetch whose LinesRequestCallback fills that adapter. Tapping a row sends an add or
 * remove request through RealtimeFavorites with AddFavoriteCallback or RemoveFavoriteCallback,
 * which update the row's star once the request succeeds. The analytics source is read lazily from
 * the intent and shared with those callbacks through getSource, and a result for request code 4096
 * that carries a stop triggers a new fetch.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.BaseActivity;
import no.calvadex.mobile.activity.adapter.RealtimeFavoriteAdapter;
import no.calvadex.mobile.activity.adapter.RealtimeFavoriteClickListener;
import no.calvadex.mobile.activity.adapter.RealtimeFavoriteViewHolder;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.favorites.RealtimeFavorites;
import no.calvadex.mobile.favorites.StopLinesFetcher;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.analytics.Analytics.AnalyticsEvents.RealtimeFavoriteSource;
import no.calvadex.mobile.view.module.RealtimeFavoritePanel;

/**
 * Allows the user to add and remove realtime favorites for a given stop
 */
public final class NewRealtimeFavoriteFragment extends FragmentControllerBase {

    public static final Companion Companion = new Companion();

    private static final String TAG = NewRealtimeFavoriteFragment.class.getName();
    
    public NewRealtimeFavoriteFragment() { }
    
    /**
     * These three are assigned in onCreate; the getters below throw an uninitialized-property
     * exception if a field is read while still null.
     */
    public ExceptionDialogHelper dialogController;
    
    public OfflinePageController offlinePageController;
    
    public OfflineSnackbarController offlineSnackbarController;

    // Where this screen was opened from, read from the launching intent
    private final Lazy source$delegate =
            LazyKt.lazy(new Function0<RealtimeFavoriteSource>() {
                @Override
                public final RealtimeFavoriteSource invoke() {
                    // Runs once, on the first getSource call, and the result is kept from then on.
                    // The intent extra keyed by RealtimeFavoriteSource.getTag() must name an enum
                    // constant exactly, since valueOf throws IllegalArgumentException for any
                    // other string; a missing activity, intent or extra gives UNKNOWN.
                    FragmentActivity activity = NewRealtimeFavoriteFragment.this.getActivity();
                    RealtimeFavoriteSource source = null;
                    if (activity != null) {
                        Intent intent = activity.getIntent();
                        if (intent != null) {
                            String sourceName = intent.getStringExtra(RealtimeFavoriteSource.getTag());
                            if (sourceName != null) {
                                source =
                                        RealtimeFavoriteSource.valueOf(sourceName);
                            }
                        }
                    }

                    if (source == null) {
                        source = RealtimeFavoriteSource.UNKNOWN;
                    }

                    return source;
                }
            });
   
    /**
     * Used by the click handler and by fetchLinesForStop; calling it before onCreate has run
     * throws instead of returning null.
     */
    public final ExceptionDialogHelper getDialogController() {
        ExceptionDialogHelper dialogController = this.dialogController;
        if(dialogController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogController");
        }
        
        return dialogController;
    }
    
    public final void setDialogController(ExceptionDialogHelper dialogController) {
        this.dialogController = dialogController;
    }
    
    public final OfflinePageController getOfflinePageController() {
        OfflinePageController offlinePageController = this.offlinePageController;
        if(offlinePageController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("offlinePageController");
        }
        
        return offlinePageController;
    }
    
    public final void setOfflinePageController(OfflinePageController offlinePageController) {
        this.offlinePageController = offlinePageController;
    }
    
    public final OfflineSnackbarController getOfflineSnackbarController() {
        OfflineSnackbarController offlineSnackbarController = this.offlineSnackbarController;
        if(offlineSnackbarController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("offlineSnackbarController");
        }
        
        return offlineSnackbarController;
    }
    
    public final void setOfflineSnackbarController(OfflineSnackbarController offlineSnackbarController) {
        this.offlineSnackbarController = offlineSnackbarController;
    }
    
    /**
     * Package-private so that both favorite callbacks can read the source; the first call resolves
     * the lazy value.
     */
    final RealtimeFavoriteSource getSource() {
        return (RealtimeFavoriteSource)this.source$delegate.getValue();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Each controller is registered with addController and stored before super.onCreate, so
        // the getters work in onViewCreated and in later clicks. The OfflinePageController is tied
        // to the layout_root view.
        setDialogController((ExceptionDialogHelper)this.addController(new ExceptionDialogHelper(this, this.getErrorMessageReader())));
        setOfflinePageController((OfflinePageController)this.addController(new OfflinePageController(this, R.id.layout_root)));
        setOfflineSnackbarController((OfflineSnackbarController)this.addController(new OfflineSnackbarController(this)));
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; both setupRealtimeFavoritesView and
        // LinesRequestCallback later look up the list RecyclerView in this layout.
        View layout = inflater.inflate(R.layout.new_realtime_favorite_fragment, container, false);
        return layout;
    }
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         // The stop comes from the Bundle extra "Stop" of the activity's intent. If there is no
         // activity, intent or bundle, stop stays null and the screen is left empty, with no
         // title, adapter or fetch.
         StopZone stop = null;
         FragmentActivity activity = this.getActivity();
         Intent intent;
         if(activity != null) {
            intent = activity.getIntent();
         } else {
            intent = null;
         }
         
         if(intent != null) {
            Bundle stopBundle = intent.getBundleExtra("Stop");
            if(stopBundle != null) {
               stop = new StopZone(stopBundle);
            }
         }
         
         if(stop != null) {
            FragmentActivity currentActivity = this.getActivity();
           // The title is set only when the host is a BaseActivity.
           if(currentActivity instanceof BaseActivity) {
               ToolbarHelper.setupToolbarTitle((BaseActivity)currentActivity, stop.stopName, true);
           }
            
            // The adapter must be in place before the fetch starts, because LinesRequestCallback
            // delivers data only to a RealtimeFavoriteAdapter already on the list.
            this.setupRealtimeFavoritesView();
            this.fetchLinesForStop(stop);
         }
    }


    private final void setupRealtimeFavoritesView() {
        // Captured as final for the click listener, which passes it to the callbacks it creates;
        // with no context the list gets no adapter.
        final Context context = this.getContext();
         if (context != null) {
             ((RecyclerView) this.getView().findViewById(R.id.new_realtime_favorites_list_grp))
                     .setAdapter(new RealtimeFavoriteAdapter(new
                     RealtimeFavoriteClickListener() {
                         @Override
                         public final void onRealtimeFavoriteClick(View v, RealtimeFavoriteViewHolder holder) {
                             // Taps that don't resolve to a RealtimeFavoritePanel are ignored.
                             RealtimeFavoritePanel view = RealtimeFavoritePanel.Companion.fromView(v);
                             if (view != null) {
                                 final RealtimeFavorite realtimeFavorite = view.getRealtimeFavorite();
 
                                 // The choice depends on the favorite's isFavorite flag at tap
                                 // time: false sends an add and true sends a remove. The star is
                                 // not changed here; the callback's onData changes it only after
                                 // the request succeeds, so a failed request leaves it as it was.
                                 if (!realtimeFavorite.isFavorite) {
                                     ExceptionDialogHelper dialogController =
                                             NewRealtimeFavoriteFragment.this.getDialogController();
                                     OfflineSnackbarController offlineSnackbarController =
                                             NewRealtimeFavoriteFragment.this.getOfflineSnackbarController();
                                     RealtimeFavorites.Companion.addFavorite(realtimeFavorite, new
                                             AddFavoriteCallback(context, NewRealtimeFavoriteFragment.this,
                                             view, realtimeFavorite, dialogController, offlineSnackbarController));
                                 } else {
                                     ExceptionDialogHelper dialogController = NewRealtimeFavoriteFragment.this.getDialogController();
                                     OfflineSnackbarController offlineSnackbarController =
                                             NewRealtimeFavoriteFragment.this.getOfflineSnackbarController();
                                     RealtimeFavorites.Companion.removeFavorite(realtimeFavorite, new
                                             RemoveFavoriteCallback(context, NewRealtimeFavoriteFragment.this,
                                             view, realtimeFavorite, dialogController, offlineSnackbarController));
                                 }
                             }
                         }
                     }));
         }
    }
 
 /**
  * The stop is also copied into retainData under "Stop", the same key that onViewCreated and
  * onActivityResult read. workerTask runs StopLinesFetcher and reports to LinesRequestCallback,
  * and without a context nothing is fetched.
  */
 private final void fetchLinesForStop(StopZone stop) {
    Context context = this.getContext();
     if (context != null) {
         ExceptionDialogHelper dialogController = this.getDialogController();
         OfflinePageController offlinePageController = this.getOfflinePageController();
         Bundle retainData = new Bundle();
         retainData.putBundle("Stop", stop.toBundle());
         WorkerTaskKt.workerTask(new LinesRequestCallback(context, this,
         dialogController, offlinePageController, retainData), new StopLinesFetcher(stop));
     }

}

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4096 is the request code that LinesRequestCallback passes to its base class; any other
        // code goes straight to the base handler.
        if(requestCode == 4096) {
            Bundle stopBundle = null;
            if(data != null) {
                Bundle returnPackage = data.getBundleExtra("returnPackage");
                if(returnPackage != null) {
                    stopBundle = returnPackage.getBundle("Stop");
                }
            }
            
            // With no data, no "returnPackage" or no "Stop" inside it, the method returns before
            // calling super, so the base handler never sees this result.
            if(stopBundle == null) {
                return;
            }
            // A returned stop reloads the list for that stop, but the toolbar title is not
            // updated.
            StopZone stop = new StopZone(stopBundle);
            this.fetchLinesForStop(stop);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has no members and only a private constructor, so the static Companion field is its sole
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
