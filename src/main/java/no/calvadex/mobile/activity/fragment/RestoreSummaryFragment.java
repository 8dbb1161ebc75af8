/*
 * Shows the outcome of a finished restore and offers to register a phone number.
 * createActivityIntent stores a PagingState bundle under "ReconstructSummary", and onCreateView
 * reads it back from the activity intent to decide whether to show the incomplete-restore notice.
 * onStart fills in a dial link that includes this device's instance name. Each onResume asks
 * RegistrationRequests.updateProfile for consent data, and when no phone number is on record and
 * registration prompts are still allowed, a card panel offers phone registration or a
 * don't-show-again choice. The OK button opens the purchases list.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.RestoreSummaryActivity;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.base.RegistrationPrefs;
import no.calvadex.mobile.request.callback.ConsentListener;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.ticket.PagingState;
import no.calvadex.mobile.favorites.RegistrationRequests;
import no.calvadex.mobile.util.PhoneLinks;
import no.calvadex.mobile.util.ViewAnimations;
import no.calvadex.mobile.view.ClickableLinkSpan;
import no.calvadex.mobile.view.ScrollViewExt;
import no.calvadex.mobile.view.module.CardNotificationPanel;

public class RestoreSummaryFragment extends FragmentControllerBase {
  public final static String TAG = "ReconstructSummaryFragment";

  public static Intent createActivityIntent(Context context, PagingState state) {
    Intent intent = new Intent(context, RestoreSummaryActivity.class);
    intent.putExtra(
      "ReconstructSummary",
      state.toBundle());

    return intent;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {

    ViewGroup rootView = (ViewGroup) inflater.inflate(
      R.layout.restore_summary_fragment,
      container,
      false
    );

    ((TextView) rootView.findViewById(R.id.restore_complete_info_txt)).setText(
      getString(R.string.restore_summary_title, getString(R.string.app_name))
    );

    // Without an activity there is no intent to read, so the view is returned without the summary
    // state, the button listener or layout transitions.
    if (getActivity() == null) {
      return rootView;
    }

    PagingState pagingState = new PagingState(
      getActivity().getIntent().getBundleExtra(
        "ReconstructSummary"));

    setupUncompleteInfo(pagingState, rootView);
    setupButton(rootView);

    ViewAnimations.enableLayoutTransitions((ViewGroup) rootView);
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs after onCreateView on the view it returned, so the dial link is rebuilt on every start.
    setupDownloadTicketLink((ViewGroup) getView());
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getView() == null) {
      return;
    }

    // The profile request is made on every resume, so the card panel is decided again from fresh
    // consent data each time the screen returns.
    handleDataAndConsents(getView());
  }

  private void setupUncompleteInfo(PagingState state, View rootView) {
    // The incomplete-restore group is shown when the paging state is not expanded; otherwise it
    // keeps the visibility set in the layout.
    if (!state.expanded) {
      rootView.findViewById(R.id.uncomplete_info_grp)
        .setVisibility(View.VISIBLE);
    }
  }

  private void setupButton(ViewGroup rootView) {
    rootView.findViewById(R.id.ok_btn).setOnClickListener(
      v -> startActivity(ListPurchasesFragment.Companion.createIntent(v.getContext()))
    );
  }

  private void setupDownloadTicketLink(ViewGroup rootView) {
    TextView ticketDownloadLinkTxt = rootView.findViewById(R.id.download_ticket_link_txt);
    // The instance name is the last format argument, after the owner name and the phone number, so
    // the user can quote it when calling.
    String appId = InstanceNamePrefs.Companion.getInstanceName(rootView.getContext());
    String linkText = getString(
      R.string.restore_uncomplete,
      getString(R.string.app_owner_possessive),
      getString(R.string.owner_phone_number_pretty_format),
      appId);

    ticketDownloadLinkTxt.setText(ClickableLinkSpan.linkify(linkText, clicked -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(PhoneLinks.ownerCallUri(clicked.getContext()));
      startActivity(intent);
    }));

    ticketDownloadLinkTxt.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void handleDataAndConsents(View rootView) {
    RegistrationRequests.updateProfile(
      this,
      true,
      new ConsentListener() {
        @Override
        public void onError(AppException e) {
          // we don't care here, so we do nothing
        }

        @Override
        public <T> void handleResponse(Holder<T> holder) {
          // Assumes the holder carries ConsentData. The add-phone panel is shown only when no
          // phone number is registered and the user has not chosen don't-show-again.
          if (((ConsentData) holder.value).phoneNumber == null
              && RegistrationPrefs.shouldShowRegistration(rootView.getContext())) {
            CardNotificationPanel panel = rootView.findViewById(R.id.card_pnl);
            panel.setCompactTextToAddPhoneNumber()
              .setPhoneIcon()
              .setTitleToAddPhoneNumber()
              .setMessageToAddPhoneInfo()
              .setButtonLabels(R.string.add, R.string.dont_show_again);

            panel.setPositiveClickListener(v -> startPhoneRegistration(rootView, v));
            panel.setNegativeClickListener(v -> hideCardPanel(rootView, v));
            panel.setVisibility(View.VISIBLE);

            ScrollViewExt scrollView = rootView.findViewById(R.id.scroll_view_ext);
            // Any scroll switches the panel to compact mode; the scroll offsets are not used.
            scrollView.setOnScrollListener(
              (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollCard(
              panel, v, scrollX, scrollY, oldScrollX, oldScrollY)
            );
          }
        }

        private void onScrollCard(
          CardNotificationPanel panel,
          ScrollViewExt v,
          int scrollX,
          int scrollY,
          int oldScrollX,
          int oldScrollY) {

          panel.setDisplayMode(CardNotificationPanel.DisplayMode.COMPACT);
        }

        private void startPhoneRegistration(View rootView, View v) {
          // The registration screen's result returns to this fragment under request code 2021.
          startActivityForResult(
            PhoneRegistrationFragment.Companion.createIntent(
              rootView.getContext(),
              RegistrationEnterPhoneNumberFragment.RegistrationSource.RESTORE_SUMMARY),
            2021);
        }

        private void hideCardPanel(View rootView, View v) {
          if (getView() != null) {
            // Stores the don't-show-again choice and then hides the panel. Nothing happens if the
            // fragment no longer has a view.
            RegistrationPrefs.Companion.setDoNotShowAgain(rootView.getContext());
            View panel = getView().findViewById(R.id.card_pnl);
            panel.setVisibility(View.GONE);
          }
        }
      });
  }
}
