/*
 * Shows the user's realtime favorites in a RealtimeDeparturesView and lets them add one by
 * searching for a stop. Tapping the search card opens a location picker under request code 20. A
 * picked stop opens NewRealtimeFavoriteActivity under request code 25, and returning from it
 * re-runs setup so the list reloads. A RealtimeFavoriteSource is read once from the host
 * activity's intent and passed to both the departures view and the new-favorite intent;
 * Companion.createActivityIntent writes that same extra, so a caller's source travels through
 * every screen. The three controllers are created in onCreate, and their getters throw if read
 * before then.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.card.MaterialCardView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ListRealtimeFavoritesActivity;
import no.calvadex.mobile.activity.NewRealtimeFavoriteActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.analytics.Analytics.AnalyticsEvents;
import no.calvadex.mobile.analytics.Analytics.AnalyticsEvents.RealtimeFavoriteSource;
import no.calvadex.mobile.view.module.RealtimeDeparturesView;

public final class ListRealtimeFavoritesFragment extends FragmentControllerBase {
  public static final Companion Companion = new Companion((byte) 0);

  private static final String TAG = ListRealtimeFavoritesFragment.class.getName();

  public ExceptionDialogHelper dialogController;

  public OfflineSnackbarController offlineSnackbarController;

  public OfflinePageController offlinePageController;

  /**
   * Resolved on the first getSource call and cached after that. If that first call happens while
   * no activity is attached, UNKNOWN is stored for the rest of the fragment's life.
   */
  private final Lazy sourceLazy = LazyKt.lazy(new SourceProvider());

  public ListRealtimeFavoritesFragment() {
  }

  /**
   * Throws UninitializedPropertyAccessException naming the field when called before onCreate has
   * set it.
   */
  public final ExceptionDialogHelper getDialogController() {
    ExceptionDialogHelper helper = this.dialogController;
    if (helper != null) {
      return helper;
    }
    Intrinsics.throwUninitializedPropertyAccessException("dialogController");
    return null;
  }

  /**
   * Rejects null by throwing, so once set the field stays non-null.
   */
  public final void setDialogController(ExceptionDialogHelper exceptionDialogHelper) {
    Intrinsics.checkParameterIsNotNull(exceptionDialogHelper, "<set-?>");
    this.dialogController = exceptionDialogHelper;
  }

  public final OfflineSnackbarController getOfflineSnackbarController() {
    OfflineSnackbarController offlineSnackbarController = this.offlineSnackbarController;
    if (offlineSnackbarController != null) {
      return offlineSnackbarController;
    }
    Intrinsics.throwUninitializedPropertyAccessException("offlineSnackbarController");
    return null;
  }

  public final void setOfflineSnackbarController(
      OfflineSnackbarController offlineSnackbarController) {
    Intrinsics.checkParameterIsNotNull(offlineSnackbarController, "<set-?>");
    this.offlineSnackbarController = offlineSnackbarController;
  }

  public final OfflinePageController getOfflinePageController() {
    OfflinePageController offlinePageController = this.offlinePageController;
    if (offlinePageController != null) {
      return offlinePageController;
    }
    Intrinsics.throwUninitializedPropertyAccessException("offlinePageController");
    return null;
  }

  public final void setOfflinePageController(OfflinePageController offlinePageController) {
    Intrinsics.checkParameterIsNotNull(offlinePageController, "<set-?>");
    this.offlinePageController = offlinePageController;
  }

  private final RealtimeFavoriteSource getSource() {
    return (RealtimeFavoriteSource) this.sourceLazy.getValue();
  }

  @Override
  public final void onCreate(Bundle bundle) {
    // Each controller is registered through addController and the returned value is stored. This
    // all happens before super.onCreate, so every later lifecycle method finds the getters already
    // filled.
    setDialogController(addController(
        new ExceptionDialogHelper((Fragment) this, getErrorMessageReader())));
    setOfflineSnackbarController(addController(
        new OfflineSnackbarController((Fragment) this)));
    setOfflinePageController(addController(
        new OfflinePageController((TicketFragment) this, R.id.layout_root)));
    super.onCreate(bundle);
  }

  @Override
  public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View inflate = layoutInflater.inflate(R.layout.list_realtime_favorites_fragment, viewGroup, false);
    Intrinsics.checkExpressionValueIsNotNull(inflate, "inflater.inflate(R.layou\u2026agment, container, false)");
    return inflate;
  }

  @Override
  public final void onViewCreated(View view, Bundle bundle) {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, bundle);
    ((MaterialCardView) getView().findViewById(no.calvadex.mobile.R.id.realtime_search_stops))
        .setOnClickListener(clicked -> startPickLocationActivityForResult());
    // Runs after the click listener is bound. onActivityResult calls it again for request 25.
    setupRealtimeFavorites();
  }

  /**
   * Binds the departures view to the shared dialog helper and the resolved source. Calling it a
   * second time re-runs setup on the same view, which is how the list picks up a newly added
   * favorite.
   */
  private final void setupRealtimeFavorites() {
    ((RealtimeDeparturesView) getView().findViewById(no.calvadex.mobile.R.id.realtime_departures_view))
        .setup(getDialogController(), true, getSource());
  }

  /**
   * Does nothing while detached (context is null). The analytics event is sent only when
   * StatisticsPreferences.createListener returns true, and the picker is opened either way. Its
   * result comes back under request code 20.
   */
  private final void startPickLocationActivityForResult() {
    Context context = getContext();
    if (context != null) {
      AnalyticsEvents companion = Analytics.Companion;
      Intrinsics.checkParameterIsNotNull(context, "context");
      if (StatisticsPreferences.createListener(context)) {
        AnalyticsEvents.sendEvent(context, "new_search_realtime_favorite", new Bundle());
      }
      startActivityForResult(PickLocationFragment.createActivityIntent(context, 1, null, null), 20, null);
    }
  }

  /**
   * Acts only on RESULT_OK (-1) with non-null data; a cancel or a missing intent is ignored. The
   * picked stop must be a StopZone: any other PickedZoneStop subtype throws IllegalStateException.
   */
  private final void handleStopPicked(int i, Intent intent) {
    Context context = getContext();
    if (context != null) {
      if (i == -1 && intent != null) {
        PickedZoneStop fromBundle = PickedZoneStop.fromBundle(intent.getBundleExtra("AbstractPickedZoneStop"));
        StopZone stopZone = null;
        if (fromBundle instanceof StopZone) {
          stopZone = (StopZone) fromBundle;
        }
        if (stopZone != null) {
          NewRealtimeFavoriteFragment.Companion companion = NewRealtimeFavoriteFragment.Companion;
          RealtimeFavoriteSource source = getSource();
          Intrinsics.checkParameterIsNotNull(context, "context");
          Intrinsics.checkParameterIsNotNull(stopZone, "stop");
          Intrinsics.checkParameterIsNotNull(source, "source");
          Intent intent2 = new Intent(context, NewRealtimeFavoriteActivity.class);
          intent2.putExtra("Stop", stopZone.toBundle());
          RealtimeFavoriteSource.Companion companion2 = RealtimeFavoriteSource.Companion;
          // The source is sent as its enum name under the shared tag, the same encoding
          // SourceProvider decodes with valueOf.
          intent2.putExtra(RealtimeFavoriteSource.getTag(), source.name());
          startActivityForResult(intent2, 25, null);
        } else {
          throw new IllegalStateException();
        }
      }
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request 20 goes to handleStopPicked and request 25 reloads the list; any other code goes to
    // the base class.
    if (requestCode != 20) {
      if (requestCode != 25) {
        super.onActivityResult(requestCode, resultCode, intent);
      } else {
        setupRealtimeFavorites();
      }
    } else {
      handleStopPicked(resultCode, intent);
    }
  }

  /** Kotlin callers reach the companion's createActivityIntent through the class. */
  public static Intent createActivityIntent(Context context, RealtimeFavoriteSource source) {
    return Companion.createActivityIntent(context, source);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Builds the intent that opens this screen. For example, source FOO is stored as the string
     * "FOO" under RealtimeFavoriteSource.getTag(), and SourceProvider later turns it back into
     * FOO.
     */
    public static Intent createActivityIntent(Context context, RealtimeFavoriteSource source) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(source, "source");
      Intent intent = new Intent(context, ListRealtimeFavoritesActivity.class);
      RealtimeFavoriteSource.Companion companion = RealtimeFavoriteSource.Companion;
      intent.putExtra(RealtimeFavoriteSource.getTag(), source.name());
      return intent;
    }

    /**
     * Only delegates to the private constructor; the byte argument is ignored and exists for the
     * static Companion field.
     */
    public Companion(byte b) {
      this();
    }
  }

  // Reads the favorite source from the host activity's intent, UNKNOWN when absent.
  final class SourceProvider extends Lambda implements Function0 {
    @Override
    public final Object invoke() {
      // An absent activity, intent or extra each leads to the UNKNOWN fallback. An extra that is
      // not an enum constant name makes valueOf throw IllegalArgumentException.
      FragmentActivity activity = ListRealtimeFavoritesFragment.this.getActivity();
      RealtimeFavoriteSource source = null;
      if (activity != null) {
        Intent intent = activity.getIntent();
        if (intent != null) {
          RealtimeFavoriteSource.Companion companion = RealtimeFavoriteSource.Companion;
          String stringExtra = intent.getStringExtra(RealtimeFavoriteSource.getTag());
          if (stringExtra != null) {
            source = RealtimeFavoriteSource.valueOf(stringExtra);
          }
        }
      }
      return source == null ? RealtimeFavoriteSource.UNKNOWN : source;
    }

    SourceProvider() {
      // Arity 0 matches Function0, whose invoke takes no arguments.
      super(0);
    }
  }
}
