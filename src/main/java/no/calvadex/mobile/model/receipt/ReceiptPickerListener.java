/*
 * Callback the ticket receipt form field invokes to start picking receipts.
 */
package no.calvadex.mobile.model.receipt;

public interface ReceiptPickerListener {
    void startPickReceiptsForResult();
}
