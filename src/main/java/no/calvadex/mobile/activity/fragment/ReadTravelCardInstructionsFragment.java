/*
 * Shows instructions for reading a travel card by NFC and adapts the screen to the device's NFC
 * state. An NfcReadController is registered with an intent for ViewTravelcardActivity, and a
 * button opens the system NFC settings. updateView picks one of three states on every resume, and
 * again when request 4071 or 4072 returns RESULT_OK. So turning NFC on in settings and coming back
 * refreshes the screen.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ReadTravelCardInstructionsActivity;
import no.calvadex.mobile.activity.ViewTravelcardActivity;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.NfcReadController;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.NfcUtils;

public class ReadTravelCardInstructionsFragment extends FragmentControllerBase {
  private static final String TAG = ReadTravelCardInstructionsFragment.class.getName();
  private NfcReadController mReadTravelCardController;
  private OfflinePageController mOfflinePageController;

  public static Intent createActivityIntent(Context context) {
    return new Intent(context, ReadTravelCardInstructionsActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mReadTravelCardController = addController(new NfcReadController(this, new Intent(getActivity(), ViewTravelcardActivity.class)));
    mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.read_travel_card_instructions_fragment, container, false);

    root.findViewById(R.id.nfc_settings_btn).setOnClickListener(v -> Locales.openNfcSettings(getContext()));

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

    switch (requestCode) {
      case 4071:
      case 4072:
        if (resultCode == Activity.RESULT_OK) {
          updateView();
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Picks one of three exclusive states. Without NFC support, the offline page controller gets
   * result 0 with a null bundle and both groups are hidden. With NFC turned off, only the disabled
   * group shows; with NFC on, only the card graphics show. The last two cases first hide all
   * offline-page views so an earlier unsupported state does not linger.
   */
  private void updateView() {
    if (getView() != null) {
      if (!Locales.isNfcSupported(getContext())) {
        mOfflinePageController.onResult(0, (Bundle) null);

        getView().findViewById(R.id.nfc_disabled_grp).setVisibility(View.GONE);
        getView().findViewById(R.id.travel_card_graphics_grp).setVisibility(View.GONE);
      } else if (!NfcUtils.isNfcEnabled(getContext())) {
        mOfflinePageController.hideAllViews();

        getView().findViewById(R.id.nfc_disabled_grp).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.travel_card_graphics_grp).setVisibility(View.GONE);
      } else {
        mOfflinePageController.hideAllViews();

        getView().findViewById(R.id.nfc_disabled_grp).setVisibility(View.GONE);
        getView().findViewById(R.id.travel_card_graphics_grp).setVisibility(View.VISIBLE);
      }
    }
  }
}
