/*
 * Lets the user choose how email receipts are sent, using radio rows built from cached receipt
 * settings. Each resume refreshes the line naming the stored email address and reloads the
 * RECEIPT_SETTINGS cache to rebuild the rows. Tapping a row checks only that row, stores its key
 * through EmailAutoReceiptPreferences, and opens email registration if no address is stored yet. A
 * RESULT_OK for request 4049, the code given to the loading callback, starts another reload.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ReceiptSettingsActivity;
import no.calvadex.mobile.cloudbackup.EmailAutoReceiptPreferences;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.settings.SettingOption;
import no.calvadex.mobile.model.cache.data.settings.SettingsCache;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.RadioRow;

public class ReceiptSettingsFragment extends FragmentControllerBase {
  public static final String TAG = ReceiptSettingsFragment.class.getName();
  private OfflinePageController mOfflinePageController;
  private ExceptionDialogHelper mDialogController;

  public static Intent createActivityIntent(Context context) {
    return new Intent(context, ReceiptSettingsActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
    mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));

    setHasOptionsMenu(true);

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.receipt_settings_fragment, container, false);

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateReceiptTxtAndBtn();
    redrawReceiptAlternatives();
  }

  /**
   * The info line shows only when a stored address exists, and then names it through the
   * receipt_sent_to string; an empty address hides the line.
   */
  private void updateReceiptTxtAndBtn() {
    if (getView() == null) {
      return;
    }

    EmailAddress emailAddress = EmailPreferences.createListener(getContext());
    TextView emailInfoTxt = getView().findViewById(R.id.email_info_txt);
    emailInfoTxt.setVisibility(TextUtils.isEmpty(emailAddress.address) ? View.GONE : View.VISIBLE);
    if (!TextUtils.isEmpty(emailAddress.address)) {
      emailInfoTxt.setText(getString(R.string.receipt_sent_to, emailAddress.toString()));
    }
  }

  private void redrawReceiptAlternatives() {
    if (getView() == null) {
      return;
    }

    // Passes null as the content view. The view may be gone by the time the cache answers, so
    // onSuccess checks getView again before touching it.
    CacheService.instance.loadCache(this, new CacheKey(CachedData.DataType.RECEIPT_SETTINGS, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), new ViewRequestCallback(mOfflinePageController, mDialogController, R.string.dialog_loading_spinner, 4049, null) {
      @Override public final <T> void onSuccess(T cached) {
        if (ReceiptSettingsFragment.this.getView() == null) {
          return;
        }

        SettingsCache settings = (SettingsCache) cached;
        ViewGroup receiptGrp = ReceiptSettingsFragment.this.getView().findViewById(R.id.receipt_grp);
        // Removes the old rows first, because this runs on every resume and after 4049 results;
        // without it the options would appear twice.
        receiptGrp.removeAllViews();

        EmailAddress emailAddress = EmailPreferences.createListener(ReceiptSettingsFragment.this.getContext());
        SettingOption selectedOption = settings.getSelected();
        for(SettingOption option : settings.options) {
          RadioRow rr = new RadioRow(ReceiptSettingsFragment.this.getContext())
              .setTitle(option.name)
              .setTopBorderVisible(false);
          // Without a stored address, the empty-selection row is checked whatever key was saved.
          // With an address, the cache's selected option is checked. So while no address exists,
          // the rows do not show a saved key.
          if (TextUtils.isEmpty(emailAddress.address) && option.isEmptySelection()) {
            rr.setChecked(true);
          } else if (!TextUtils.isEmpty(emailAddress.address) && option.equals(selectedOption)) {
            rr.setChecked(true);
          }

          // Keeps the option key on the row as its tag, so onItemClick can tell which row was
          // tapped and which key to save.
          rr.setTag(option.key);
          rr.setOnClickListener(v -> onItemClick(v));
          receiptGrp.addView(rr);
        }
      }

      // Walks the sibling RadioRows, skipping other children, so only the row with the tapped key
      // is checked, and saves just that key.
      private void onItemClick(View v) {
        String autoReceiptKey = (String) v.getTag();

        ViewGroup viewGroup = (ViewGroup) v.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
          View child = viewGroup.getChildAt(i);
          if (!(child instanceof RadioRow)) {
            continue;
          }

          RadioRow rr = (RadioRow) child;

          boolean isChecked = rr.getTag().equals(autoReceiptKey);
          rr.setChecked(isChecked);

          if (isChecked) {
            EmailAutoReceiptPreferences.setAutoReceipt(autoReceiptKey, ReceiptSettingsFragment.this.getContext());
          }
        }

        EmailAddress emailAddress = EmailPreferences.createListener(ReceiptSettingsFragment.this.getContext());
        // When no address is stored, the fullscreen email registration screen opens. Its request
        // code 0 is not matched in onActivityResult and goes to the superclass, and onResume
        // redraws the list on return.
        if (TextUtils.isEmpty(emailAddress.address)) {
          ReceiptSettingsFragment.this.startActivityForResult(
              EmailRegistrationFragment.Companion.createFullscreenIntent(ReceiptSettingsFragment.this.getContext(), true), 0);
        }
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

    switch (requestCode) {
      case 4049:
        if (resultCode == Activity.RESULT_OK) {
          redrawReceiptAlternatives();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
