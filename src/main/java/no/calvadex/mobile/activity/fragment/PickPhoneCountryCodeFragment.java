/*
 * Lets the user pick a phone country code from a cached list and returns it to the calling
 * activity. Each resume loads the REGISTER_PHONE_COUNTRY_CODES cache and builds a fresh
 * CountryCodeAdapter. Every edit of the search field filters that adapter. When a non-empty query
 * matches nothing, a background task finds the country whose name prefix is closest by edit
 * distance and offers it in the not-found group. Choosing a row or the suggestion puts the code
 * into the result under "PCC" and finishes the activity, while the back button finishes with
 * RESULT_CANCELED.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickPhoneCountryCodeActivity;
import no.calvadex.mobile.activity.adapter.CountryCodeAdapter;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.ItemList;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.model.phone.CountryCodes;
import no.calvadex.mobile.model.watcher.SimpleTextWatcher;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.distance.LevenshteinDistance;
import no.calvadex.mobile.view.CoordinatorLayoutExt;
import no.calvadex.mobile.view.CountryNotFoundView;

public class PickPhoneCountryCodeFragment extends FragmentControllerBase {
  public static final String TAG = "RegistrationEnterPhoneNumberFragment";
  private OfflinePageController mOfflinePageController;
  private ExceptionDialogHelper mDialogController;
  private CountryCodeAdapter mAdapter;
  /**
   * Holds the latest suggestion search so that the next keystroke can cancel it; it is replaced
   * each time a new search starts.
   */
  private AsyncTask<String, Void, String> getSuggestionTask;
  /**
   * Assigned in setupSearch during onCreateView; the scroll listener, getAndPrepPageContent and
   * the cache callback all use it afterwards.
   */
  private EditText mSearchEdit;

  public static Intent createActivityIntent(Context context) {
    return new Intent(context, PickPhoneCountryCodeActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mOfflinePageController = addController(
        new OfflinePageController(this, R.id.layout_root));
    mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root is cast to CoordinatorLayoutExt right after inflating, so the layout's root element
    // must be that type; any scroll hides the keyboard of the search field.
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.pick_phone_country_code_fragment, container, false);

    ((CoordinatorLayoutExt) root).setOnScrollListener((v, target, scrollY) -> Locales.hideKeyboard(mSearchEdit));

    // Search is set up here, before onResume calls setupListAdapter, because getAndPrepPageContent
    // and onSuccess use mSearchEdit.
    setupSearch(root);
    setupUpIcon(root);
    return root;
  }

  private void setupSearch(ViewGroup root) {
    mSearchEdit = root.findViewById(R.id.country_name_edit);
    mSearchEdit.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public final void afterTextChanged(Editable editable) {
        doFilter(editable.toString());
      }
    });
  }

  /**
   * Runs on every text change. A running suggestion task is cancelled first so its stale result
   * cannot appear, since a cancelled AsyncTask skips onPostExecute. Until the cache has loaded,
   * mAdapter is null and nothing is filtered; onSuccess reapplies the text once data arrives.
   */
  private void doFilter(CharSequence query) {
    if (getSuggestionTask != null &&
        getSuggestionTask.getStatus() == AsyncTask.Status.RUNNING && !getSuggestionTask.isCancelled()) {
      getSuggestionTask.cancel(true);
      Logger.logInfo(TAG, "Current suggestion task has been cancelled");
    }

    if (mAdapter != null) {
      ItemList filteredCC = mAdapter.filterCountries(query);
      // A suggestion search starts only when the filtered list is empty and the query is not. For
      // example, a query matching no country starts a task, while an empty field just shows the
      // full list.
      if (filteredCC.items.size() == 0 && !TextUtils.isEmpty(query)) {
        getSuggestionTask = createCountrySuggestionAsyncTask();
        getSuggestionTask.execute(query.toString());
      }
    }

    if (getView() != null) {
      // And make sure no suggestions will be visible (at least before getSuggestionTask has been finished)
      getView().post(hideSuggestionViews);
    }
  }

  /**
   * Loads the country codes and sets up the list adapter once they are available
   * @param root layout
   */
  private void setupListAdapter(View root) {
    // Request code 4038 goes to the callback and is matched again in onActivityResult, which
    // reloads on RESULT_OK. The view from getAndPrepPageContent is handed to the callback, and the
    // search field stays invisible until onSuccess.
    CacheService.instance.loadCache(this, new CacheKey(CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), new ViewRequestCallback(mOfflinePageController, mDialogController, R.string.dialog_loading_spinner, 4038, getAndPrepPageContent(root)) {
      @Override
      public final <T> void onSuccess(T cached) {
        mSearchEdit.setVisibility(View.VISIBLE);

        // A new adapter replaces any earlier one on each resume, and row clicks go straight to
        // setResultAndFinish.
        mAdapter = new CountryCodeAdapter(PickPhoneCountryCodeFragment.this.getContext(), (CountryCodes) cached, item -> setResultAndFinish(item));
        RecyclerView recyclerView = root.findViewById(R.id.country_code_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(PickPhoneCountryCodeFragment.this.getContext()));
        recyclerView.setAdapter(mAdapter);

        // Reapplies text typed before the data arrived, or kept from before a resume, to the new
        // adapter.
        if (!TextUtils.isEmpty(mSearchEdit.getText())) {
          doFilter(mSearchEdit.getText());
        }
      }
    });
  }

  private View getAndPrepPageContent(View root) {
    mSearchEdit.setVisibility(View.INVISIBLE);
    View contentGroup = root.findViewById(R.id.scrollable_content_grp);
    return contentGroup;
  }

  private void setResultAndFinish(CountryCode countryCode) {
    Bundle data  = new Bundle();
    // The caller reads the chosen code back from the nested bundle stored under key "PCC".
    data.putBundle("PCC", countryCode.toBundle());
    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(data));
    getActivity().finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloading on every resume rebuilds the list after returning from another screen.
    if (getView() != null) {
      setupListAdapter(getView());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
    switch (requestCode) {
      case 4038:
        if (resultCode == Activity.RESULT_OK && getView() != null) {
          setupListAdapter(getView());
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void setupUpIcon(ViewGroup root) {
    root.findViewById(R.id.back_btn).setOnClickListener(v -> {
      // The cancelled result tells the caller that no code was chosen; finishAfterTransition lets
      // an exit transition run before the activity closes.
      getActivity().setResult(Activity.RESULT_CANCELED);
      androidx.core.app.ActivityCompat.finishAfterTransition(getActivity());
    });
  }

  private AsyncTask<String, Void, String> createCountrySuggestionAsyncTask() {
    return new AsyncTask<String, Void, String>() {
      // Filters again by the exact suggested name and returns only when that gives a single match;
      // with zero or several matches the click does nothing.
      private void onSuggestionClick(String countryName, View v) {
        ItemList countries = mAdapter.filterCountries(countryName);
        if (countries.items.size() == 1) {
          setResultAndFinish(countries.items.get(0));
        }
      }

      // Finds the country whose name prefix is closest to the query
      @Override protected String doInBackground(String... strings) {
        final long startMillis;
        // Trimmed and lowercased with the app locale so the comparison ignores case. Queries
        // shorter than two characters return null, and the plain not-found text shows instead.
        String query = strings[0].trim().toLowerCase(Locales.LOCALE);
        if (query.length() < 2) {
          return null;
        }

        startMillis = SystemClock.elapsedRealtime();
        String shortestDistanceName = null;
        int minDist = Integer.MAX_VALUE;
        for (CountryCode cc : mAdapter.repository.countryCodes) {
          String countryName = cc.countryName;
          // Each name is cut to the query's length so that only its prefix is compared. For
          // example, query "swe" takes "Swe" from "Sweden", lowercased to "swe", which gives
          // distance 0. Names shorter than the query are compared whole.
          if (countryName.length() > query.length()) {
            countryName = countryName.substring(0, query.length());
          }

          // The third argument is the smaller of the best distance so far and the query length,
          // and results of -1 are skipped. The strict less-than keeps the first country in
          // repository order when distances tie.
          int distance = LevenshteinDistance.distance(countryName.toLowerCase(Locales.LOCALE), query, Math.min(minDist, query.length()));
          if (distance != -1 && distance < minDist) {
            minDist = distance;
            shortestDistanceName = cc.countryName;
          }
        }

        Logger.logInfo(TAG, "Search for suggestion in " + (SystemClock.elapsedRealtime() - startMillis) + "ms. " +
            (minDist == Integer.MAX_VALUE ? "None found" : "Distance " + minDist));

        return shortestDistanceName;
      }

      // Runs on the main thread, and only for tasks that were not cancelled. A null name shows the
      // plain not-found text. Otherwise it shows the suggestion label and a button carrying the
      // full country name. Both branches make the whole group visible, which undoes
      // hideSuggestionViews.
      @Override protected void onPostExecute(String s) {
        String countryName = s;

        if (getView() != null) {
          CountryNotFoundView countryGroup = getView().findViewById(R.id.country_not_found_grp);
          if (countryName == null) {
            countryGroup.suggestionLabel.setVisibility(View.GONE);
            countryGroup.suggestionBtn.setVisibility(View.GONE);
            countryGroup.notFoundTxt.setVisibility(View.VISIBLE);
            countryGroup.setVisibility(View.VISIBLE);
          } else {
            View.OnClickListener listener = v -> onSuggestionClick(countryName, v);
            countryGroup.suggestionLabel.setVisibility(View.VISIBLE);
            countryGroup.suggestionBtn.setVisibility(View.VISIBLE);
            countryGroup.suggestionBtn.setLabel(countryName);
            countryGroup.suggestionBtn.setOnClickListener(listener);
            countryGroup.notFoundTxt.setVisibility(View.GONE);
            countryGroup.setVisibility(View.VISIBLE);
          }
        }
      }
    };
  }

  /**
   * Posted by doFilter so that after each edit the not-found group stays hidden until a new
   * suggestion result shows it again.
   */
  private final Runnable hideSuggestionViews = () -> {
    if (getView() != null) {
      getView().findViewById(R.id.country_not_found_grp).setVisibility(View.GONE);
    }
  };
}
