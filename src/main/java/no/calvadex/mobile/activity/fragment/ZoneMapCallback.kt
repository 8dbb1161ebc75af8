/*
 * Receives the zone map load started by PickZoneOnMapFragment.fetchZoneMap, and either draws the
 * map or sends the user to the location picker. Request code 4101 matches the fragment's retry
 * branch.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.zonemap.ZoneMap
import no.calvadex.mobile.data.callback.LoadingCallback

internal class ZoneMapCallback(context: Context, private val fragment: PickZoneOnMapFragment, dialogController: ExceptionDialogHelper, offlineSnackbarController: OfflineSnackbarController) : LoadingCallback<ZoneMap>(context, fragment, dialogController, offlineSnackbarController, 4101, null, 0, 96) {
    override fun onDataLoaded(data: ZoneMap?) {
        (data as ZoneMap?)?.let { fragment.drawZoneMap(it) } ?: fragment.startPickLocationActivity()
    }

    override fun handleResponse(data: Holder<ZoneMap>) {
        // Offline and progress views are hidden before any outcome. A null map skips the base
        // handling and falls back to the location picker.
        fragment.offlinePageController.hideAllViews()
        val data1 = data.value
        if (data1 != null) {
            super.handleResponse(data)
        } else {
            fragment.startPickLocationActivity()
        }
    }
}
