/*
 * Offers three ways to restore: by instance name (opens another screen), by phone (asks for a
 * password first if none was saved), and from the cloud backups of other devices. The cloud list
 * is loaded from CloudBackupStore, this device is removed, the rest are sorted by latest ticket
 * expiration, and the list is then checked through loader 27, whose success callback stores the
 * result in cloudDeviceList and redraws. cloudDeviceList is the shared state: null means not
 * loaded yet. It survives recreation through instance state, and onResume either redraws it or
 * loads it again. Tapping a device row asks for confirmation, and a confirmed result starts a
 * ticket transfer; onActivityResult sends every dialog and activity result to its handler by
 * request code.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ListRestoreActivity;
import no.calvadex.mobile.activity.RegistrationEnterPhoneNumberActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.RestoreController;
import no.calvadex.mobile.controller.fragment.RestoreSimController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.favorites.CloudDevicesCallback;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.CloudDeviceList;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.service.ticket.request.TicketRequest;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.cloudbackup.CloudBackupStore;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DateSettingsDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PhoneLinks;
import no.calvadex.mobile.view.ClickableLinkSpan;
import no.calvadex.mobile.view.module.ClickableRow;

public class ListRestoreFragment extends FragmentControllerBase {
  public static final String TAG = "RestoreFragment";

  /**
   * The list is saved as a count plus one bundle per index: three devices become cdls=3 and cdli0,
   * cdli1, cdli2.
   */
  private static final String CLOUD_DEVICE_LIST_SIZE = "cdls";
  private static final String CLOUD_DEVICE_LIST_ITEM = "cdli";
  /**
   * These request codes are handled in onActivityResult. The cloud request callback also passes
   * 4030 as a literal, the same value as GET_CLOUD_DEVICE_LIST.
   */
  private static final int REQUEST_RESTORE_FROM_NAME = 2008;
  private static final int GET_CLOUD_DEVICE_LIST = 4030;
  private static final int CONFIRM_DIALOG_TICKET_RESTORE_REQUEST = 3013;
  private static final int DATE_SETTINGS_DIALOG_REQUEST = 3011;
  private static final int PICK_COUNTRY_CODE_REQUEST = 4061;

  private Animation rotateLeft, rotateRight;
  /**
   * null means not yet loaded or restored; an empty list means loaded with nothing to show.
   * onResume relies on this difference.
   */
  private List<CloudDevice> cloudDeviceList;
  private ExceptionDialogHelper mDialogController;
  private RestoreController mRestoreController;
  private OfflineSnackbarController mOfflineSnackbarController;
  private RestoreSimController phoneController;

  public static Intent createActivityIntent(Context context) {
    return new Intent(context, ListRestoreActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDialogController = addController(
        new ExceptionDialogHelper(this, getErrorMessageReader()));

    // One SnackbarController instance is shared by the phone controller and the restore
    // controller.
    SnackbarController snackbarController = new SnackbarController();
    mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
    phoneController = addController(
        new RestoreSimController(this, mDialogController, this.mOfflineSnackbarController,
            snackbarController));

    mRestoreController = new RestoreController(this, mDialogController, this.mOfflineSnackbarController,
        snackbarController);

    super.onCreate(savedInstanceState);

    // Loaded after super.onCreate with the activity as context; setCloudGroupExpanded plays them
    // on the expand icon.
    rotateLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_left);
    rotateRight = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_right);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_restore_fragment, container, false);

    TextView restoreInfo = (TextView) root.findViewById(R.id.info_txt);

    restoreInfo.setText(getString(R.string.reconstruct_info, getString(R.string.app_name)));
    // Rebuilds the saved device list while the view is created, so onResume can draw it without
    // loading again.
    onRestoreInstanceState(savedInstanceState);

    root.findViewById(R.id.restore_from_instance_name_row)
        .setOnClickListener(arg0 -> {
          Context context1 = getContext();
          startActivity(
              RestoreFromInstanceNameFragment.createActivityIntent
                  (context1));
        });

    root.findViewById(R.id.restore_from_tel_row)
        .setOnClickListener(arg0 -> restoreFromTel());

    setupCloudItems(root);

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    // A cached list, for example one restored after rotation, is drawn directly. Only a null list
    // triggers a full read and validation.
    final View view = getView();
    if (view != null) {
      if (cloudDeviceList != null) {
        drawCloudDevices(view);
      } else {
        readValidateDrawCloudDeviceList(view);
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    final ViewGroup groupToSpan = view.findViewById(R.id.cloud_root_grp);
    // attachToRoot is false, so the fragment's view supplies only layout parameters; the separator
    // is then appended to the cloud group by hand. Every call appends one more separator.
    groupToSpan.addView(inflater.inflate(R.layout.listview_separator, (ViewGroup) view, false));

  }

  private void setupCloudItems(ViewGroup root) {
    View restoreFromCloudRow = root.findViewById(R.id.restore_cloud_element_grp);

    Context context = restoreFromCloudRow.getContext();
    restoreFromCloudRow.setContentDescription(context.getString(R.string.google_cloud) + " " + context.getString(R.string.contentDescription_button));
    // Expands only when the group is GONE; VISIBLE or INVISIBLE collapses it. The click is ignored
    // if the fragment's view is already gone.
    restoreFromCloudRow.setOnClickListener(view -> {
      if (getView() == null) {
        return;
      }
      View visibleView = getView().findViewById(R.id.cloud_root_grp);
      boolean setVisible = visibleView.getVisibility() == View.GONE;
      setCloudGroupExpanded(visibleView, setVisible);
    });
  }

  /**
   * The icon is found from the root view, not from v. rotateLeft plays when expanding and
   * rotateRight when collapsing.
   */
  private void setCloudGroupExpanded(final View v, boolean visible) {
    v.setVisibility(visible ? View.VISIBLE : View.GONE);

    ImageView iv = (ImageView) v.getRootView().findViewById(R.id.reconstruct_cloud_expand_img);
    iv.startAnimation(visible ? rotateLeft : rotateRight);
  }

  private void restoreFromTel() {
    // A last-saved value of 0L sends the user to create a secondary password first. On RESULT_OK,
    // the REQUEST_RESTORE_FROM_NAME branch calls this method again, which now takes the else path
    // if a password was saved.
    if (PasswordPrefs.getLastSaved(getActivity()) == 0L) {
      startActivityForResult(
          NewPasswordFragment.createActivityIntent(getActivity(),
              NewPasswordFragment.PasswordMode.NEW_PASSWORD_SECONDARY), REQUEST_RESTORE_FROM_NAME);
    } else {
      // The loading snackbar is queued before the phone restore starts, so a slow start still
      // shows progress.
      mOfflineSnackbarController.showAfterDelay(R.string.dialog_loading_spinner, null);
      phoneController.startRestore();
    }
  }


  private void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      return;
    }
    if (savedInstanceState.containsKey(CLOUD_DEVICE_LIST_SIZE)) {
      int deviceListSize = savedInstanceState.getInt(CLOUD_DEVICE_LIST_SIZE);
      cloudDeviceList = new ArrayList<>();
      for (int i = 0; i < deviceListSize; i++) {
        cloudDeviceList.add(new CloudDevice(savedInstanceState.getBundle(CLOUD_DEVICE_LIST_ITEM + String.valueOf(i))));
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    View view = getView();

    if (view != null) {
      // Runs on every onStart, so the link text and listener are set again each time the fragment
      // becomes visible.
      setupCallCsLink(view);
    }
  }

  private void readValidateDrawCloudDeviceList(View view) {
    CloudDeviceList deviceList = CloudBackupStore.Companion.loadCloudDevices(getActivity());
    // With no other devices, the empty-list path stores an empty list and hides the cloud section
    // without starting the loader.
    if (!deviceList.hasOtherDevices(view.getContext())) {
      validateDeviceList(view, new ArrayList<>());
    } else {
      List<CloudDevice> cloudDevicesListCallback = new ArrayList<>(deviceList.cloudDevices.values());

      String thisInstanceName;

      // Without a context the own-name filter matches only devices whose instanceName equals that
      // value.
      if (getContext() == null) {
        thisInstanceName = "";
      } else {
        InstanceNamePrefs.InstanceNamePrefsHelper instanceNamePrefsHelper = InstanceNamePrefs.Companion;
        thisInstanceName = InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(getContext());
      }

      // Leave out this device itself
      for (Iterator<CloudDevice> iterator = cloudDevicesListCallback.iterator(); iterator.hasNext(); ) {
        if (iterator.next().instanceName.equals(thisInstanceName)) {
          iterator.remove();
        }
      }

      // Latest ticket expiration first
      Collections.sort(cloudDevicesListCallback, (lhs, rhs) -> {
        long lhsExpiration = lhs.latestTicketExpirationMs;
        long rhsExpiration = rhs.latestTicketExpirationMs;
        if (rhsExpiration < lhsExpiration) {
          return -1;
        } else if (rhsExpiration == lhsExpiration) {
          return 0;
        }
        return 1;
      });

      validateDeviceList(view, cloudDevicesListCallback);
    }
  }

  private void validateDeviceList(View view, List<CloudDevice> cloudDevicesListCallback) {
    if (cloudDevicesListCallback.isEmpty()) {
      cloudDeviceList = new ArrayList<>();
      drawCloudDevices(view);
    } else {
      // Keyed by instanceName; when two devices share a name, the later one in sorted order
      // replaces the earlier.
      Map<String, CloudDevice> cloudDeviceMap = new HashMap<>();
      for (CloudDevice cloudDevice : cloudDevicesListCallback) {
        cloudDeviceMap.put(cloudDevice.instanceName, cloudDevice);
      }

      // Uses the loading-spinner text and request code 4030. The GET_CLOUD_DEVICE_LIST branch of
      // onActivityResult handles 4030 by reading and validating the list again.
      FragmentRequestCallback fragmentRequestCallback = new FragmentRequestCallback(this.mOfflineSnackbarController, this.mDialogController, getFragmentSnackbar(), R.string.dialog_loading_spinner, 4030, null) {
        @Override
        public final void onError(AppException appException) {
          // Errors that arrive after the fragment is detached are dropped, so no dialog is shown
          // on a dead fragment.
          if (!ListRestoreFragment.this.isAdded()) {
            return;
          }
          ErrorMessageController errorMessageController = ListRestoreFragment.this.getErrorMessageReader();
          // Error code 911 asks the user to check the device settings
          if (errorMessageController != null && appException instanceof CodeException && ((CodeException) appException).code == 911) {
            // The message loads asynchronously and the settings dialog opens in its callback;
            // every other error goes to the base handling.
            errorMessageController.loadMessage(appException, true, dialogText -> showSettingsDialog(dialogText));
            return;
          }
          super.onError(appException);
        }

        private void showSettingsDialog(DialogText dialogText) {
          DateSettingsDialog settingsDialogFragment = DateSettingsDialog.findDateSettingsIn(ListRestoreFragment.this.getParentFragmentManager());

          // Shows at most one settings dialog: nothing happens if one is already in the parent
          // fragment manager. Its result returns as DATE_SETTINGS_DIALOG_REQUEST.
          if (settingsDialogFragment == null) {
            dialogText.positiveText = ListRestoreFragment.this.getString(R.string.view_settings);
            dialogText.negativeText = ListRestoreFragment.this.getString(R.string.close);
            DateSettingsDialog.newDateSettingsInstance(dialogText).showFor(ListRestoreFragment.this, DATE_SETTINGS_DIALOG_REQUEST);
          }
        }

        @Override
        public final <T> void onSuccess(T t) {
          // The loader must deliver a List of CloudDevice; the unchecked cast replaces the cached
          // list before the redraw.
          ListRestoreFragment.this.cloudDeviceList = (List) t;
          ListRestoreFragment.this.drawCloudDevices(ListRestoreFragment.this.getView());
        }
      };

      fragmentRequestCallback.enabledCodes.put(1009, false);
      // Loader id 27 runs CloudDevicesCallback with the name-keyed map, and results arrive in the
      // callback above.
      getManager().initLoader(27, null,
          new CloudDevicesCallback(this, fragmentRequestCallback, cloudDeviceMap));
    }
  }


  private void drawCloudDevices(View view) {
    // The section is hidden when the list is empty. Rows are removed on every call, so a redraw
    // never doubles them.
    view.findViewById(R.id.restore_cloud_grp)
        .setVisibility(cloudDeviceList.isEmpty() ? View.GONE : View.VISIBLE);

    ViewGroup cloudGroup = (ViewGroup) view.findViewById(R.id.restore_cloud_device_list_grp);
    cloudGroup.removeAllViews();
    if (cloudDeviceList.isEmpty()) {
      return;
    }

    // One listener serves every row. Each row carries its device as a bundle, so a click rebuilds
    // the exact CloudDevice that was tapped.
    View.OnClickListener clickListener =
        v -> {
          ClickableRow crv = ClickableRow.findRow(v);
          confirmAutomaticRestoreDialog(new CloudDevice(crv.getBundle()));
        };
    int i = 0;
    for (CloudDevice cloudDevice : cloudDeviceList) {
      ClickableRow crv = new ClickableRow(getContext());
      crv.setLabel(cloudDevice.deviceName);
      crv.setBundle(cloudDevice.toBundle());
      crv.setOnClickListener(clickListener);
      cloudGroup.addView(crv);
      // Every row except the first gets a top border and none gets a bottom one. For three rows:
      // row 0 has no border, rows 1 and 2 have only a top border.
      crv.setTopBorderVisible(i != 0);
      crv.setBottomBorderVisible(false);
      i++;
    }

    // The group is expanded after the rows are added, so a fresh list is visible at once.
    setCloudGroupExpanded(view.findViewById(R.id.cloud_root_grp), true);
  }

  private void setupCallCsLink(View view) {
    TextView callCsLinkView = (TextView) view.findViewById(R.id.call_cs_txt);
    callCsLinkView.setMovementMethod(LinkMovementMethod.getInstance());

    View.OnClickListener clickListener = arg -> {
      // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(PhoneLinks.ownerCallUri(getContext()));
      getActivity().startActivity(intent);
    };

    CharSequence linkInfo = ClickableLinkSpan.linkify(
        getString(R.string.problems_contact_customer_service,
            getString(R.string.app_cs_owner_possessive),
            getString(R.string.owner_phone_number_pretty_format)),
        clickListener
    );

    callCsLinkView.setText(linkInfo);
  }

  private void confirmAutomaticRestoreDialog(CloudDevice cloudDevice) {
    DialogText dialog = new DialogText().withTitle(
        getString(R.string.dialog_confirm_restore_title))
        .withMessage(
            getString(R.string.dialog_confirm_restore_text, cloudDevice.deviceName));

    dialog.positiveText = getString(R.string.dialog_confirm_restore_posBtn);
    dialog.negativeText = getString(R.string.cancel);

    // The return bundle carries the device's TicketRequest. The CONFIRM branch reads it back from
    // the "returnPackage" extra.
    ConfirmDialog.newInstance(dialog)
        .withReturnBundle(TicketRequest.ofDevice(cloudDevice).toBundle())
        .showFor(this, CONFIRM_DIALOG_TICKET_RESTORE_REQUEST);
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Mirrors onRestoreInstanceState. A null list writes nothing, so after recreation the list is
    // loaded again instead of being taken as empty.
    if (cloudDeviceList != null) {
      final int length = cloudDeviceList.size();
      outState.putInt(CLOUD_DEVICE_LIST_SIZE, length);
      for (int i = 0; i < length; i++) {
        outState.putBundle(CLOUD_DEVICE_LIST_ITEM + String.valueOf(i), cloudDeviceList.get(i).toBundle());
      }
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
    // For DATE_SETTINGS_DIALOG_REQUEST, RESULT_OK passes to the base class and stops; any other
    // result finishes the host activity first.
    switch (requestCode) {
      case REQUEST_RESTORE_FROM_NAME:
        if (resultCode == Activity.RESULT_OK) {
          restoreFromTel();
        }
        break;
      case DATE_SETTINGS_DIALOG_REQUEST:
        if (resultCode == Activity.RESULT_OK) {
          super.onActivityResult(requestCode, resultCode, data);
          break;
        } else {
          Activity activity = getActivity();
          if (activity != null) {
            activity.finish();
          }
        }
        // falls through to the default handling
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
      case CONFIRM_DIALOG_TICKET_RESTORE_REQUEST:
        if (resultCode == Activity.RESULT_OK) {
          // Rebuilds the confirmed device's TicketRequest and hands it to the restore controller
          // to start the transfer.
          TicketRequest ticketRequest = TicketRequest.fromBundle(data.getBundleExtra("returnPackage"));
          mRestoreController.startTransfer(ticketRequest);
        }
        break;
      case GET_CLOUD_DEVICE_LIST:
        if (getView() != null) {
          // Reads, filters, sorts and validates the whole list again from the backup store.
          readValidateDrawCloudDeviceList(getView());
        }
        break;
      case PICK_COUNTRY_CODE_REQUEST:
        // The snackbar is dismissed whatever the result. On RESULT_OK, phone registration opens
        // with the picked country code and the RESTORE_TYPE source; its request code 0 has no case
        // here, so that result would reach the default branch.
        mOfflineSnackbarController.dismissSnackbar();
        if (resultCode == Activity.RESULT_OK) {
          Context context = getContext();
          CountryCode defaultSimCountry = new CountryCode(data.getBundleExtra("PCC"));

          RegistrationEnterPhoneNumberFragment.Companion companionMarker = RegistrationEnterPhoneNumberFragment.Companion;
          Intrinsics.checkParameterIsNotNull(context, "context");
          Intrinsics.checkParameterIsNotNull(defaultSimCountry, "defaultSimCountry");

          Intent intent = new Intent(context, RegistrationEnterPhoneNumberActivity.class);
          intent.putExtra("PCC", defaultSimCountry.toBundle());
          RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion registrationSourceCompanionMarker = RegistrationEnterPhoneNumberFragment.RegistrationSource.Companion;
          intent.putExtra(RegistrationEnterPhoneNumberFragment.RegistrationSource.getSourceExtraKey(),
              RegistrationEnterPhoneNumberFragment.RegistrationSource.RESTORE_TYPE.name());

          startActivityForResult(intent, 0);
        }
    }
  }
}
