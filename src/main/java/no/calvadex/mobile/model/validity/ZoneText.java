/*
 * Supplies the localized zone word used in zone labels, but only for zone code 3. Every other code
 * gets an empty string.
 */
package no.calvadex.mobile.model.validity;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.Locales;

public final class ZoneText {
  public static final ZoneTextFormatter FORMATTER = new ZoneTextFormatter();

  public static final class ZoneTextFormatter {
    private ZoneTextFormatter() {
    }

    /**
     * The zone word for service 3, or an empty string for any other service.
     */
    public static String formatZone(int zoneCode, Context context, boolean isSingular,
        boolean isAllCaps, boolean includeLeadingWord, boolean includeTrailingThough) {
      String text = "";
      if (zoneCode == 3) {
        if (includeLeadingWord) {
          text = text + " ";
        }

        text = text + context.getString(isSingular ? R.string.ruter_zone_singular : R.string.ruter_zone_plural);
        if (includeTrailingThough) {
          text = text + " ";
        }

        if (isAllCaps) {
          return text;
        }

        // The optional spaces let callers join the word to a prefix. Unless isAllCaps is set, the
        // word is lowercased with Locales.NO_LOCALE. With isAllCaps it is returned as loaded.
        return text.toLowerCase(Locales.NO_LOCALE);
      }

      return "";
    }
  }
}
