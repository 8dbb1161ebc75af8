/*
 * Runs the contact-form screens through SettingsScreens helpers: each step opens an activity, taps
 * a row, takes the next started activity of the expected class and opens it. context and server
 * come from NewUserOnStandIn. The first test fills the feedback form's four fields and checks the
 * post button after each change. The second gives the user a ticket first, with Billing reporting
 * every payment as paid, and picks that ticket before the refund form opens.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.dialog;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.nextStarted;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ContactFormActivity;
import no.calvadex.mobile.activity.ContactFormPickTicketsActivity;
import no.calvadex.mobile.activity.ContactFormPostedActivity;
import no.calvadex.mobile.activity.ListContactFormsActivity;
import no.calvadex.mobile.view.module.ClickableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The feedback form from the list of contact forms: it can be posted only when every field holds a
 * value and the e-mail address is valid; the confirmation names the address. A form about tickets
 * has the tickets picked from the list first.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFormFlowTest extends NewUserOnStandIn {
    /**
     * Depth-first, parent before children: returns v itself when it has the type, otherwise the
     * first match among its descendants in child order, or null when the tree has none, e.g. the
     * EditText inside the e-mail field's wrapper.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps OK in a date or time picker of MaterialDateTimePicker. */
    private void pick(ContactFormActivity form, View row) throws Exception {
        SettingsScreens.tap(row);
        DialogFragment picker = dialog(form);
        // The OK button's id is looked up by name through the resources; getIdentifier gives 0
        // when no such id exists.
        int ok = context.getResources().getIdentifier("mdtp_ok", "id", context.getPackageName());
        picker.getDialog().findViewById(ok).performClick();
        SettingsScreens.idle();
    }

    @Test
    public void feedbackIsPostedOnlyWithEveryFieldAndAValidEmail() throws Exception {
        ListContactFormsActivity list = open(ListContactFormsActivity.class, ListContactFormsFragment.createActivityIntent(context));
        assertTrue(shows(list, "Feedback"));
        ViewGroup forms = list.findViewById(R.id.forms_list_grp);
        SettingsScreens.tap(forms.getChildAt(1));
        Intent next = nextStarted(ContactFormActivity.class);
        ContactFormActivity form = open(ContactFormActivity.class, next);

        // e-mail, date and time, check boxes, message
        ViewGroup fields = form.findViewById(R.id.fieldGrp);
        // The four children, in order, are the e-mail, date and time, check-box and message
        // fields.
        assertEquals(4, fields.getChildCount());
        View post = form.findViewById(R.id.postContactFormBtn);
        assertFalse(post.isEnabled());

        EditText email = first(fields.getChildAt(0), EditText.class);
        // Focus starts on the e-mail field and is moved to the message field before the check
        // below, so the invalid-address text is expected after focus has left it.
        email.requestFocus();
        // An address with nothing after the @ but a bare name, which the form is expected to
        // refuse.
        email.setText("rider@example");
        pick(form, fields.getChildAt(1).findViewById(R.id.date_pnl));
        pick(form, fields.getChildAt(1).findViewById(R.id.time_pnl));
        first(fields.getChildAt(2), CheckBox.class).performClick();
        first(fields.getChildAt(3), EditText.class).setText("The bus was on time.");
        first(fields.getChildAt(3), EditText.class).requestFocus();
        SettingsScreens.idle();
        // the address is not valid: the field says so and the form cannot be posted
        assertTrue(SettingsScreens.texts(fields.getChildAt(0)).contains(context.getString(R.string.invalid_email_address)));
        assertFalse(post.isEnabled());

        // an empty required field keeps it from being posted too
        email.setText("rider@example.com");
        first(fields.getChildAt(3), EditText.class).setText("");
        SettingsScreens.idle();
        assertFalse(post.isEnabled());

        first(fields.getChildAt(3), EditText.class).setText("The bus was on time.");
        SettingsScreens.idle();
        // All four fields filled and the address valid: only now is posting allowed.
        assertTrue(post.isEnabled());
        post.performClick();

        Intent posted = nextStarted(ContactFormPostedActivity.class);
        ContactFormPostedActivity done = open(ContactFormPostedActivity.class, posted);
        // The confirmation must name the address that was entered.
        assertTrue(shows(done, "rider@example.com"));
    }

    @Test
    public void refundFormGetsTheTicketPickedFromTheList() throws Exception {
        // the user has a ticket
        stubs.mobileservices.Billing.paid = ref -> true;
        // The gift runs on one worker thread, and get() waits for it and rethrows any failure
        // wrapped in an ExecutionException.
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            worker.submit(() -> {
                // The time is passed in seconds, e.g. 5000 ms becomes 5.
                new no.calvadex.mobile.service.ticket.OtherPhone(server).giveTicketTo(context, System.currentTimeMillis() / 1000);
                return null;
            }).get();
        } finally {
            worker.shutdown();
            stubs.mobileservices.Billing.paid = ref -> false;
        }
        ListContactFormsActivity list = open(ListContactFormsActivity.class, ListContactFormsFragment.createActivityIntent(context));
        assertTrue(shows(list, "Refund of a ticket"));
        // Row 0 is the refund form; a form about tickets opens the ticket picker instead of the
        // form.
        SettingsScreens.tap(((ViewGroup) list.findViewById(R.id.forms_list_grp)).getChildAt(0));
        // a form about tickets asks for them first
        ContactFormPickTicketsActivity pick = open(ContactFormPickTicketsActivity.class, nextStarted(ContactFormPickTicketsActivity.class));
        View ok = pick.findViewById(R.id.ok_btn);
        // OK stays disabled until a ticket is picked.
        assertFalse(ok.isEnabled());
        androidx.recyclerview.widget.RecyclerView tickets = pick.findViewById(R.id.purchase_list_grp);
        // The list is measured and laid out at 480 by 800 on each try, so rows bound since the
        // last pass show up as children.
        assertTrue("no ticket listed", waitFor(() -> {
            tickets.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            tickets.layout(0, 0, 480, 800);
            return first(tickets, no.calvadex.mobile.view.module.TicketSummaryPanel.class) != null;
        }));
        TicketsTestSupport.tap(first(tickets, no.calvadex.mobile.view.module.TicketSummaryPanel.class));
        SettingsScreens.idle();
        assertTrue(ok.isEnabled());
        ok.performClick();

        ContactFormActivity form = open(ContactFormActivity.class, nextStarted(ContactFormActivity.class));
        // The form opened after OK shows the picked ticket's name.
        assertTrue(shows(form, "Single ticket"));
    }
}
