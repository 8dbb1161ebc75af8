/*
 * Base for bottom sheet dialogs. It builds an error message controller and a snackbar controller
 * lazily on first use, logs a screen view each time the sheet resumes, and caches views found by
 * id in the sheet's root view. findCachedView fills the view cache and onDestroyView empties it,
 * so entries from a destroyed view are dropped once the view goes away.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.analytics.ScreenNames;

public class BottomSheetFragmentBase extends BottomSheetDialogFragment implements SnackbarProvider {
    public static final BottomSheetFragmentBase.BottomSheetCompanion Companion = new BottomSheetFragmentBase.BottomSheetCompanion((byte)0);

    private static final String TAG = BottomSheetFragmentBase.class.getName();

    /**
     * Maps a view id to the view found for it in the current root. findCachedView fills it and
     * clearViews empties it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    private final Lazy errorMessageReader;

    private final Lazy fragmentSnackbar;

    public BottomSheetFragmentBase() {
        // Built on the first getErrorMessageReader call rather than at construction, when the
        // fragment has no context yet. If there is still no context at that call, an error is
        // logged and the lazy value becomes null, and Kotlin's lazy keeps that null for every
        // later call.
        errorMessageReader = LazyKt.lazy(new Function0<ErrorMessageController>() {
            @Override
            public ErrorMessageController invoke() {
                if (getContext() == null) {
                    Logger.logError(TAG, "Cannot create ErrorMessageReader. Context is null.");
                }
                Context context = getContext();
                if (context == null) {
                    return null;
                }
                // Passes the runtime subclass name, not the base class name.
                return new ErrorMessageController(context, BottomSheetFragmentBase.this.getClass().getName());
            }
        });
        // Each fragment gets its own SnackbarController, which the shared factory makes on the
        // first getFragmentSnackbar call.
        fragmentSnackbar = LazyKt.lazy(FragmentSnackbarFactory.FACTORY);
    }

    @Override
    public void onResume() {

        super.onResume();
        Fragment fragment = this;
        // Runs on every resume, so coming back to the sheet logs another screen view.
        Analytics.AnalyticsEvents.logScreenView(fragment, ScreenNames.Companion.screenNameFor(fragment));
    }

    public final ErrorMessageController getErrorMessageReader() {
        return (ErrorMessageController)this.errorMessageReader.getValue();
    }

    @Override
    public SnackbarController getFragmentSnackbar() {
        return (SnackbarController)this.fragmentSnackbar.getValue();
    }

    /**
     * Checks the cache first. On a miss it searches the current root view and stores only non-null
     * results. It returns null when the view is not created yet or the id is absent. Misses are
     * not cached, so a later call searches again.
     */
    public View findCachedView(int resId) {
        Map<Integer, View> cache = this.viewCache;
        View cachedView = cache.get(resId);
        if (cachedView == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            cachedView = root.findViewById(resId);
            if (cachedView == null) {
                return null;
            }
            cache.put(resId, cachedView);
        }

        return cachedView;
    }


    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views once the hierarchy is torn down, so findCachedView does not hand out
        // views from a destroyed layout.
        this.clearViews();
    }

    /**
     * Has no state or methods; the byte constructor just delegates to the private one.
     */
    public static final class BottomSheetCompanion {
        private BottomSheetCompanion() {
            super();
        }

        public BottomSheetCompanion(byte marker) {
            this();
        }
    }
}
