/*
 * Handles the send-receipt request started from the ticket screen. The base LoadingCallback gets
 * the saved Bundle and the singular sending-receipt spinner text, and on success this class shows
 * a receipt-sent snackbar and logs the result.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.os.Bundle
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.SnackbarUtils

/**
 * Send receipt task.
 * handles sending the receipt to the email
 */
class SendReceiptTask(
    private val context: Context,
    private val fragment: ViewTicketFragment,
    dialogController: ExceptionDialogHelper,
    snackbarController: OfflineSnackbarController,
    bundle: Bundle?
) : LoadingCallback<Unit>(
    context,
    fragment,
    dialogController,
    snackbarController,
    4007,
    bundle,
    R.string.sending_receipt_spinner_singular
) {
    override fun onDataLoaded(data: Unit) {
        // When the fragment is not ready, the snackbar is skipped, but the info log line is still
        // written.
        if (fragment.isReady()) {
            fragment.fragmentSnackbar.show(SnackbarUtils.showSnackbar(R.string.receipt_sent_singular, fragment))
        }

        Logger.logInfo(ViewTicketFragment.TAG, "Receipt sent on email")
    }
}
