package no.calvadex.mobile.model.validity;

import no.calvadex.mobile.i.datetime.TextUtilsKt;

/**
 * A zone label, made of
 * - an (optional) prefix: e.g. "Valid in"
 * - and a text, e.g. "zones A-C" or "zone A"
 */
public final class ZoneLabel {
  /**
   * The prefix for this label (e.g. "Valid in"), if any
   */
  final public CharSequence prefix;
  /**
   * The text for this label (e.g. "zones A-C"), if any
   */
  final CharSequence text;

  /**
   * Neither part is checked; toString needs a non-null prefix, and getNormalizedText a non-null
   * text.
   */
  public ZoneLabel(CharSequence prefix, CharSequence text) {
    this.prefix = prefix;
    this.text = text;
  }

  /**
   * The [text] string, but decapitalized.
   */
  public final CharSequence getNormalizedText() {
    return TextUtilsKt.decapitalize(text.toString());
  }

  @Override
  public final String toString() {
    // An empty prefix gives the text alone, so no leading space appears.
    if (prefix.length() == 0) {
      return text.toString();
    } else {
      return prefix + " " + text;
    }
  }
}
