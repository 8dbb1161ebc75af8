/*
 * Caches locale-aware DecimalFormat instances, one for grouped whole numbers and one for
 * two-decimal amounts.
 */
package no.calvadex.mobile.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumberFormats {
    private static DecimalFormat integerFormat;
    private static DecimalFormat decimalFormat;
    private static Locale cachedLocale;

    public static DecimalFormat getIntegerFormat() {
        if (integerFormat == null) {
            // Built with the locale seen on the first call and kept afterwards, even if
            // Locales.getSafeLocale() later returns another locale.
            integerFormat = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locales.getSafeLocale()));
        }
        return integerFormat;
    }

    /**
     * Rebuilt whenever Locales.getSafeLocale() changes, so decimal and grouping separators follow the
     * current locale.
     */
    public static DecimalFormat getDecimalFormat() {
        Locale locale = Locales.getSafeLocale();
        if (decimalFormat == null || cachedLocale == null || !cachedLocale.equals(locale)) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
            // Always prints two decimals; for example, 1234.5 becomes 1,234.50 with English
            // symbols.
            decimalFormat = new DecimalFormat("#,##0.00", symbols);
            cachedLocale = locale;
        }
        return decimalFormat;
    }
}
