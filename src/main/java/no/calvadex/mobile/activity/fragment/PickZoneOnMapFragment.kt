/*
 * Shows a zone map from which the user picks a zone, and hands the choice back to the hosting
 * activity. onCreate wires the controllers and calls locationController.requestLocation when no
 * auto-detected location is stored yet. After the first layout pass, fetchZoneMap loads the map
 * through ZoneMapCallback, which either calls drawZoneMap or falls back to
 * startPickLocationActivity. A picked tile goes to onTilePicked, whose PickedZoneLoader sets the
 * activity result and finishes the activity. The preselected zone and the auto-detected location
 * are kept in the hosting activity's intent extras rather than in fields.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.LocationFinder
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.favorites.TransitRequests as CacheLoaders
import no.calvadex.mobile.favorites.ZoneMapLoader.ZoneMapLoaderHelper as ZoneMapLoader
import no.calvadex.mobile.model.zone.PickedZoneStop
import no.calvadex.mobile.model.zone.StopsNearbyZone
import no.calvadex.mobile.model.zonemap.ZoneMap
import no.calvadex.mobile.model.zonemap.ZoneMapUiBuilder
import androidx.core.view.children
import no.calvadex.mobile.view.zoneMap.ZoneBitmapView
import no.akt.aktbillett.R.id as ViewIds

class PickZoneOnMapFragment : FragmentControllerBase() {
    lateinit var offlinePageController: OfflinePageController
    lateinit var dialogController: ExceptionDialogHelper
    lateinit var locationController: LocationFinder
    private lateinit var offlineSnackbarController: OfflineSnackbarController
    private var zoneMapUiBuilder: ZoneMapUiBuilder? = null

    /**
     * Reads the preselected zone from the hosting activity's intent; returns null when the
     * fragment is detached or the extra is absent.
     */
    private fun getSelectedZone(): PickedZoneStop? {
        val activity = activity ?: return null
        return  activity.intent?.getBundleExtra("AbstractPickedZoneStop")?.let { PickedZoneStop.fromBundle(it) }
    }

    /**
     * Backed by the activity intent's "AutoDetectedZone" extra, so the getter and setter share one
     * store. When the fragment is detached, the getter yields null and the setter does nothing.
     */
    private var autoDetectedLocation: StopsNearbyZone?
        get() {
            val activity = activity ?: return null
            return  activity.intent?.getBundleExtra(AUTO_DETECTED_ZONE)?.let { StopsNearbyZone(it) }
        }
        private set(value) {
            val activity = activity ?: return
            activity.intent?.putExtra("AutoDetectedZone", value?.toBundle())
        }

    /**
     * The controllers are created before super.onCreate, and locationController last, because its
     * constructor takes dialogController and offlineSnackbarController.
     */
    override fun onCreate(bundle: Bundle?) {
        val activity = this as Fragment
        val reader = errorMessageReader
        dialogController = addController(ExceptionDialogHelper(activity, reader)) as ExceptionDialogHelper
        offlineSnackbarController = addController(OfflineSnackbarController(activity)) as OfflineSnackbarController
        offlinePageController = addController(OfflinePageController(this, R.id.layout_root)) as OfflinePageController
        val fragmentSnackbar = fragmentSnackbar
        locationController = addController(LocationFinder(this, dialogController, offlineSnackbarController, fragmentSnackbar)) as LocationFinder
        super.onCreate(bundle)
        // Skips the location request when an earlier result (for example from request 4001)
        // already left a location in the intent.
        if (autoDetectedLocation == null) {
            locationController.requestLocation(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.pick_zone_on_map_fragment, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The listener removes itself on its first call, so fetchZoneMap runs exactly once, after
        // layout_root has been laid out, rather than on every later layout pass.
        requireView().findViewById<FrameLayout>(ViewIds.layout_root).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<FrameLayout>(ViewIds.layout_root).viewTreeObserver.removeOnGlobalLayoutListener(this)
                fetchZoneMap()
            }
        })
    }

    /**
     * Fallback used when the map is missing or cannot be drawn. It opens the location picker with
     * the current auto-detected location, then finishes this activity so the picker replaces it.
     */
    internal fun startPickLocationActivity() {
        val context = context ?: return
        val intent = PickLocationFragment.createActivityIntent(context, 2, autoDetectedLocation, null)
        intent.flags = 33619968
        startActivity(intent)
        val activity = activity ?: return
        activity.finish()
    }

    private fun fetchZoneMap() {
        val context = context ?: return
        // Progress may be reported off the main thread, so each update is posted to the UI thread;
        // updates are dropped once the fragment has no activity.
        ZoneMapLoader.loadZoneMap(109, ZoneMapCallback(context, this, dialogController, offlineSnackbarController)) { progress ->
            val activity = activity ?: return@loadZoneMap
            activity.runOnUiThread { offlinePageController.updateProgress(progress) }
        }
    }

    internal fun drawZoneMap(zoneMap: ZoneMap) {
        try {
            val viewGroup = requireView().findViewById<FrameLayout>(ViewIds.layout_root) as ViewGroup
            val selectedZone = getSelectedZone()
            // Tile taps feed zone names into onTilePicked; the builder is kept so that
            // onDestroyView can later recycle the bitmaps it placed in its container.
            zoneMapUiBuilder = ZoneMapUiBuilder(viewGroup, zoneMap, selectedZone, true) { onTilePicked(it) }
            zoneMapUiBuilder!!.showAutoDetectedZone(autoDetectedLocation)
        } catch (e: OutOfMemoryError) {
            startPickLocationActivity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // A non-OK result for 4001 or 4101 falls out of the when without reaching super.
            4001 -> if (resultCode == Activity.RESULT_OK && intent != null) {
                val location = StopsNearbyZone(intent.getBundleExtra(AUTO_DETECTED_ZONE))
                // Writing through the property also stores the location in the intent, so a later
                // getter call or startPickLocationActivity sees it.
                autoDetectedLocation = location
                zoneMapUiBuilder?.showAutoDetectedZone(location)
                return
            }

            // 4101 is the request code ZoneMapCallback is built with, so an OK result here retries
            // loading the map.
            4101 -> if (resultCode == Activity.RESULT_OK) {
                fetchZoneMap()
                return
            }

            // 4097 is the code PickedZoneLoader is built with. The zone name is read back under
            // ZONE_NAME, the key onTilePicked puts in that loader's bundle, and the pick is then
            // retried.
            REQUEST_SUGGESTION_CHECKOUT -> if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    return
                }
                val bundle = intent.getBundleExtra("returnPackage") ?: return
                val string = bundle.getString(PickZoneOnMapFragment.ZONE_NAME) ?: return
                onTilePicked(string)
            } else {
                return
            }

            // 3060 is the code PickedZoneLoader.onError passes to showExceptionToast; any result
            // here cancels and closes the activity.
            3060 -> {
                val activity = activity ?: return
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
                return
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, intent)
                return
            }
        }
    }

    private fun onTilePicked(zoneName: String) {
        val context = context ?: return
        // The first visible tile is taken as the zone shown before this pick. For example, if tile
        // "A" is visible and "B" is tapped, the loader reports zone_changed as true.
        val previousZoneName = zoneMapUiBuilder?.tiles?.firstOrNull {
            it.visibility == View.VISIBLE
        }?.zoneName
        CacheLoaders.loadAdjacentZones(this, null, PickedZoneLoader(zoneName, this, context, previousZoneName, offlineSnackbarController, dialogController, fragmentSnackbar, Bundle().apply {
            putString(PickZoneOnMapFragment.ZONE_NAME, zoneName)
        }))
    }

    override fun onDestroyView() {
        val currentZoneMapUiBuilder = zoneMapUiBuilder
        if (currentZoneMapUiBuilder != null) {
            // Free the bitmaps held by the zone map views
            currentZoneMapUiBuilder.container.children.filterIsInstance<ZoneBitmapView>().forEach {
                it.bitmap.recycle()
            }
        }
        super.onDestroyView()
    }

    companion object {
        val TAG: String = PickZoneOnMapFragment::class.java.name
        private const val REQUEST_SUGGESTION_CHECKOUT = 4097
        private const val AUTO_DETECTED_ZONE = "AutoDetectedZone"
        const val ZONE_NAME = "zn"
        const val TITLE = "t"
    }
}
