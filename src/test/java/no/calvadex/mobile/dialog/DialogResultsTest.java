/*
 * Checks under Robolectric that each dialog shown through DialogHost reports the right request
 * code, result code and extras to the host's Target fragment, or reports nothing where it must
 * not. Every test builds a fresh host, shows dialogs with showFor, presses buttons with click and
 * then reads the fields Target recorded. Within one test the host is reused. Target keeps only the
 * latest result, but its calls counter keeps adding up, so each asserted count covers every report
 * made so far in that test.
 */
package no.calvadex.mobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import no.akt.aktbillett.R;
import no.calvadex.mobile.dialog.alert.ClockSettingsDialog;
import no.calvadex.mobile.dialog.alert.MaintenanceDialog;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.util.AlertInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each dialog shown from an activity of the app reports its buttons to the target fragment. */
@RunWith(RobolectricTestRunner.class)
public class DialogResultsTest {

    /**
     * The button labels are set as fields after the builder calls, so every dialog built here has
     * "Yes" and "No" buttons.
     */
    private static DialogText text(String title, String message) {
        DialogText text = new DialogText().withTitle(title).withMessage(message);
        text.positiveText = "Yes";
        text.negativeText = "No";
        return text;
    }

    /**
     * Draining the main looper after the click lets any work the click posted run before the
     * asserts read Target.
     */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        DialogHost.idle();
    }

    @Test
    public void confirmDialogReportsOkNegativeAndCancel() {
        DialogHost host = new DialogHost();
        Bundle back = new Bundle();
        back.putString("k", "v");
        // The bundle passed to withReturnBundle comes back under the "returnPackage" extra of the
        // result intent, which the positive-button assert below reads.
        ConfirmDialog confirm = ConfirmDialog.newInstance(text("Delete?", "The ticket is removed."));
        confirm.withReturnBundle(back);
        Dialog shown = host.show(confirm);
        assertTrue(shown.isShowing());
        assertEquals(confirm, ConfirmDialog.findIn(host.activity.getSupportFragmentManager()));

        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, host.target.requestCode);
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
        assertEquals("v", host.target.data.getBundleExtra("returnPackage").getString("k"));

        // The negative button reports BUTTON_NEGATIVE itself as the result code, not
        // RESULT_CANCELED.
        click(host.show(ConfirmDialog.newInstance(text("Delete?", "Sure?"))), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, host.target.resultCode);

        // Cancelling the dialog directly reports RESULT_CANCELED. A count of 3 shows that each of
        // the three dialogs in this test reported exactly once.
        host.show(DismissDialog.newInstance(text("Note", "Read this"))).cancel();
        DialogHost.idle();
        assertEquals(Activity.RESULT_CANCELED, host.target.resultCode);
        assertEquals(3, host.target.calls);
    }

    @Test
    public void messageDialogsCloseWithOk() {
        DialogHost host = new DialogHost();
        // A MessageDialog built with true has a positive button labelled with R.string.close. The
        // test expects its return bundle to carry throwToFront set to true, and the dialog to
        // close after the click.
        Dialog shown = host.show(MessageDialog.newInstance(new AlertInfo("Sent", "The receipt is sent."), true));
        assertEquals(host.activity.getString(R.string.close),
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
        assertTrue(host.target.data.getBundleExtra("returnPackage").getBoolean("throwToFront"));
        assertFalse(shown.isShowing());

        // A count of 2 here covers the message dialog's report plus this one.
        click(host.show(MaintenanceDialog.newInstance(host.activity)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, host.target.calls);
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
    }

    @Test
    public void clockSettingsOpensDateSettingsInsteadOfAResult() {
        DialogHost host = new DialogHost();
        // The positive button starts an ACTION_DATE_SETTINGS activity and closes the dialog
        // without reporting to the target, so calls stays 0.
        Dialog shown = host.show(ClockSettingsDialog.newInstance(text("Check the clock", "The phone's clock is wrong.")));
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, host.target.calls);
        assertFalse(shown.isShowing());
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS,
                org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void textInputReturnsTrimmedTextAndIgnoresBlank() {
        DialogHost host = new DialogHost();
        // The third argument is shown in notes_txt; the second is null.
        Dialog shown = host.show(TextInputDialog.newInstance(text("Name", "Name the favourite"), null, "Max 20 letters"));
        EditText edit = shown.findViewById(R.id.input_edit);
        assertEquals("Max 20 letters", ((TextView) shown.findViewById(R.id.notes_txt)).getText().toString());

        // Whitespace-only input disables the positive button. Calls staying 0 after the forced
        // click shows that a blank entry yields no result.
        edit.setText("   ");
        assertFalse(((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, host.target.calls);

        // Surrounding spaces are trimmed, so "  Home  " returns "Home" under inputTextResult.
        edit.setText("  Home  ");
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
        assertEquals("Home", host.target.data.getStringExtra("inputTextResult"));
        assertFalse(shown.isShowing());
    }

    @Test
    public void emailInputRefusesInvalidAddresses() {
        DialogHost host = new DialogHost();
        // With the flag false, an address that fails validation sets an error on the layout and
        // nothing is reported.
        Dialog shown = host.show(EmailInputDialog.newInstance(text("Receipt", "Where to?"), new EmailAddress(""), false));
        EditText edit = shown.findViewById(R.id.email_edit);

        edit.setText("not-an-address");
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, host.target.calls);
        assertNotNull(((TextInputLayout) shown.findViewById(R.id.email_input_layout)).getError());

        edit.setText("ola@example.com");
        // The error is already cleared before any click, so the address is checked as the text
        // changes.
        assertNull(((TextInputLayout) shown.findViewById(R.id.email_input_layout)).getError());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
        assertEquals("ola@example.com", host.target.data.getStringExtra("resultEmail"));

        // With the flag true, an empty field is accepted and returns "" under resultEmail, while
        // the negative button reports RESULT_CANCELED.
        Dialog empty = host.show(EmailInputDialog.newInstance(text("Receipt", "Where to?"), new EmailAddress(""), true));
        click(empty, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", host.target.data.getStringExtra("resultEmail"));
        click(host.show(EmailInputDialog.newInstance(text("Receipt", "Where to?"), new EmailAddress(""), true)),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, host.target.resultCode);
    }

    @Test
    public void waitAndProgressDialogsCannotBeClosedByTheUser() {
        DialogHost host = new DialogHost();
        WaitDialog wait = WaitDialog.newInstance("Working");
        Dialog shown = host.show(wait);
        assertEquals("Working", ((TextView) shown.findViewById(R.id.message_txt)).getText().toString());
        // Neither the wait dialog nor the progress dialog can be cancelled, and neither reports to
        // the target, which is why calls is still 0 at the end.
        assertFalse(wait.isCancelable());
        assertEquals(wait, WaitDialog.find(host.activity.getSupportFragmentManager()));

        ProgressDialog progress = ProgressDialog.newInstance(new AlertInfo("Restoring", "Tickets"), 5);
        Dialog bar = host.show(progress);
        // The progress bar's maximum is the count passed to newInstance, here 5.
        assertEquals(5, ((android.widget.ProgressBar) bar.findViewById(R.id.progress_bar)).getMax());
        assertFalse(progress.isCancelable());
        assertEquals(0, host.target.calls);
    }

    @Test
    public void passwordNeedsFourCharactersAndOffersTheMissingPasswordRoute() {
        DialogHost host = new DialogHost();
        Dialog shown = host.show(PasswordDialogFragment.Companion.newInstance(new AlertInfo("Password", "Enter your password"), false));
        EditText edit = shown.findViewById(R.id.password_edit);
        android.widget.Button ok = ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE);

        // Three characters keep OK disabled and four enable it. The result carries an
        // Authentication parcelable under "p" holding the typed password.
        edit.setText("123");
        assertFalse(ok.isEnabled());
        edit.setText("1234");
        assertTrue(ok.isEnabled());
        ok.performClick();
        DialogHost.idle();
        assertEquals(Activity.RESULT_OK, host.target.resultCode);
        no.calvadex.mobile.model.Authentication auth = host.target.data.getParcelableExtra("p");
        assertEquals("1234", auth.password);

        // The neutral button reports result code 10, which differs from both RESULT_OK (-1) and
        // RESULT_CANCELED (0).
        click(host.show(PasswordDialogFragment.Companion.newInstance(new AlertInfo("Password", ""), false)),
                DialogInterface.BUTTON_NEUTRAL);
        assertEquals(10, host.target.resultCode);
    }
}
