/*
 * Adds a selection-changed callback to SummaryActionListener for lists where tickets can be
 * picked.
 */
package no.calvadex.mobile.activity.adapter;

public abstract class PurchaseListener extends SummaryActionListener {
   public abstract void onSelectionChanged();
}
