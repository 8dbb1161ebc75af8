/*
 * Builds a ZoneLabel describing a user's zone selection for a product, and resolves the
 * ValidityPrefix string through the Context. A non-empty custom label on the selection wins
 * outright. Otherwise the zone type picks the text: the product's all-zones text, a single zone, a
 * from-to range, a list of zone names, or a count of zones from a start zone. The zone word comes
 * from ZoneText.FORMATTER, keyed on the product owner's id, and is joined onto the prefix. Every
 * owner except id 109 then gets its name appended in parentheses.
 */
package no.calvadex.mobile.model.validity;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.util.ArrayUtils;
import no.calvadex.mobile.util.JoinKt;
import no.calvadex.mobile.util.Logger;

public class ZoneLabels {
  private static final String TAG = ZoneLabels.class.getName();

  /**
   * Builds a label describing the given zone selection for the given [product].
   * E.g.:
   * - zone C
   * - zones A-C
   * - 3 zones from zone C
   * Unless the product belongs to service 109, the service name is appended in parentheses.
   */
  public static ZoneLabel buildZoneLabel(ValidityPrefix prefix, Context context,
      ZoneSelection userSelectedZones, boolean showAll, Product product) {
    // EMPTY carries resource id 0, so no lookup is made and the prefix is the empty string.
    String prefixString = prefix.textResId != 0 ? context.getString(prefix.textResId) : "";

    ZoneLabel productZoneLabel;
    if (!TextUtils.isEmpty(userSelectedZones.customLabel)) {
      productZoneLabel = new ZoneLabel(prefixString, userSelectedZones.customLabel);
    } else {

      // Whether to show the product's "all zones" text instead of the selected zones
      boolean showAllZones;
      if (showAll) {
        // Shows "all zones" when the selection covers all of the product's zones
        showAllZones = product.nrZonesValidAll <= userSelectedZones.numberOfZones;
      } else {
        // Otherwise, uses the selection's own flag
        showAllZones = userSelectedZones.showCount;
      }

      switch (userSelectedZones.zoneType) {
        case ZONE_TO_ZONE: {

          if (showAllZones) {
            productZoneLabel = new ZoneLabel(prefixString, product.allZonesText);
          } else {
            // With no usable zone names, the label is built from the from, via and to fields.
            // Otherwise the names themselves are listed.
            if (ArrayUtils.isBlankArray(userSelectedZones.zoneNames)) {

              // With the same from and to zone and a via zone set, the via zone
              // is the other end of the range.
              String toZone;
              // For example, from "A", to "A" and via "C" give the range "A - C".
              if (!TextUtils.isEmpty(userSelectedZones.fromZone)
                  && !TextUtils.isEmpty(userSelectedZones.toZone)
                  && !TextUtils.isEmpty(userSelectedZones.viaZone)
                  && userSelectedZones.toZone.equals(userSelectedZones.fromZone)) {
                toZone = userSelectedZones.viaZone;
              } else {
                toZone = userSelectedZones.toZone;
              }

              ZoneText.ZoneTextFormatter zoneTextFormatter = ZoneText.FORMATTER;
              int zoneCode = product.owner.ownerId;
              // toZone must be non-null here, because equals is called on it before the emptiness
              // check. A range that collapses to one zone, or that has no to zone, shows the
              // singular zone word and the from zone.
              if (toZone.equals(userSelectedZones.fromZone) ||
                  TextUtils.isEmpty(toZone)) {
                // A-A
                String zoneName = zoneTextFormatter.formatZone(zoneCode, context, true,
                    false, true, false);
                // formatZone puts a space before its word, so the prefix and the word read as one
                // phrase. For owners other than id 3 it returns an empty string, and the prefix
                // stands alone.
                String zoneText = prefixString + zoneName;
                productZoneLabel = new ZoneLabel(zoneText, userSelectedZones.fromZone);
              } else {
                // A-C
                StringBuilder zoneOptionsBuilder = new StringBuilder();
                zoneOptionsBuilder.append(userSelectedZones.fromZone);
                zoneOptionsBuilder.append(" ");
                // useAnd picks the localized "and" word over a dash, which gives "A <and> C"
                // instead of "A - C".
                if (userSelectedZones.useAnd) {
                  zoneOptionsBuilder.append(context.getString(R.string.and));
                } else {
                  zoneOptionsBuilder.append("-");
                }
                zoneOptionsBuilder.append(" ");
                zoneOptionsBuilder.append(toZone);

                String zoneType = zoneTextFormatter.formatZone(zoneCode, context, false,
                    false, true, false);
                String zoneText = prefixString + zoneType;
                productZoneLabel = new ZoneLabel(zoneText, zoneOptionsBuilder);
              }
            } else {
              if (ArrayUtils.isBlankArray(userSelectedZones.zoneNames)) {
                throw new IllegalArgumentException();
              }

              int zoneCode = product.owner.ownerId;
              // A single name takes the singular zone word. Several names take the plural and are
              // joined through joinWithLastSeparator, with ", " and the localized "and" as
              // separators.
              if (userSelectedZones.zoneNames.length == 1) {
                ZoneText.ZoneTextFormatter zoneTextFormatter = ZoneText.FORMATTER;
                String zoneText = zoneTextFormatter.formatZone(zoneCode, context, true, false,
                    true, false);
                CharSequence text = prefixString + zoneText;
                productZoneLabel = new ZoneLabel(text, userSelectedZones.zoneNames[0]);
              } else {
                ZoneText.ZoneTextFormatter zoneTextFormatter = ZoneText.FORMATTER;
                String zoneText = zoneTextFormatter.formatZone(zoneCode, context, false, false,
                    true, false);
                CharSequence text = prefixString + zoneText;
                Resources resources = context.getResources();

                CharSequence list = JoinKt.joinWithLastSeparator(userSelectedZones.zoneNames,
                    ", ", " " + resources.getString(R.string.and) + " ");
                productZoneLabel = new ZoneLabel(text, list);
              }
            }
          }
          break;
        }
        case RADIUS: {
          if (showAllZones) {
            productZoneLabel = new ZoneLabel(prefixString, product.allZonesText);
          } else if (userSelectedZones.numberOfZones == 1) {
            ZoneText.ZoneTextFormatter zoneTextFormatter = ZoneText.FORMATTER;
            int zoneCode = product.owner.ownerId;
            String zoneText = zoneTextFormatter.formatZone(zoneCode, context, true, false,
                true, false);
            CharSequence text = prefixString + zoneText;
            productZoneLabel = new ZoneLabel(text, userSelectedZones.fromZone);
          } else {
            String startZone = userSelectedZones.fromZone;
            // Larger radii fill the plural format string with the count and the start zone, for
            // example 3 and "C".
            String zoneCount = context.getString(R.string.x_zones_from_zone_y_plural,
                userSelectedZones.numberOfZones, startZone);

            productZoneLabel = new ZoneLabel(prefixString, zoneCount);
          }
          break;
        }
        default: {
          // Unhandled zone types are logged and get an empty label, which still receives the owner
          // suffix below.
          String zoneType = userSelectedZones.zoneType.toString();
          Logger.logDebug(TAG, "Unsupported zone type: " + zoneType);
          productZoneLabel = new ZoneLabel("", "");
          break;
        }
      }
    }

    int zoneCode = product.owner.ownerId;

    // Service 109 is shown without the service name suffix
    if (zoneCode == 109) {
      return productZoneLabel;
    } else {
      CharSequence labelPrefix = productZoneLabel.prefix;
      // The suffix goes on the text and the prefix is kept as it is, so both toString and
      // getNormalizedText include the owner name.
      String text = productZoneLabel.text + " (" + product.owner.name + ")";
      return new ZoneLabel(labelPrefix, text);
    }
  }
}
