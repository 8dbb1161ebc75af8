/*
 * Immutable pair of prefix and text; toString joins them with one space, or returns the text alone
 * when the prefix is empty.
 */
package no.calvadex.mobile.model.status;

final public class StatusLabel {
  private final CharSequence prefix;
  private final CharSequence text;

  public StatusLabel(CharSequence prefix, CharSequence text) {
    this.prefix = prefix;
    this.text = text;
  }

  @Override
  public final String toString() {
    if (this.prefix.length() == 0) {
      return this.text.toString();
    } else {
      return this.prefix + " " + this.text;
    }
  }

}
