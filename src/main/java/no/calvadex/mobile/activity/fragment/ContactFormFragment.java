/*
 * Shows a contact form built from a FormSection, attaches each field's picker and change callbacks
 * to this fragment, and posts the filled form to the server through a loader. The form arrives as
 * a bundle under "ContactForm", from saved state or from the hosting activity's intent, and is
 * written back when state is saved. Date and time dialogs carry the field's index in a
 * "returnPackage" bundle, and their results come back through onActivityResult to the item at that
 * index. Ticket picking runs in a separate activity, and its returned tickets are put on the
 * form's ticket field. The submit button is enabled only while every item has a value.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ContactFormActivity;
import no.calvadex.mobile.activity.ContactFormPickTicketsActivity;
import no.calvadex.mobile.activity.ContactFormPostedActivity;
import no.calvadex.mobile.activity.ListContactFormsActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.favorites.ContactFormLoader;
import no.calvadex.mobile.model.DefaultModel;
import no.calvadex.mobile.model.receipt.ChangeListener;
import no.calvadex.mobile.model.receipt.DateTimeItem;
import no.calvadex.mobile.model.receipt.DateTimePickerListener;
import no.calvadex.mobile.model.receipt.FormItem;
import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.model.receipt.ReceiptPickerListener;
import no.calvadex.mobile.model.receipt.TicketReceiptField;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.dialog.DatePickerFragment;
import no.calvadex.mobile.dialog.TimePickerFragment;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFormFragment extends FragmentControllerBase implements DateTimePickerListener, ChangeListener, ReceiptPickerListener {
    /**
     * Bundle key that carries a field's index through the date or time picker dialog and back, so
     * the result can be routed to the right item.
     */
    private static final String FIELD_INDEX = "fieldIndex";
    public static final String TAG = "ContactFormFragment";
    /**
     * Form model rebuilt in onCreateView; most handlers return early, or disable submit, while it
     * is null.
     */
    private FormSection contactForm;
    /**
     * Request code for the ticket picker activity, matched in onActivityResult.
     */
    public static final int PICK_TICKETS_REQUEST_CODE = 111;

    /**
     * Both controllers are created in onCreate and handed to the request callback in postForm.
     */
    private ExceptionDialogHelper mDialogController;
    private OfflineSnackbarController mOfflineSnackbarController;

    /**
     * Opens the ticket picker first when the form has a ticket field whose tickets are still null.
     * Otherwise, including forms with no ticket field, it opens the form screen directly.
     */
    public static Intent createActivityIntent(Context context, FormSection section) {
        Intent launchIntent;
        TicketReceiptField ticketField = section.findSpecialItem();
        if (ticketField != null && ticketField.tickets == null) {
            launchIntent = new Intent(context, ContactFormPickTicketsActivity.class);
        } else {
            launchIntent = new Intent(context, ContactFormActivity.class);
        }
        // The key "ContactForm" must match the key onCreateView reads from the intent.
        launchIntent.putExtra("ContactForm", section.toBundle());
        return launchIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept in fields because postForm passes both controllers to its request callback.
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives taps on the home (up) button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.contact_form_fragment, container, false);

        Bundle bundle = null;
        // Saved state wins over the intent, so values entered before the fragment was recreated
        // are kept rather than reset to the form as first launched.
        if (savedInstanceState != null && savedInstanceState.containsKey("ContactForm")) {
            bundle = savedInstanceState.getBundle("ContactForm");
            contactForm = new FormSection(bundle);
        } else {
            bundle = getActivity().getIntent().getBundleExtra("ContactForm");
            contactForm = new FormSection(bundle);
        }

        ViewGroup fieldGroup = (ViewGroup) rootView.findViewById(R.id.fieldGrp);

        // Each item's view is added, and then the submit state is computed from the values the
        // items already hold.
        addFields(fieldGroup, inflater);

        updateSubmitBtn(rootView);

        Button postFormBtn =  (Button) rootView.findViewById(R.id.postContactFormBtn);
        // A tap on the button starts the post.
        postFormBtn.setOnClickListener((v) -> postForm());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Nothing is saved when no form was loaded, so the next onCreateView falls back to the
        // intent.
        if (contactForm != null) {
            outBundle.putBundle("ContactForm", contactForm.toBundle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A post that was still running when the fragment paused is picked up again here.
        reconnectWithLoaders();
    }

    /**
     * If a loader with id 17 exists, postForm runs again. It rebuilds the JSON and calls
     * initLoader with that same id.
     */
    private void reconnectWithLoaders() {
        if (getLoaderManager().getLoader(17) != null) {
            postForm();
        }
    }

    /**
     * Returns without adding anything when the form or the group is null. Otherwise each item's
     * view is added in the form's order. Ticket fields get this fragment as their picker listener,
     * and their date field, if present, as its listener. Plain DateTimeItem fields get it as their
     * listener. Other item types only get their view.
     */
    private void addFields(ViewGroup fieldGroup, LayoutInflater inflater) {
        if (contactForm == null || fieldGroup == null) return;

        for (FormItem fieldInfo : contactForm.items) {
            // The application context is passed rather than the activity.
            fieldGroup.addView(fieldInfo.getOrCreateView(inflater, this, getActivity().getApplicationContext()));
            if (fieldInfo instanceof TicketReceiptField) {
                TicketReceiptField ticketField = (TicketReceiptField) fieldInfo;
                ticketField.pickerListener = this;
                if (ticketField.dateField != null) {
                    ticketField.dateField.listener = this;
                }
            } else if (fieldInfo instanceof DateTimeItem) {
                ((DateTimeItem) fieldInfo).listener = this;
            }
        }
    }

    /**
     * Stops at the first item without a value. A form with zero items leaves the button enabled,
     * and a null form disables it.
     */
    private void updateSubmitBtn(View rootView) {
        Button submitBtn = (Button) rootView.findViewById(R.id.postContactFormBtn);
        if (contactForm != null) {
            boolean hasAllValues = true;
            for (FormItem fieldInfo : contactForm.items) {
                if (!fieldInfo.hasValue()) {
                    hasAllValues = false;
                    break;
                }
            }

            submitBtn.setEnabled(hasAllValues);
        } else {
            submitBtn.setEnabled(false);
        }
    }

    /**
     * View has changed. Start submit button check
     */
    @Override
    public void onChange() {
        // Recomputes submit state whenever an item reports a change.
        updateSubmitBtn(this.getView());
    }

    /**
     * TicketReceip item wants choosable tickets for select. Start the next activity
     */
    @Override
    public void startPickReceiptsForResult() {
        // The whole current form is passed, so the picker screen receives every value entered so
        // far.
        Intent intent = ContactFormPickTicketsFragment.Companion.createActivityIntent(
                getActivity(),
                contactForm);
        startActivityForResult(intent, PICK_TICKETS_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode) {
            case PICK_TICKETS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the ticket list is taken from the returned field, and it is applied to
                    // the field already in the form instead of replacing that item.
                    Bundle ticketBundle = data.getBundleExtra("TicketsField");

                    TicketReceiptField ticketField = new TicketReceiptField(ticketBundle);
                    TicketReceiptField existingTicketField = contactForm.findSpecialItem();
                    existingTicketField.setTickets(ticketField.tickets, getActivity(), this);
                }
                break;
            case 4066: // posting the contact form
                if (resultCode == Activity.RESULT_OK) {
                    // Start form submit again
                    postForm();
                }
                break;
            case 3015: // date picker
                onPickDateDialogResult(resultCode, data);
                break;
            case 3016: // time picker
                onPickTimeDialogResult(resultCode, data);
                break;
            // Codes not handled here go to the base class.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @param resultCode Result of activity
     * @param data       Returned package
     */
    private void onPickTimeDialogResult(int resultCode, Intent data) {
        // The index comes from the returnPackage put in by displayTimePicker. For example,
        // displayTimePicker(2, ...) sends back fieldIndex 2, and items[2] receives the time. For a
        // ticket field the time goes to its date field. Without both "rhod" and "rm" extras
        // nothing changes. The key "rm" carries the minute here and the month in date results, and
        // the request code decides which meaning applies.
        if (resultCode == Activity.RESULT_OK) {
            //Get the date field index from the callback
            Bundle returnPackage = data.getBundleExtra("returnPackage");
            int fieldIndex = returnPackage.getInt(FIELD_INDEX);

            if (contactForm != null && contactForm.items.length >= fieldIndex
                && data.hasExtra("rhod") && data.hasExtra("rm")) {
                final int hoursOfDay = data.getIntExtra("rhod", 0);
                final int minute = data.getIntExtra("rm", 0);

                final FormItem formItem = contactForm.items[fieldIndex];
                if (formItem instanceof DateTimeItem) {
                    ((DateTimeItem) formItem).setTime(hoursOfDay, minute, this, getActivity());
                } else if (formItem instanceof TicketReceiptField) {
                    ((TicketReceiptField) formItem).dateField.setTime(hoursOfDay, minute, this, getActivity());
                }
            }
        }
    }

    /**
     * @param resultCode Result of activity
     * @param data       Returned package
     */
    private void onPickDateDialogResult(int resultCode, Intent data) {
        // Works like the time handler, but with "ry", "rm" and "rd", which must all be present. A
        // DateTimeItem gets the date directly, and a ticket field passes it to its date field.
        if (resultCode == Activity.RESULT_OK) {
            //Get the date field index from the callback
            Bundle returnPackage = data.getBundleExtra("returnPackage");
            int fieldIndex = returnPackage.getInt(FIELD_INDEX);

            if (contactForm != null && contactForm.items.length >= fieldIndex
                    && data.hasExtra("ry") && data.hasExtra("rm") && data.hasExtra("rd")) {
                final int year = data.getIntExtra("ry", 0);
                final int month = data.getIntExtra("rm", 0);
                final int day = data.getIntExtra("rd", 0);

                final FormItem formItem = contactForm.items[fieldIndex];
                if (formItem instanceof DateTimeItem) {
                    ((DateTimeItem) formItem).setDate(year, month, day, this, getActivity());
                } else if (formItem instanceof TicketReceiptField) {
                    ((TicketReceiptField) formItem).dateField.setDate(year, month, day, this, getActivity());
                }
            }
        }
    }

    /**
     * @param fieldIndex Index of fieldInfo item
     * @param setDate       Should the pickers be set after content?
     * @param year          Year to open with (ignored if setDate is false)
     * @param month         Month to open with (ignored if setDate is false)
     * @param day           Day to open with (ignored if setDate is false)
     */
    @Override
    public void displayDatePicker(int fieldIndex, boolean setDate, int year, int month, int day) {
        // The calendar starts at the current time, so with setDate false the picker opens on
        // today. The month follows Calendar's zero-based numbering, where 0 is the first month.
        Calendar calendar = Calendar.getInstance();
        if (setDate) calendar.set(year, month, day);
        Bundle returnPackage = new Bundle();
        returnPackage.putInt(FIELD_INDEX, fieldIndex);

        DatePickerFragment dialogFragment = DatePickerFragment.Factory.newInstance(calendar, new DefaultModel(), getContext());
        // The returnPackage rides in the dialog's arguments so the index comes back with the
        // picked date.
        dialogFragment.getArgsOrEmpty().putBundle("returnPackage", returnPackage);
        dialogFragment.showDialogFor(this);
    }

    /**
     * @param fieldIndex Index of fieldInfo item
     * @param setTime Should the pickers be set after content?
     * @param hourOfDay   Hour of day to open with (ignored if setTime is false)
     * @param min Minute to open with (ignored if setTime is false)
     */
    @Override
    public void displayTimePicker(int fieldIndex, boolean setTime, int hourOfDay, int min) {
        Calendar calendar = Calendar.getInstance();
        if (setTime) {
            // Only hour and minute are overridden, and the calendar's date stays today.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, min);
        }

        Bundle returnPackage = new Bundle();
        returnPackage.putInt(FIELD_INDEX, fieldIndex);

        TimePickerFragment dialogFragment = TimePickerFragment.Factory.newInstance(calendar, new DefaultModel(), getContext());
        // The arguments may be null, so a new bundle is created and set back before adding the
        // returnPackage.
        Bundle arguments = dialogFragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putBundle("returnPackage", returnPackage);
        dialogFragment.setArguments(arguments);
        dialogFragment.showDialogFor(this);
    }

    /**
     * If the up button is tapped, go back to ticket picking when the form has a ticket field, else finish
     * @param item Menu item being tapped
     * @return If the tap is handled  or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (contactForm != null && contactForm.findSpecialItem() != null) {
                    Bundle bundle = new Bundle();
                    // The current form, with its values, is bundled so the ticket picker screen
                    // reopens with it.
                    bundle.putBundle("ContactForm", contactForm.toBundle());

                    Intent intent = ToolbarHelper.createClearTopIntent(
                            getActivity(),
                            ContactFormPickTicketsActivity.class, //class that we want to start
                            bundle //bundle with extras
                    );
                    startActivity(intent);
                } else {
                    // With no ticket field there is no picker screen to return to, so the activity
                    // just closes.
                    getActivity().finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Submit form to server
     */
    private void postForm() {
        // Builds {"ContactFormID": id, "Values": [...]}, with one JSON object per item in the
        // form's order. Any exception while building shows a toast, and nothing is sent.
        if (contactForm == null) return;

        String contactFormValueJson = null;
        try {
            JSONArray formValues = new JSONArray();
            for (FormItem item : contactForm.items) {
                JSONObject currentNode = item.toJson();
                formValues.put(currentNode);
            }

            JSONObject rootJsonNode = new JSONObject();
            rootJsonNode.put("ContactFormID", contactForm.id);
            rootJsonNode.put("Values", formValues);

            contactFormValueJson = rootJsonNode.toString();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.exception_json_create_contactForm, Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only after the JSON was built without error.
        contactForm.attachAll(getActivity());
        // The spinner text and request code 4066 go to the callback. Code 4066 matches the case in
        // onActivityResult that posts again after RESULT_OK.
        FragmentRequestCallback callback = new FragmentRequestCallback(
            mOfflineSnackbarController,
            mDialogController,
            getFragmentSnackbar(),
            R.string.dialog_postingContactForm_spinner, 4066,
            null) {
            @Override
            public <T> void onSuccess(T serverResponse) {
                // An email is passed only when the form has an email item with a non-null value.
                // Otherwise it is null.
                String email = null;
                if  (contactForm.getEmailItem() != null && contactForm.getEmailItem().getValue() != null ) {
                    email = contactForm.getEmailItem().getValue().toString();
                }
                Intent intent = ContactFormPostedFragment.Companion.createActivityIntent(getActivity(), contactForm.name, email);
                // Starts the posted screen on top of a built back stack of info and then the form
                // list, so going back from it passes through those screens.
                TaskStackBuilder.create(getActivity())
                    .addNextIntent(InfoFragment.createActivityIntent(getContext()))
                    .addNextIntent(new Intent(getActivity(), ListContactFormsActivity.class))
                    .addNextIntent(intent)
                    .startActivities();
            }
            @Override
            public void onError(AppException e) {
                // Server errors with code 932 go to the dialog helper's silent handler. Every
                // other error gets the default handling.
                if (e instanceof AppServerException && ((AppServerException)e).code == 932) {
                    mDialogController.handleExceptionSilently(e);
                } else {
                    super.onError(e);
                }
            }
        };

        // Uses the same loader id 17 that reconnectWithLoaders checks for.
        getManager().initLoader(17,
            null,
            new ContactFormLoader(
                this,
                callback,
                contactFormValueJson
            ));
    }
}
