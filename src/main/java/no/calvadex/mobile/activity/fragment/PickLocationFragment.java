/*
 * Runs the screen where the user picks one transit stop (mode 1) or zone (mode 2) and returns the
 * choice to the calling activity as a result. onResume asks the location finder for a fresh
 * position, then loads the adjacent zones if the intent carries a picked zone or stop, then loads
 * the stop or zone cache. Each cache load reapplies the search text through runFilter. The
 * adapter's query provider runs the DAO search and starts a fuzzy suggestion task when nothing
 * matches. Picking a row records its use through a loader, puts the item and any detected zone
 * into the result, and finishes with a shared-element transition.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickLocationActivity;
import no.calvadex.mobile.activity.adapter.HighlightCursorAdapter;
import no.calvadex.mobile.activity.adapter.StopAdapter;
import no.calvadex.mobile.activity.adapter.ZoneAdapter;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.LocationFinder;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.favorites.TransitRequests;
import no.calvadex.mobile.favorites.AdjacentZonesLoaderCallbacks;
import no.calvadex.mobile.favorites.StopCacheLoaderCallbacks;
import no.calvadex.mobile.favorites.StopUseLoaderCallbacks;
import no.calvadex.mobile.loader.ResultHandler;
import no.calvadex.mobile.request.result.CursorResult;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.validity.ZoneText;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.i.distance.LevenshteinDistance;
import no.calvadex.mobile.view.CoordinatorLayoutExt;
import no.calvadex.mobile.view.LocationNotFoundView;
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.LocationRow;

public class PickLocationFragment extends FragmentControllerBase {
    public static final String TAG = "PickLocationFragment";
    private static final String MODE = "m";
    /**
     * Kept as one instance so runSuggestion can post the same hide action each time; it does
     * nothing once the view is gone.
     */
    private final Runnable hideSuggestionViews = () -> {
        if (getView() != null) {
            View view = getView().findViewById(R.id.location_not_found_grp);
            view.setVisibility(View.GONE);
        }
    };
    /**
     * Lowercase matching happens later; this holds the raw names read once from the first
     * non-empty cache cursor and is only read by the suggestion task.
     */
    private Set<String> searchableContent;
    private int mMode;
    private EditText mSearchEdit;
    private HighlightCursorAdapter mCursorAdapter;
    /**
     * Stays null until the adjacency loader succeeds, so a mode 2 search without a center zone
     * passes null to the DAO and to loadAdjacentZones.
     */
    private List<ZoneOnly> mAdjacentZones;
    private ExceptionDialogHelper mDialogController;
    private LocationFinder mLocationController;
    /**
     * Only the most recent suggestion task is kept, so runSuggestion can cancel it before starting
     * another.
     */
    private AsyncTask<String, Void, String> getSuggestionTask;
    private OfflinePageController mOfflinePageController;
    private OfflineSnackbarController mOfflineSnackbarController;

    /**
     * The mode goes under MODE ("m"), which onCreate and getScreenName read back with a default of
     * 1, so leaving it out opens stop search; the two bundles use the same keys that
     * getCenterZoneFromActivityBundle and the result bundle use.
     */
    public static Intent createActivityIntent(Context ctxt, int mode, StopsNearbyZone autoDetectedZone,
                                              PickedZoneStop atZoneStopIfAny) {
        Intent pickerIntent = new Intent(ctxt, PickLocationActivity.class);
        pickerIntent.putExtra(MODE, mode);
        if (autoDetectedZone != null) {
            pickerIntent.putExtra("AutoDetectedZone", autoDetectedZone.toBundle());
        }
        if (atZoneStopIfAny != null) {
            pickerIntent.putExtra("AbstractPickedZoneStop", atZoneStopIfAny.toBundle());
        }
        return pickerIntent;
    }

    /**
     * Builds the options bundle for starting the picker, pairing the tapped row with the
     * tn_location_row transition name that writeHistorySetResultAndFinish sets on the chosen row
     * before finishing.
     */
    public static Bundle createTransitionAnimation(Activity parent, View targetRow) {
        // Setup shared elements to transition automatically
        View decor = parent.getWindow().getDecorView();

        List<Pair<View, String>> shareElements = new ArrayList<>();
        shareElements.add(Pair.create(targetRow, parent.getString(R.string.tn_location_row)));

        // The system bar backgrounds are added only when the decor view has them, so a window
        // without a status or navigation bar still gets a valid pair array.
        View statusBarBg = decor.findViewById(android.R.id.statusBarBackground);
        if (statusBarBg != null) {
            shareElements.add(Pair.create(statusBarBg, "android:status:background"));
        }

        View navBarBg = decor.findViewById(android.R.id.navigationBarBackground);
        if (navBarBg != null) {
            shareElements.add(Pair.create(decor.findViewById(android.R.id.navigationBarBackground),
                    "android:navigation:background"));
        }

        return ActivityOptionsCompat.makeSceneTransitionAnimation(parent, shareElements.toArray(
                new Pair[shareElements.size()]))
                .toBundle();
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Mode comes from the intent once here, with 1 (stops) when absent; setupSearch,
        // setupCursorAdapter and readTextContent throw UnsupportedOperationException for any value
        // other than 1 or 2.
        mMode = getActivity().getIntent().getIntExtra("m", 1);

        // The location finder shares the dialog helper and offline snackbar with the rest of the
        // screen, so its errors surface through the same controllers; all of them are registered
        // before super.onCreate.
        mDialogController = addController(new ExceptionDialogHelper(this,
                getErrorMessageReader()));
        mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));
        mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
        SnackbarController cardErrorController = new SnackbarController();
        mLocationController = addController(new LocationFinder(this, mDialogController,
                mOfflineSnackbarController, cardErrorController));

        super.onCreate(savedState);
    }

    @Override
    public String getScreenName() {
        // Reads the intent again rather than mMode, so this works even when called without an
        // attached activity, falling back to the stop screen name.
        if ((getActivity() != null ? getActivity().getIntent().getIntExtra("m", 1)
                : 1) == 1) {
            return "choose_stop";
        }

        return "choose_zones";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.pick_location_fragment,
                container, false);

        // The location finder shows its error card in this panel, which dismissLocationErrorCard
        // hides on focus and on scroll.
        mLocationController.cardPanel = (CardNotificationPanel) layout.findViewById(R.id.location_card_pnl);

        LocationNotFoundView notFoundView = (LocationNotFoundView) layout.findViewById(R.id.location_not_found_grp);
        notFoundView.setup(mMode);

        // The adapter has to exist before setupSearch, which assigns its queryProvider.
        setupCursorAdapter(layout);
        setupSearch(layout);
        setupUpIcon(layout);

        return layout;
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);

        ((CoordinatorLayoutExt) v).setOnScrollListener((v1, scrollX, scrollY) -> {
                // Each scroll event posts the card dismissal 10 ms later and hides the keyboard;
                // the cast above means the layout root has to be a CoordinatorLayoutExt.
                v.postDelayed(() -> dismissLocationErrorCard(), 10);
                Locales.hideKeyboard(mSearchEdit);
            }
        );
    }

    private void setupUpIcon(ViewGroup parent) {
        parent.findViewById(R.id.back_btn).setOnClickListener((v) -> {
            // Back returns RESULT_CANCELED and lets finishAfterTransition run the reverse
            // shared-element animation.
            getActivity().setResult(Activity.RESULT_CANCELED);

            ActivityCompat.finishAfterTransition(getActivity());
        });
    }

    /* Override life cycle methods */

    @Override
    public void onResume() {
        super.onResume();

        // A new location is requested only when none is known or the known one is stale, so
        // returning to the screen does not always trigger a fix.
        StopsNearbyZone autoZone = mLocationController.getDetectedZone();
        if (autoZone == null || autoZone.isStale()) {
            mLocationController.requestLocation(true);
        }

        // With a center zone or stop in the intent, the adjacency load runs first and its success
        // calls updateDbCache; otherwise the cache loads straight away with mAdjacentZones still
        // null.
        PickedZoneStop atZone = getCenterZoneFromActivityBundle();
        if (atZone != null) {
            updateAdjacentZoneThenUpdateDbCache(atZone);
        } else {
            updateDbCache();
        }
    }

    /**
     * Returns null when there is no activity, no extras, or no AbstractPickedZoneStop bundle.
     */
    private PickedZoneStop getCenterZoneFromActivityBundle() {
        if (getActivity() != null) {
            Bundle intentExtras = getActivity().getIntent().getExtras();
            if (intentExtras == null) {
                return null;
            } else if (intentExtras.containsKey("AbstractPickedZoneStop")) {
                return PickedZoneStop.fromBundle(intentExtras.getBundle("AbstractPickedZoneStop"));
            }
        }

        return null;
    }

    /* Setup input field for stop or zone search */

    private void setupSearch(View parentView) {
        mSearchEdit = (EditText) parentView.findViewById(R.id.location_edit);
        mSearchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reapplies the adapter filter, which in turn runs the query provider
                // below.
                runFilter(s.toString());
            }
        });

        switch (mMode) {
            case 1:
                mSearchEdit.setHint(R.string.search_for_stop_hint);
                break;
            case 2:
                mSearchEdit.setHint(R.string.search_for_zone_hint);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode");
        }

        // Called with the current filter text; when no zone has been detected the time of fix
        // passed to the DAO stays 0.
        mCursorAdapter.queryProvider = (CharSequence filterText) -> {
            StopsNearbyZone autoDetected = mLocationController.getDetectedZone();
            long autoZoneTimeOfFix = 0;
            if (autoDetected != null) {
                autoZoneTimeOfFix = autoDetected.timeOfFix;
            }

            Cursor c;
            switch (mMode) {
                case 1:
                    c = StopSearchDao.searchStops(getContext(),
                            autoZoneTimeOfFix, filterText, (String[]) null);
                    break;
                case 2:
                    c = StopSearchDao.searchZones(getContext(),
                            autoZoneTimeOfFix, filterText, mAdjacentZones);
                    break;
                default:
                    throw new UnsupportedOperationException("Illegal mode");
            }

            // The row count decides whether a suggestion is searched for, so it is taken before
            // the cursor is handed to the adapter.
            runSuggestion(c.getCount(), filterText);
            return c;
        };

        // On the keyboard search action the first row of the current cursor is picked as if
        // tapped; the action is consumed even when there are no rows.
        mSearchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (Locales.isSearchAction(actionId)) {
                Cursor c = mCursorAdapter.cursor;
                if (c != null && c.getCount() > 0 && getView() != null) {
                    PickedZoneStop item;
                    switch (mMode) {
                        case 1:
                            // Both constructors read row 0 of the cursor, matching the first child
                            // of the recycler view used for the transition below.
                            item = new StopZone(c, 0);
                            break;
                        default:
                            item = new ZoneOnly(c, 0);
                            break;
                    }
                    RecyclerView listView = (RecyclerView)
                            getView().findViewById(R.id.recycler_view);
                    final View stopView = listView.getChildAt(0);
                    final LocationRow row = (LocationRow) stopView.findViewById(R.id.location_grp);
                    writeHistorySetResultAndFinish(item, row);
                }
                return true;
            }
            return false;
        });

        // Gaining focus hides the location error card and, in mode 2, shows the zone prefix if its
        // formatted text is non-empty; losing focus hides the prefix only when the field is empty,
        // so typed text keeps it.
        mSearchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (getView() == null) {
                return;
            }
            if (hasFocus) {
                dismissLocationErrorCard();
                switch (mMode) {
                    case 2:
                        String prefixTxt = ZoneText.FORMATTER.formatZone(109, getView().getContext(), true, true, false, false);
                        TextView zonePrefix = (TextView) getView().findViewById(R.id.zone_prefix_txt);
                        if (!prefixTxt.isEmpty()) {
                            zonePrefix.setText(prefixTxt);
                            zonePrefix.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        break;
                }
            } else {
                EditText editText = (EditText) getView().findViewById(R.id.location_edit);
                if (editText.getText().length() == 0) {
                    getView().findViewById(R.id.zone_prefix_txt).setVisibility(View.GONE);
                }
            }
        });
    }

    private void dismissLocationErrorCard() {
        mLocationController.hideCardPanel();
    }

    private void runFilter(CharSequence filterText) {
        // The text is stored on the adapter as well as passed to its filter.
        mCursorAdapter.filterText = filterText;
        mCursorAdapter.getFilter().filter(filterText);
    }

    /* Setup recycler view and adapter */

    private void setupCursorAdapter(View parentView) {
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        switch (mMode) {
            case 1:
                // Both adapters call back into writeHistorySetResultAndFinish when a row is
                // chosen, the same path the search action takes.
                mCursorAdapter = new StopAdapter(getContext(), this::writeHistorySetResultAndFinish);
                break;
            case 2:
                mCursorAdapter = new ZoneAdapter(getContext(), this::writeHistorySetResultAndFinish);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode");
        }
        recyclerView.setAdapter(mCursorAdapter);
    }

    private void writeHistorySetResultAndFinish(PickedZoneStop item, LocationRow row) {
        // Returns early when the fragment is detached, because the loader manager, context and
        // activity used below need an attached fragment.
        if (!isAdded()) {
            return;
        }

        ResultHandler resultHandler = new ResultHandler() {
            @Override
            public <F> void onSuccess() {
                // Do nothing
            }

            @Override
            public void onError(AppException error) {
                mDialogController.showExceptionToast(error);
            }
        };
        // Loader id 5 records the pick using the item's bundle; success is ignored and failures
        // are shown as a toast only, so finishing is never held back by this write.
        getManager().initLoader(5, item.toBundle(), new StopUseLoaderCallbacks(
                getContext(), getManager(), resultHandler)
        );

        // The caller gets the picked item under AbstractPickedZoneStop and, when known, the
        // detected zone under AutoDetectedZone, the same keys createActivityIntent uses.
        Bundle result = new Bundle();
        result.putBundle("AbstractPickedZoneStop", item.toBundle());
        if (mLocationController.getDetectedZone() != null) {
            result.putBundle("AutoDetectedZone", mLocationController.getDetectedZone().toBundle());
        }
        // A gray history icon is hidden before the row is shared in the transition.
        if (LocationRow.LocationIcon.HISTORY_GRAY.equals(row.icon)) {
            row.iconView.setVisibility(View.GONE);
        }

        // The row gets the same transition name that createTransitionAnimation registered, so the
        // returning animation can match it.
        ViewCompat.setTransitionName(row, getString(R.string.tn_location_row));
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(result));

        ActivityCompat.finishAfterTransition(getActivity());
        Logger.logInfo(TAG, "Selected stop/zone written to history and returned in result");
    }

    /* Zone adjacency logic */

    private void updateAdjacentZoneThenUpdateDbCache(PickedZoneStop abstractZoneStop) {
        // Skipped without a view because the loading callback needs the page content view from
        // getAndPrepPageContent.
        if (getView() == null) {
            return;
        }

        // The callback is given request code 4040, the code onActivityResult handles by retrying
        // this load on RESULT_OK or finishing otherwise.
        ViewRequestCallback callback = new ViewRequestCallback(
                mOfflinePageController, mDialogController, R.string.dialog_loading_spinner, 4040,
                getAndPrepPageContent(getView())) {
            @Override
            public <T> void onSuccess(T data) {
                // The loader result is stored before updateDbCache, because mode 2 passes
                // mAdjacentZones to both the cache load and the zone search.
                mAdjacentZones = (List<ZoneOnly>) data;
                updateDbCache();
            }
        };

        // restartLoader with id 19 starts a new load for each call rather than reusing an earlier
        // result.
        getManager().restartLoader(19, abstractZoneStop.toBundle(),
                new AdjacentZonesLoaderCallbacks(this, callback));
    }

    private void updateDbCache() {
        if (getView() == null || getContext() == null) {
            return;
        }
        // The list is emptied while loading, and getAndPrepPageContent hides the search field
        // until onSuccess shows it again.
        mCursorAdapter.swapCursor(null);

        // Uses request code 4038, which onActivityResult handles by retrying updateDbCache on
        // RESULT_OK or finishing the activity otherwise.
        ViewRequestCallback cursorCallback = new ViewRequestCallback(
                mOfflinePageController, mDialogController, R.string.dialog_loading_spinner, 4038,
                getAndPrepPageContent(getView())) {
            @Override
            public <T> void onSuccess(T data) {
                mSearchEdit.setVisibility(View.VISIBLE);
                CursorResult result = (CursorResult) data;

                // The suggestion names are built once per fragment; an empty first result leaves
                // the set null, so a later load can still fill it.
                if (searchableContent == null) {
                    searchableContent = readTextContent(result.cursor);
                }

                // The filter is rerun with the current text so the list repopulates through the
                // query provider; it is skipped when the fragment is detached or the activity is
                // finishing.
                if (getView() != null && isAdded() && !getActivity().isFinishing()) {
                    runFilter(mSearchEdit.getEditableText());
                }

                // This cursor only feeds readTextContent; the list uses the cursors returned by
                // the query provider, so closing this one is safe for the adapter.
                result.cursor.close();
            }
        };

        switch (mMode) {
            case 1:
                getManager().restartLoader(4, null, new StopCacheLoaderCallbacks(
                        this, cursorCallback, this));
                break;
            case 2:
                // Mode 2 loads the zone cache through TransitRequests with the adjacent zones,
                // which may still be null when no center zone was given.
                TransitRequests.loadAdjacentZones(this, mAdjacentZones, cursorCallback);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode");
        }
    }

    /**
     * Collects the name column (stop_name in mode 1, zone_name in mode 2) into a set, so repeated
     * names count once; returns null for an empty cursor.
     */
    private Set<String> readTextContent(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return null;
        }

        long start = android.os.SystemClock.elapsedRealtime();
        // Reading starts after the current position and the position is put back afterwards, so a
        // fresh cursor at position -1 yields every row and is left as it was found.
        int curPos = cursor.getPosition();
        Set<String> stopContent = new HashSet<>(cursor.getCount());
        int columnIndex;
        switch (mMode) {
            case 1:
                columnIndex = cursor.getColumnIndex("stop_name");
                break;
            case 2:
                columnIndex = cursor.getColumnIndex("zone_name");
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode");
        }
        while (cursor.moveToNext()) {
            stopContent.add(cursor.getString(columnIndex));
        }
        cursor.moveToPosition(curPos);
        Logger.logInfo(TAG, "Search content read in "
                + (android.os.SystemClock.elapsedRealtime() - start)
                + " ms. In total " + stopContent.size());

        return stopContent;
    }

    private View getAndPrepPageContent(View parentView) {
        // INVISIBLE keeps the search field's space in the layout while loading; the returned group
        // is what the callback treats as the page content.
        mSearchEdit.setVisibility(View.INVISIBLE);

        return parentView.findViewById(R.id.scrollable_content_grp);
    }

    /* Locations stuff */

    /**
     * @param result result, or null if error or if cancelled.
     */
    protected void onAutodetectZoneResult(StopsNearbyZone result) {
        // The argument is not read; rerunning the filter makes the query provider pick up the
        // location controller's current detected zone and its time of fix.
        if (getView() != null) {
            runFilter(mSearchEdit.getEditableText());
        }
    }

    /* Activity result override */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got request code " + requestCode + ". Result code: " + resultCode);

        switch (requestCode) {
            // Request 2001 is consumed with no action so it does not reach the base class.
            case 2001:
                break;
            // The offline snackbar is dismissed first; RESULT_OK builds a StopsNearbyZone from the
            // returned AutoDetectedZone bundle, any other result passes null.
            case 4001:
                mOfflineSnackbarController.dismissSnackbar();
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getBundleExtra("AutoDetectedZone");
                    onAutodetectZoneResult(new StopsNearbyZone(extras));
                } else {
                    onAutodetectZoneResult(null);
                }

                break;
            // A failed or cancelled cache load closes the screen rather than leaving an empty
            // list.
            case 4038:
                if (resultCode == Activity.RESULT_OK) {
                    updateDbCache();
                } else if (getActivity() != null) {
                    getActivity().finish();
                    Logger.logDebug(TAG, "Update cache failed, result is cancelled");
                }
                break;
            // Retries the adjacency load with the center zone read again from the intent; a cancel
            // finishes the activity.
            case 4040:
                if (resultCode == Activity.RESULT_OK) {
                    updateAdjacentZoneThenUpdateDbCache(getCenterZoneFromActivityBundle());
                } else if (getActivity() != null) {
                    getActivity().finish();
                    Logger.logDebug(TAG, "Update cache failed, result is cancelled");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* Suggestion for non-matching search */

    private void runSuggestion(int matchingResults, CharSequence filterText) {
        // A running task that has not been cancelled is cancelled first, so a slow search for
        // older text cannot show its suggestion after a newer one.
        if (getSuggestionTask != null
                && getSuggestionTask.getStatus() == AsyncTask.Status.RUNNING
                && !getSuggestionTask.isCancelled()) {
            getSuggestionTask.cancel(true);
            Logger.logInfo(TAG, "Current suggestion task has been cancelled");
        }

        // A new suggestion search starts only when nothing matched and the text is non-empty.
        if (matchingResults == 0 && !TextUtils.isEmpty(filterText)) {
            getSuggestionTask = createStopSuggestionAsyncTask();
            getSuggestionTask.execute(filterText.toString());
        }

        // The hide is posted to the view so it runs on the UI thread whatever thread the query
        // provider was called on.
        if (getView() != null) {
            getView().post(hideSuggestionViews);
        }
    }

    private AsyncTask<String, Void, String> createStopSuggestionAsyncTask() {
        return new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The query is trimmed and lowercased with Locales.LOCALE; suggestions are only
                // searched for once searchableContent is loaded and the query has at least 5
                // characters.
                String query = params[0].trim().toLowerCase(Locales.LOCALE);

                String suggestion = null;
                if (searchableContent != null && query.length() >= 5) {
                    long start = android.os.SystemClock.elapsedRealtime();
                    String nearestMatch = null;
                    int nearestDistance = Integer.MAX_VALUE;
                    // Each name is cut to the query's length before comparing, so a prefix is
                    // matched: query "parc st" (7 chars) against "Park Street (north)" compares
                    // "park st" with "parc st".
                    for (String stopName : searchableContent) {
                        String stopNameFragment;
                        if (stopName.length() > query.length()) {
                            stopNameFragment = stopName.substring(0, query.length());
                        } else {
                            stopNameFragment = stopName;
                        }
                        stopNameFragment = stopNameFragment.toLowerCase(Locales.LOCALE);

                        // The threshold passed is at most 2 and becomes the best distance found so
                        // far; a result of -1 is skipped, and only a strictly smaller distance
                        // replaces the current match, so on ties the first name in set order wins.
                        int distance = LevenshteinDistance.distance(stopNameFragment, query,
                                Math.min(2, nearestDistance));
                        if (distance != -1 && distance < nearestDistance) {
                            nearestMatch = stopName;
                            nearestDistance = distance;
                        }
                    }
                    if (nearestMatch != null) {
                        suggestion = nearestMatch;
                        // The match is cut before any "[" or "(" and, when the query has no space,
                        // before its first space, then trimmed: "Park Street (north)" with query
                        // "parkstr" becomes "Park Street " after the "(" cut, then "Park".
                        if (suggestion.contains("[")) {
                            suggestion = suggestion.substring(0, suggestion.indexOf("["));
                        }
                        if (suggestion.contains("(")) {
                            suggestion = suggestion.substring(0, suggestion.indexOf("("));
                        }
                        if (!query.contains(" ") && suggestion.contains(" ")) {
                            suggestion = suggestion.substring(0, suggestion.indexOf(" "));
                        }
                        suggestion = suggestion.trim();
                    }

                    Logger.logInfo(TAG, "Search for suggestion in "
                            + (android.os.SystemClock.elapsedRealtime() - start) + "ms. "
                            + (nearestDistance == Integer.MAX_VALUE ? "None found" : ("Distance " + nearestDistance)));
                }
                return suggestion;
            }

            @Override
            protected void onPostExecute(String suggestion) {
                if (getView() != null) {
                    LocationNotFoundView notFoundView
                            = (LocationNotFoundView) getView().findViewById(R.id.location_not_found_grp);

                    if (suggestion == null) {
                        notFoundView.suggestionHeadline.setVisibility(View.GONE);
                        notFoundView.suggestionRow.setVisibility(View.GONE);
                        notFoundView.notFoundHeadline.setVisibility(View.VISIBLE);
                        notFoundView.setVisibility(View.VISIBLE);
                    } else {
                        // Tapping the suggestion puts it into the search field, whose watcher
                        // reruns the filter; the cursor is moved to the end of the new text.
                        View.OnClickListener listener = (v) -> setSearchText(suggestion, v);

                        notFoundView.suggestionHeadline.setVisibility(View.VISIBLE);
                        notFoundView.suggestionRow.setVisibility(View.VISIBLE);
                        notFoundView.suggestionRow.setLabel(suggestion);
                        notFoundView.suggestionRow.setOnClickListener(listener);
                        notFoundView.notFoundHeadline.setVisibility(View.GONE);
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                }
            }

            private void setSearchText(String text, View v) {
                mSearchEdit.setText(text);
                mSearchEdit.setSelection(text.length());
            }
        };
    }
}
