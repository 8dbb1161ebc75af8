/*
 * Tests the encrypted store for the instance name, and the AesCipher underneath it, against a fake
 * Android keystore. The preference holds only ciphertext and reads back as the original text. Long
 * values are split into chunks and joined back, each encryption is randomised, and malformed input
 * fails with code 5016.
 */
package no.calvadex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.FakeAndroidKeyStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The instance name is kept only encrypted in the preferences and reads back as written. */
@RunWith(RobolectricTestRunner.class)
public class InstanceNamePrefsTest {

    @Before
    public void installKeyStore() {
        // Gives AesCipher a keystore to take its key from under Robolectric.
        FakeAndroidKeyStore.install();
    }

    @Test
    public void instanceNameRoundTripsEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet reads back as an empty string.
        assertEquals("", InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context));

        InstanceNamePrefs.InstanceNamePrefsHelper.setInstanceName(context, "Bergen-42");

        // The raw value under the INP.IN key must not contain the plain name.
        assertFalse(PreferencesBase.getPrefs(context).getString("INP.IN", "").contains("Bergen-42"));
        assertEquals("Bergen-42", InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context));
    }

    @Test
    public void longValuesAreSplitIntoChunksAndJoinedBack() {
        StringBuilder value = new StringBuilder();
        // Appends text until the value is longer than two split lengths plus 10 characters, so
        // encryption has to produce three chunks.
        while (value.length() < 2 * AesCipher.getSplitLength() + 10) {
            value.append("æøå-ticket-");
        }
        String encrypted = AesCipher.Companion.encrypt(value.toString());
        // three chunks, each stored as iv]ciphertext, joined by "]"
        assertEquals(6, encrypted.split("]", -1).length);
        assertEquals(value.toString(), AesCipher.Companion.decrypt(encrypted));
        // The same plaintext encrypted twice gives different output, because each chunk carries
        // its own IV.
        assertNotEquals(AesCipher.Companion.encrypt("same"), AesCipher.Companion.encrypt("same"));
        assertEquals("", AesCipher.Companion.decrypt(AesCipher.Companion.encrypt("")));
    }

    @Test
    public void malformedCipherTextIsCode5016() {
        try {
            // A string with no "]" separator cannot be split into an IV and a ciphertext, so
            // decrypting it must throw.
            AesCipher.Companion.decrypt("only-one-part");
        } catch (CodeException e) {
            assertEquals(5016, e.code);
            return;
        }
        throw new AssertionError("no CodeException");
    }
}
