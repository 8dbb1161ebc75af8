/*
 * Checks PhoneNumber: parsing a typed number with a country calling code into an E.164 value,
 * formatting it, writing it into registration JSON, and deciding which numbers count as valid
 * mobile numbers.
 */
package no.calvadex.mobile.model.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone numbers typed at registration: E.164 parsing, display formats, the validity rule and the posted JSON. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

    @Test
    public void typedNumberIsStoredAsE164AndFormattedForDisplay() throws Exception {
        // The country calling code is given apart from the typed digits; spaces in the input are
        // ignored.
        PhoneNumber number = PhoneNumber.parse(47, "912 34 567");
        assertEquals(new PhoneNumber("+4791234567"), number);
        assertEquals("+47 91 23 45 67", number.formatInternational());
        assertEquals("91 23 45 67", number.formatNational());
        assertEquals("+47", number.getCountryCode());

        // addToJson splits the number into a "+47" code field and a national number field without
        // the prefix.
        JSONObject json = new JSONObject();
        number.addToJson(json);
        assertEquals("+47", json.getString("MobilePhoneNumberCountryCode"));
        assertEquals("91234567", json.getString("MobilePhoneNumber"));
    }

    @Test
    public void unparsableInputGivesNull() {
        // Text that cannot be parsed yields null rather than an exception.
        assertNull(PhoneNumber.parse(47, "not a number"));
    }

    @Test
    public void onlyMobileLikeNumbersAreValid() {
        assertTrue(new PhoneNumber("+4791234567").isValid());
        // With code 46 the national leading zero and the dash are dropped before validation.
        assertTrue(PhoneNumber.parse(46, "070-123 45 67").isValid());
        // Fixed line, toll free and too short numbers are refused.
        assertFalse(new PhoneNumber("+4722123456").isValid());
        assertFalse(new PhoneNumber("+4780012345").isValid());
        assertFalse(new PhoneNumber("+47912").isValid());
    }
}
