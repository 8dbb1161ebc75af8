/*
 * Drives the PIN callbacks with the context from the base class: saving a PIN, then changing it,
 * changing the fare limit with it, and enabling biometrics. Each callback runs through onWorker,
 * and a server rejection surfaces as a CodeException whose code codeOf returns. Within one test
 * the server keeps the count of wrong tries between calls, which the blocking test depends on.
 */
package no.calvadex.mobile.favorites;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.util.concurrent.Callable;

import no.calvadex.mobile.base.ConsentPrefs;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.BioAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.activity.fragment.NewUserOnStandIn;

/** Saving, changing and using the PIN against the server's rules (963 wrong PIN, 964 too many tries). */
@RunWith(RobolectricTestRunner.class)
public class PinFlowTest extends NewUserOnStandIn {
    /**
     * Returns the code of the rejection; if the body completes, fail() throws, so the trailing
     * return 0 only satisfies the compiler.
     */
    private int codeOf(Callable<?> body) throws Exception {
        try {
            onWorker(body);
        } catch (CodeException e) {
            return e.code;
        }
        fail("the server accepted it");
        return 0;
    }

    private static Authentication pin(String pin) {
        // Wraps the PIN with a default BioAuth, which the third test shows leaves biometric
        // consent off.
        return new Authentication(pin, new BioAuth());
    }

    @Test
    public void savedPinIsNeededToChangeItAndTheFareLimit() throws Exception {
        onWorker(() -> new SavePinCallback(pin("1234")).invoke(context));

        // A wrong current PIN gives 963 and leaves the saved PIN unchanged, so the change from
        // 1234 to 5678 on the next line still succeeds.
        assertEquals(963, codeOf(() -> new ChangePasswordCallback("9999", "5678").invoke(context)));
        onWorker(() -> new ChangePasswordCallback("1234", "5678").invoke(context));

        assertEquals(963, codeOf(() -> new ChangeFareLimitCallback(pin("1234"), 300).invoke(context)));
        // After the change only the new PIN 5678 is accepted for the fare limit; the old 1234 is
        // refused above.
        onWorker(() -> new ChangeFareLimitCallback(pin("5678"), 300).invoke(context));
        // The limit must lie on the server's steps (0..1000 by 50).
        assertEquals(201, codeOf(() -> new ChangeFareLimitCallback(pin("5678"), 333).invoke(context)));
    }

    @Test
    public void tooManyWrongPinsBlockEvenTheRightOne() throws Exception {
        onWorker(() -> new SavePinCallback(pin("1234")).invoke(context));
        // Two wrong tries give 963 and the third already gives 964; from then on even the correct
        // PIN 1234 is refused with 964.
        assertEquals(963, codeOf(() -> new ChangePasswordCallback("0000", "5678").invoke(context)));
        assertEquals(963, codeOf(() -> new ChangePasswordCallback("0001", "5678").invoke(context)));
        assertEquals(964, codeOf(() -> new ChangePasswordCallback("0002", "5678").invoke(context)));
        assertEquals(964, codeOf(() -> new ChangePasswordCallback("1234", "5678").invoke(context)));
    }

    @Test
    public void biometricConsentIsTurnedOnOnlyWhenBiometricsAreEnabled() throws Exception {
        onWorker(() -> new SavePinCallback(pin("1234")).invoke(context));
        // A PIN saved with the default BioAuth leaves the consent off; saving again with
        // BioAuth(true, false) turns it on.
        assertEquals(false, ConsentPrefs.Companion.isIaEnabled(context));

        onWorker(() -> new SavePinCallback(new Authentication("1234", new BioAuth(true, false))).invoke(context));
        assertTrue(ConsentPrefs.Companion.isIaEnabled(context));
    }
}
