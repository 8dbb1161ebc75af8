/*
 * Handles the result of the adjacent-zones request started by PickZoneOnMapFragment.onTilePicked.
 * onSuccess looks up the tapped zone in the returned cursor. It reports the pick to analytics when
 * statistics are accepted, writes the activity result and always finishes the activity. Errors
 * surface as a toast tied to request code 3060.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.model.SnackbarController as FragmentSnackbar
import no.calvadex.mobile.model.zone.PickedZoneStop
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.request.callback.FragmentRequestCallback
import no.calvadex.mobile.request.result.CursorResult
import no.calvadex.mobile.analytics.Analytics

/**
 * The request code 4097 equals the fragment's REQUEST_SUGGESTION_CHECKOUT, and the bundle carries
 * the tapped zone name under ZONE_NAME.
 */
internal class PickedZoneLoader(private val zoneName: String, private val fragment: PickZoneOnMapFragment, private val context: Context, private val previousZoneName: String?, offlineSnackbarController: OfflineSnackbarController, dialogController: ExceptionDialogHelper, fragmentSnackbar: FragmentSnackbar, bundle: Bundle) : FragmentRequestCallback(offlineSnackbarController, dialogController, fragmentSnackbar, R.string.dialog_loading_spinner, 4097, bundle) {
    override fun <T> onSuccess(cursorData: T) {
        (cursorData as CursorResult<*>).cursor.use {
            while (it.moveToNext()) {
                if (it.getString(it.getColumnIndex("zone_name")) == zoneName) {
                    return@use PickedZoneStop.fromCursor(it)
                }
            }
            null
        }?.also { pickedZone ->
            if (StatisticsPreferences.isStatisticsAccepted(context)) {
                val bundle = Bundle()
                bundle.putString("name", pickedZone.label)
                // Compares the picked zone's label with the zone visible before the tap, so a null
                // previous zone counts as a change.
                bundle.putBoolean("zone_changed", pickedZone.label != previousZoneName)
                Analytics.AnalyticsEvents.sendEvent(context, "zone_map_selected", bundle)
            }

            fragment.activity?.also {
                val intent = Intent()
                val bundle = Bundle()
                val fragment = fragment
                // Uses the same key that PickZoneOnMapFragment.getSelectedZone reads. The
                // auto-detected zone is added only when locationController has one.
                bundle.putBundle("AbstractPickedZoneStop", pickedZone.toBundle())

                fragment.locationController.detectedZone?.toBundle()?.apply {
                    bundle.putBundle("AutoDetectedZone", this)
                }

                it.setResult(Activity.RESULT_OK, intent.putExtras(bundle))
            }
            "User picked zone ${pickedZone.label} in ZoneMap"
        } ?: run {
            "Unknown zone name $zoneName"
            // Reached only when no row matched, because the also block returns the non-null picked
            // zone.
            fragment.activity?.setResult(Activity.RESULT_CANCELED)
        }

        fragment.activity?.finish()
    }

    override fun onError(e: AppException) {
        fragment.dialogController.showExceptionToast(e, 3060, 4)
    }
}
