/*
 * Checks how PriceFormatter turns cent amounts into text while the default locale is pinned. The
 * Before method sets the UK locale and gets the application context, and the After method restores
 * the locale captured when the test instance was built, so no test passes a locale change on to
 * the next.
 */
package no.calvadex.mobile.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import no.akt.aktbillett.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prices come in cents: whole amounts get the currency suffix, others two decimals, zero a dash. */
@RunWith(RobolectricTestRunner.class)
public class PriceFormatterTest {
    /**
     * Read when the instance is built, before setUp changes the default, so tearDown can put back
     * whatever the JVM started with.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Context context;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.UK);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void pricesInCents() {
        // The suffix is read from resources, so the expectations hold whatever text the string
        // resource contains.
        String suffix = context.getString(R.string.price_def);
        assertEquals("-", PriceFormatter.formatPrice(0, context));
        assertEquals("12.50", PriceFormatter.formatPrice(1250, context));
        assertEquals("12" + suffix, PriceFormatter.formatPrice(1200, context));
        // 123456 cents is 1234.56, and the UK locale groups thousands with a comma.
        assertEquals("1,234.56", PriceFormatter.formatPriceWithCents(123456, context));
        // Unlike formatPrice, zero here gives "0" plus the suffix instead of a dash.
        assertEquals("0" + suffix, PriceFormatter.formatPriceWithCents(0, context));
    }

    @Test
    public void decimalsFollowTheLocale() {
        // The Norwegian Bokmål locale uses a comma as the decimal separator.
        Locale.setDefault(new Locale("nb", "NO"));
        assertEquals("12,50", PriceFormatter.formatPrice(1250, context));
        Locale.setDefault(Locale.JAPAN); // unsupported language falls back to UK
        assertEquals("12.50", PriceFormatter.formatPrice(1250, context));
    }

    @Test(expected = IllegalArgumentException.class)
    public void centsBeyondIntAreRejected() {
        // One more than Integer.MAX_VALUE (2147483647), the smallest positive long that cannot be
        // narrowed to an int.
        PriceFormatter.toIntExact(2147483648L);
    }
}
