/*
 * Callback that form items call when their content changes in a way the form should react to.
 */
package no.calvadex.mobile.model.receipt;

public interface ChangeListener {
  void onChange();
}
