/*
 * Drives the phone-number registration and the country picker through Robolectric, using the
 * context and server fields this class inherits. A test never gets a next screen on its own. It
 * reads the intent the current screen started (nextStarted or nextForResult), opens that activity
 * itself and hands results back with receiveResult, so the steps must run in the order the app
 * asks for its screens. Three recursive helpers search view trees depth first for a clickable row,
 * a tappable view or an edit field. registeredPhone asks the server over HTTP which number it
 * holds for this app instance.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.nextStarted;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.type;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.NewPasswordActivity;
import no.calvadex.mobile.activity.PhoneRegistrationActivity;
import no.calvadex.mobile.activity.PickPhoneCountryCodeActivity;
import no.calvadex.mobile.activity.RegistrationEnterPhoneNumberActivity;
import no.calvadex.mobile.activity.RegistrationEnterSmsVerificationCodeActivity;
import no.calvadex.mobile.activity.SettingsActivity;
import no.calvadex.mobile.view.CountryNotFoundView;
import no.calvadex.mobile.view.module.ClickableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


/**
 * Registering the phone number from the settings: consents, a PIN first, the number with its
 * country code, the SMS code the stand-in server "sends" (a wrong one first), and the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationFlowTest extends NewUserOnStandIn {
    /**
     * Runs before each test, so every flow starts with a SIM that reports country "no" and is
     * ready; the number screen is expected to show code 47 from it.
     */
    @Before
    public void simCard() {
        // a phone with a Norwegian SIM card
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("no");
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Depth-first search for the first ClickableRow whose texts include text. A parent row is
     * checked before its children, so an outer matching row wins; returns null when no row
     * matches.
     */
    private static View rowWithText(View v, String text) {
        if (v instanceof ClickableRow && SettingsScreens.texts(v).contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The innermost view taking taps that shows the text. */
    private static View clickable(View v, String text) {
        // A hidden branch, or one whose texts lack the text, is cut off here without visiting its
        // children.
        if (v.getVisibility() != View.VISIBLE || !SettingsScreens.texts(v).contains(text)) return null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Children were tried first, so the deepest visible match that has a click listener is
        // returned. A matching parent comes back only when none of its children qualifies.
        return v.hasOnClickListeners() ? v : null;
    }

    /**
     * Returns the first EditText in depth-first order, or null. This lets the SMS code input be
     * typed into even when its id names a container rather than the field itself.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone number in the profile the server keeps for this app, or null. */
    private String registeredPhone() {
        try {
            // The HTTP call runs on its own single thread, and the test thread blocks on get()
            // until it answers.
            java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
            try {
                return worker.submit(() -> {
                    // The InstanceId header tells the server which app instance's profile to
                    // return, the same instance the app registered under.
                    String id = no.calvadex.mobile.favorites.SecurityServiceManager.getInstanceId(context).value;
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.apitaUrl() + "profile").openConnection();
                    c.setRequestProperty("InstanceId", id);
                    try (java.io.InputStream in = c.getInputStream()) {
                        org.json.JSONObject profile = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                        // org.json's isNull is true both for a missing key and for a JSON null, so
                        // either case reads as no number.
                        return profile.isNull("phoneNumber") ? null : profile.getString("phoneNumber");
                    }
                }).get();
            } finally {
                // Shut down in finally, so the worker thread ends even when the request throws.
                worker.shutdown();
            }
        } catch (Exception e) {
            // Any failure, whether connection, an error status from getInputStream, bad JSON or
            // interruption, counts as no number yet, so a caller polling with waitFor keeps
            // waiting.
            return null;
        }
    }

    @Test
    public void aMisspelledCountryGetsTheClosestAsSuggestion() throws Exception {
        // The picker is opened straight from its own intent, without going through the settings.
        PickPhoneCountryCodeActivity picker = open(PickPhoneCountryCodeActivity.class, PickPhoneCountryCodeFragment.createActivityIntent(context));
        // Waits until a tappable "Sweden" row exists, meaning the country list has loaded before
        // the search text is typed.
        assertTrue(waitFor(() -> clickable(picker.getWindow().getDecorView(), "Sweden") != null));
        // "Swdeen" matches no country exactly, so the not-found view with a suggestion is
        // expected.
        type(picker.getWindow().getDecorView(), R.id.country_name_edit, "Swdeen");
        CountryNotFoundView notFound = picker.findViewById(R.id.country_not_found_grp);
        // the search's answer, not its group: the group's hiding, posted before the search, may run after it here
        assertTrue(waitFor(() -> notFound.suggestionBtn.getVisibility() == View.VISIBLE
                && SettingsScreens.texts(notFound.suggestionBtn).contains("Sweden")));
    }

    @Test
    public void phoneNumberIsRegisteredWithTheSmsCode() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        // Tapping the phone panel starts the registration screen, whose intent is then followed to
        // open it.
        SettingsScreens.tap(settings.findViewById(R.id.phone_pnl));
        PhoneRegistrationActivity phone = (PhoneRegistrationActivity) SettingsScreens.follow(nextStarted(PhoneRegistrationActivity.class));
        assertTrue(shows(phone, context.getString(R.string.no_phone_number_registered)));

        // no PIN yet: one is made first
        SettingsScreens.tap(rowWithText(phone.getWindow().getDecorView(), context.getString(R.string.add)));
        // The intent is kept because receiveResult needs the same intent to route the PIN screen's
        // result back to this request.
        Intent pinIntent = SettingsScreens.nextForResult(phone, NewPasswordActivity.class);
        NewPasswordActivity pin = open(NewPasswordActivity.class, pinIntent);
        type(pin.getWindow().getDecorView(), R.id.new_password_edit, "1234");
        type(pin.getWindow().getDecorView(), R.id.repeat_password_edit, "1234");
        ViewGroup buttons = pin.findViewById(R.id.focusable_layout_root);
        // The save button is taken as the last child of the root layout, not looked up by id.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(waitFor(pin::isFinishing));
        // The PIN screen's result code and intent are handed to the phone screen by hand. Only
        // then does the phone screen go on to ask for the number.
        Shadows.shadowOf(phone).receiveResult(pinIntent, Shadows.shadowOf(pin).getResultCode(), Shadows.shadowOf(pin).getResultIntent());

        // the number, with the SIM's country code
        Intent numberIntent = SettingsScreens.nextForResult(phone, RegistrationEnterPhoneNumberActivity.class);
        RegistrationEnterPhoneNumberActivity number = open(RegistrationEnterPhoneNumberActivity.class, numberIntent);
        // 47 comes from the Norwegian SIM set up before the test.
        assertTrue(((TextView) number.findViewById(R.id.sim_country_code_btn)).getText().toString().contains("47"));
        // another country from the picker
        number.findViewById(R.id.sim_country_code_btn).performClick();
        Intent pickIntent = SettingsScreens.nextForResult(number, PickPhoneCountryCodeActivity.class);
        PickPhoneCountryCodeActivity picker = open(PickPhoneCountryCodeActivity.class, pickIntent);
        assertTrue(waitFor(() -> clickable(picker.getWindow().getDecorView(), "Sweden") != null));
        clickable(picker.getWindow().getDecorView(), "Sweden").performClick();
        assertTrue(waitFor(picker::isFinishing));
        Shadows.shadowOf(number).receiveResult(pickIntent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        // Runs the posted work, so the button shows the country returned by the picker.
        SettingsScreens.idle();
        assertTrue(((TextView) number.findViewById(R.id.sim_country_code_btn)).getText().toString().contains("46"));
        // The phone-number consent row in the data consents is tapped before the number is sent.
        SettingsScreens.tap(rowWithText(number.findViewById(R.id.data_consents), "Phone number"));
        // Only the local part is typed. The country code 46 picked above is prefixed, so the
        // server is asked about "+46" + "701234567" = "+46701234567".
        type(number.getWindow().getDecorView(), R.id.input_phone_num_edit, "701234567");
        number.findViewById(R.id.next_btn).performClick();

        Intent smsIntent = nextStarted(RegistrationEnterSmsVerificationCodeActivity.class);
        // The server records the code it sent for the full international number; a null here means
        // no SMS request reached it.
        String code = server.lastSmsCode("+46701234567");
        assertNotNull("the server sent no SMS code", code);
        RegistrationEnterSmsVerificationCodeActivity sms = (RegistrationEnterSmsVerificationCodeActivity) SettingsScreens.follow(smsIntent);

        // a wrong code first
        String wrong = code.equals("1111") ? "2222" : "1111";
        // The wrong code always differs from the real one: 2222 when the server sent 1111,
        // otherwise 1111.
        editIn(sms.findViewById(R.id.sms_verification_code_input)).setText(wrong);
        sms.findViewById(R.id.next_btn).performClick();
        assertTrue(shows(sms, context.getString(R.string.invalid_validation_code)));

        // The real code goes into the same field after the refusal; the screen is still open.
        editIn(sms.findViewById(R.id.sms_verification_code_input)).setText(code);
        sms.findViewById(R.id.next_btn).performClick();
        // confirmed: back to the registration screen, which now shows the number the server keeps
        assertTrue("not confirmed", waitFor(() -> registeredPhone() != null));
        // A fresh registration screen, opened as from the settings page, must show the number the
        // server now holds.
        PhoneRegistrationActivity after = open(PhoneRegistrationActivity.class,
                PhoneRegistrationFragment.Companion.createIntent(context, RegistrationEnterPhoneNumberFragment.RegistrationSource.SETTINGS_PAGE));
        // The texts of the whole screen serve as the failure message. The local number appears
        // grouped as 70 123 45 67.
        assertTrue(SettingsScreens.texts(after), shows(after, "70 123 45 67"));
    }
}
