package no.calvadex.mobile.activity.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import no.calvadex.mobile.base.MaintenancePrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest

class ListPurchasesFragment {

    /**
     * Callback for the load that must succeed before the ticket machine opens. The saved-state
     * bundle is passed on to the base callback unchanged.
     */
    class TicketMachineCallback(
            private val context: Context,
            private val fragment: ListPurchasesFragment,
            private val bundle: Bundle?,
            private val intent: Intent,
            dialogHelper: ExceptionDialogHelper,
            offlineSnackbarController: OfflineSnackbarController)
        : LoadingCallback(
            context,
            fragment,
            dialogHelper,
            offlineSnackbarController,
            4029,
            bundle
    ) {
        /**
         * The stored maintenance state is cleared first. Only then is the ticket machine started,
         * with the intent given at construction.
         */
        override fun onDataLoaded(data: Unit) {
            MaintenancePrefs.clearMaintenance(fragment.activity)
            fragment.startTicketMachine(intent)
        }
    }

    class ListUpdateCallback(
            private val context: Context,
            private val fragment: ListPurchasesFragment,
            dialogHelper: ExceptionDialogHelper,
            offlineSnackbarController: OfflineSnackbarController)
        : SnackbarLoadingRequest(
            context,
            fragment,
            dialogHelper,
            offlineSnackbarController
    ) {
        override fun onData(data: Unit) {
            // Each successful request asks for a fresh list update instead of editing the current
            // list.
            fragment.requestListUpdate(UpdateListRequest())
        }
    }

}
