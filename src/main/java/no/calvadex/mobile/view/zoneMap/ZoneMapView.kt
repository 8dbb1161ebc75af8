/*
 * Shows a zone map for the purchase's origin zone, loading the owner's map when its controller
 * resumes and no map has been drawn yet. ZoneMapController.onResume calls startPurchase, which
 * hands ZoneMapLoader a ZoneMapFetchCallback and forwards progress to offlinePageController. The
 * callback hides the view while loading, on any error, or when the result is not a ZoneMap, and
 * otherwise draws it through showZoneMap. The lateinit fields must be assigned before resume, or
 * reading them throws.
 */
package no.calvadex.mobile.view.zoneMap

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import no.calvadex.mobile.R
import no.calvadex.mobile.controller.fragment.BaseFragmentController
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.favorites.ZoneMapLoader.ZoneMapLoaderHelper as ZoneMapLoader
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.model.zone.StopsNearbyZone
import no.calvadex.mobile.model.zonemap.ZoneMap
import no.calvadex.mobile.model.zonemap.ZoneMapUiBuilder
import no.calvadex.mobile.data.callback.AbstractCallback
import no.calvadex.mobile.data.callback.FragmentLoadingRequest
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.util.Logger

class ZoneMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
	lateinit var dialogController: ExceptionDialogHelper
	lateinit var offlineSnackbarController: OfflineSnackbarController
	lateinit var offlinePageController: OfflinePageController
	lateinit var fragment: FragmentControllerBase
	lateinit var newPurchaseDetails: NewPurchaseDetails

	val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
	/**
	 * Set only after a successful draw, so it stays null after failures and the next resume loads
	 * again.
	 */
	private var zoneMap: ZoneMapUiBuilder? = null

	private fun showZoneMap(zoneMap: ZoneMap) {
		val fromZone = newPurchaseDetails.route?.fromZone
		// Without an origin zone nothing is drawn and visibility is left unchanged.
		if (fromZone == null) {
			return
		}

		try {
			val zoneMapView = ZoneMapUiBuilder(findViewById(R.id.zone_map_view_root), zoneMap, fromZone, false) {}
			// keep the root at least as tall as the drawn map
			findViewById<FrameLayout>(R.id.zone_map_view_root).minimumHeight = if (findViewById<FrameLayout>(R.id.zone_map_view_root).height > zoneMapView.zoneHeight) findViewById<FrameLayout>(R.id.zone_map_view_root).height else zoneMapView.zoneHeight
			// Needed so the new minimum height takes effect in the next layout pass.
			findViewById<FrameLayout>(R.id.zone_map_view_root).requestLayout()
			if (fromZone is StopsNearbyZone) {
				zoneMapView.showAutoDetectedZone(fromZone)
			}
			this.zoneMap = zoneMapView
			visibility = View.VISIBLE
		} catch (e: OutOfMemoryError) {
			Logger.logException(TAG, "Failed to draw ZoneMap", e)
			hide()
		}
	}

	private fun hide() {
		visibility = View.GONE
	}

	private fun startPurchase() {
		// A missing context, a context that is not an Activity, or a missing owner id skips
		// loading silently.
		val context = getContext() ?: return
		val activity = context as? Activity ?: return
		val ownerId = newPurchaseDetails.productTemplate?.owner?.ownerId ?: return

		// Progress updates are posted to the UI thread through the activity before reaching the
		// controller.
		ZoneMapLoader.loadZoneMap(ownerId, ZoneMapFetchCallback(context, fragment, dialogController, offlinePageController) as AbstractCallback<Holder<ZoneMap>>, { progress -> activity.runOnUiThread { offlinePageController.updateProgress(progress) } })
	}

	class ZoneMapController(private val view: ZoneMapView, fragment: FragmentControllerBase) : BaseFragmentController(fragment) {
		override fun onResume() {
			// Loads only while no map is drawn, so a drawn map is not fetched again on every
			// resume.
			if (view.zoneMap == null) {
				view.startPurchase()
			}
			super.onResume()
		}
	}

	inner class ZoneMapFetchCallback(context: Context, fragment: FragmentControllerBase,
	                                 dialogController: ExceptionDialogHelper, offlinePageController: OfflinePageController)
		: FragmentLoadingRequest<Any?>(context, fragment, dialogController, offlinePageController, 4101) {
		override fun onLoaded(`object`: Any?) {
			// An empty result (no map for the owner, or too little memory) comes as Unit from
			// onData and hides the view.
			val zoneMap = `object` as? ZoneMap
			if (zoneMap == null) {
				hide()
			} else {
				showZoneMap(zoneMap)
			}
		}

		override fun onError(e: AppException) {
			Logger.logThrowable(TAG, "Failed to fetch ZoneMap", e)
			hide()
		}

		/**
		 * Server errors take the same log-and-hide path as other errors.
		 */
		override fun onSystemError(systemException: AppServerException) {
			onError(systemException)
		}

		/**
		 * Hides any earlier map while a new load runs.
		 */
		override fun showLoading() {
			hide()
		}
	}

	companion object {

		private val TAG = ZoneMapView::class.java.name
	}
}
