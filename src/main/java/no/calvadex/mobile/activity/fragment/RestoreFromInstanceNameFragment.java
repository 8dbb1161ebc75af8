/*
 * Lets the user enter the instance name of an earlier device and restore from it with a password.
 * Typing into the formatted input updates the restore button and clears any shown error. Pressing
 * enter on a complete input, or tapping the button, runs verifyAndContinue, which rejects this
 * device's own instance name and otherwise opens a password dialog under request code 3004. The
 * dialog result builds Credentials from the entered name and the password and passes a manual
 * TicketRequest to the RestoreController, which shares the dialog helper and offline snackbar
 * controller created in onCreate. A result under request code 4059 puts a server error message on
 * the input.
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
import no.calvadex.mobile.activity.RestoreFromInstanceNameActivity;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.RestoreController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.ticket.Credentials;
import no.calvadex.mobile.service.ticket.request.TicketRequest;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PhoneLinks;
import no.calvadex.mobile.view.ClickableLinkSpan;
import no.calvadex.mobile.view.module.FormattedTextInput;

/**
 * A subview that lets the user type in the instance name of their previous device
 * manually.
 */
public class RestoreFromInstanceNameFragment extends FragmentControllerBase {
  public final static String TAG = RestoreFromInstanceNameFragment.class.getName();
  private FormattedTextInput appIdInputFields;
  private ExceptionDialogHelper mDialogController;
  private RestoreController mRestoreController;

  public static Intent createActivityIntent(Context context) {
    return new Intent(context, RestoreFromInstanceNameActivity.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mDialogController = addController(
      new ExceptionDialogHelper(this, getErrorMessageReader()));

    OfflineSnackbarController offlineSnackbarController =
      addController(new OfflineSnackbarController(this));

    // This snackbar controller is only passed into the RestoreController and is not registered
    // with addController.
    SnackbarController errorSnackbarController = new SnackbarController();
    mRestoreController = addController(new RestoreController(
      this,
      mDialogController,
      offlineSnackbarController,
      errorSnackbarController));

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
    savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(
        R.layout.restore_from_instance_name_fragment,
        container,
        false);

    ((TextView) rootView.findViewById(R.id.info_txt)).setText(getString(
      R.string.reconstruct_instance_name_info, getString(R.string.app_owner_possessive)));

    setupManuallyItem(rootView);
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The customer-service link is built in onStart, once the view exists, and it is set again on
    // every start.
    if (getView() != null) {
      setupCallCsLink(getView());
    }
  }

  private void setupManuallyItem(ViewGroup rootView) {
    appIdInputFields = rootView.findViewById(R.id.app_id_input);
    // Each text change re-checks the button and clears the error, so an error set by
    // displaySameAppIdError or updateAppIdNotFoundError lasts only until the user edits the input.
    appIdInputFields.setTextChangedListener(new FormattedTextInput.InputListener() {
        @Override public void onTextChanged() {
            if (getView() != null) {
              updateBtn(getView());
              removeErrorText();
            }
        }

        @Override public void onEnterPressed() {
            // Enter starts verification only for a complete input, the same completeness rule that
            // updateBtn applies to the button.
            if (appIdInputFields.isComplete()) {
              verifyAndContinue();
            }
        }
    });
    // Sets the button state before any typing happens.
    updateBtn(rootView);

    View btnContinue = rootView.findViewById(R.id.restore_btn);

    btnContinue.setOnClickListener(v -> verifyAndContinue());
  }

  private void setupCallCsLink(View rootView) {
    TextView callCsTxt = rootView.findViewById(R.id.call_cs_txt);

    callCsTxt.setMovementMethod(LinkMovementMethod.getInstance());
    String csInfoText = getString(
      R.string.problems_contact_customer_service,
      getString(R.string.app_cs_owner_possessive),
      getString(R.string.owner_phone_number_pretty_format));

    // Tapping the link opens the dialer with the owner's call URI filled in. ACTION_DIAL only
    // prefills the number and does not place the call.
    callCsTxt.setText(ClickableLinkSpan.linkify(csInfoText, clicked -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(PhoneLinks.ownerCallUri(getContext()));
      getActivity().startActivity(intent);
    }));
  }

  private void verifyAndContinue() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    final String enteredAppId = appIdInputFields.getInputText();

    // If the entered value equals this device's instance name, an error is shown on the input. Any
    // other value moves on to the password step.
    if (enteredAppId.equals(InstanceNamePrefs.Companion.getInstanceName(context))) {
      displaySameAppIdError(context);
    } else {
      displayAuthenticationDialog();
    }
  }

  private void displayAuthenticationDialog() {
    if (getView() == null) {
      return;
    }

    View focusDummyView = getView().findViewById(R.id.focusable_layout_root);
    focusDummyView.requestFocus();

    DialogText dialogText =
      new DialogText();
    dialogText.positiveText = getString(R.string.ok);
    dialogText.negativeText = getString(R.string.cancel);

    DialogText passwordDialogText = dialogText
      .withTitle(getString(R.string.dialog_enter_password_title))
      .withMessage(getString(R.string.restore_password_info,
        getString(R.string.app_name)));

    // The dialog's result comes back through onActivityResult under request code 3004.
    PasswordDialogFragment.Companion.newInstance(
        passwordDialogText,
        false)
      .showFor(this, 3004);
  }

  /**
   * The button is enabled only when the input is complete and shows no error.
   */
  public void updateBtn(View rootView) {
    rootView.findViewById(R.id.restore_btn)
      .setEnabled(appIdInputFields.isComplete() && !appIdInputFields.hasError());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

    switch (requestCode) {
      case 3004:
        onEnterPasswordDialogResult(resultCode, data);
        break;

      // The server exception is read from the "AppServerException" extra, and a null value is
      // ignored by updateAppIdNotFoundError.
      case 4059:
        updateAppIdNotFoundError(
          (AppServerException) data
            .getSerializableExtra("AppServerException"));
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private void onEnterPasswordDialogResult(int resultCode, Intent data) {
    switch (resultCode) {
      // -1 is Activity.RESULT_OK. The password arrives in the Authentication parcelable under "p"
      // and is paired with the entered instance name, which is read from the input again at this
      // point.
      case -1: {
        Authentication authentication = data.getParcelableExtra("p");
        Credentials credentials = new Credentials(
            appIdInputFields.getInputText(),
            authentication.password);


        TicketRequest ticketRequest = TicketRequest.ofManual(credentials);
        mRestoreController.startTransfer(ticketRequest);
        break;
      }


      // Result code 10 opens the missing-password dialog instead of starting a restore, and any
      // other result code does nothing.
      case 10:
        displayMissingPasswordDialog();
        break;

    }
  }

  private void updateAppIdNotFoundError(AppException appException) {
    // An error already on the input takes priority, and no new message is loaded over it.
    if (appIdInputFields.hasError()) {
      return;
    }

    if (appException == null || getErrorMessageReader() == null) {
      return;
    }

    // The message is delivered to the callback, which sets it as the input's error text.
    getErrorMessageReader().loadMessage(appException, true,
      appErrorMessage -> appIdInputFields.setErrorMessage(appErrorMessage.message));
  }

  private void displayMissingPasswordDialog() {
    // Falls back to an empty name when there is no context, and an empty name is shown as "-" in
    // the message.
    String instanceName = "";
    if (getContext() != null) {
      instanceName = InstanceNamePrefs.Companion.getInstanceName(getContext());
    }

    // The phone number is passed twice: once with its spaces removed and once in its display
    // format.
    DialogText dialogImpl = new DialogText()
      .withTitle(getString(R.string.dialog_restoring_missingPassword_title))
      .withMessage(getString(R.string.dialog_restoring_missingPassword_text,
        getString(R.string.owner_phone_number_pretty_format).replaceAll(" ", ""),
        getString(R.string.app_cs_owner_possessive),
        getString(R.string.owner_phone_number_pretty_format),
        getString(R.string.app_name),
        instanceName.isEmpty() ? "-" : instanceName));

    dialogImpl.positiveText = getString(R.string.close);

    // Request code 3014 has no case in onActivityResult, so its result goes to the super
    // implementation.
    DismissDialog.newInstance(dialogImpl)
      .showFor(this, 3014);
  }

  private void displaySameAppIdError(Context context) {
    if (appIdInputFields.hasError()) {
      return;
    }
    appIdInputFields
      .setErrorMessage(context.getString(R.string.restore_same_app_message));
  }

  private void removeErrorText() {
    appIdInputFields.clearError();
  }
}
