/*
 * Shows one tappable row where the buyer picks exactly one passenger profile for a distance
 * purchase. updateProfiles stores the offered profiles as a Bundle in the row's tag and then keeps
 * the current choice, or falls back to the last-used profile id from preferences or to the first
 * profile. Tapping the row rebuilds the list from that tag and opens a dialog with request code
 * 3052. The dialog's result arrives through a fragment controller that is registered only while
 * the view is attached. Each selection replaces the purchase's profile counter with that one
 * profile at count 1, saves its id and calls onChange.
 */
package no.calvadex.mobile.view.module.ticketMachine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import no.akt.aktbillett.R
import no.akt.aktbillett.R as ViewIds
import no.calvadex.mobile.cloudbackup.SeasonTicketPreferences
import no.calvadex.mobile.controller.fragment.BaseFragmentController
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.model.BundleSerializable
import no.calvadex.mobile.model.action.ProfileCounter
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.dialog.PickSingleProfileDialog
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.analytics.TicketAnalytics
import no.calvadex.mobile.view.module.ClickableRow

class SinglePassengersPickerView(context: Context,
                                 newPurchaseDetails: NewPurchaseDetails,
                                 private val fragment: FragmentControllerBase,
                                 private val onChange: () -> Unit) :
        LinearLayout(context), PassengerPickerView {

    private val purchaseDetails: NewPurchaseDetails = newPurchaseDetails

    companion object {
        @JvmField
        val TAG: String = SinglePassengersPickerView::class.java.name
    }

    // The offered profiles are kept in the row's tag as a Bundle
    private data class DistanceProfiles(val list: List<DistanceProfile>) : BundleSerializable {
        /**
         * Reads the count under "l", then one nested Bundle per index, mirroring toBundle; if "l"
         * is absent, getInt yields 0 and the list is empty.
         */
        constructor(bundle: Bundle) : this(profilesFrom(bundle))

        companion object {
            private fun profilesFrom(bundle: Bundle): List<DistanceProfile> {
                val result = ArrayList<DistanceProfile>()
                for(i in 0 until bundle.getInt("l")) {
                    val key = bundleKey(i)
                    result.add(DistanceProfile(bundle.getBundle(key)))
                }
                return result
            }

            fun bundleKey(i: Int) = "DistanceProfile" + i
        }

        /**
         * Two profiles give "l" = 2 plus nested Bundles under DistanceProfile0 and
         * DistanceProfile1.
         */
        override fun toBundle(): Bundle {
            val res = Bundle()
            res.putInt("l", list.size)
            for(i in list.indices) {
                res.putBundle(bundleKey(i), list[i].toBundle())
            }
            return res
        }
    }

    /**
     * Lookups are cached by id. A miss is not stored, because the non-local return in
     * findCachedView leaves getOrPut before it stores a value, so a later call searches again.
     */
    val viewCache = mutableMapOf<Int, View?>()

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) {
        this@SinglePassengersPickerView.findViewById(id) ?: return null
    }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)?.inflate(R.layout.single_passenger_picker_view, this, true)

        (findCachedView(ViewIds.id.pick_passenger_pnl) as ClickableRow).setOnClickListener {
            // The counter's first key is the current choice, since this view only ever stores a
            // single profile.
            val selectedProfile = purchaseDetails.profiles?.profileCounts?.keys?.first()
            val profiles = DistanceProfiles((findCachedView(ViewIds.id.pick_passenger_pnl) as ClickableRow).tag as Bundle)
            // This is -1 when the current choice is not among the offered profiles.
            val selectedIndex = profiles.list.indexOfFirst { it == selectedProfile }
            // 3052 must match the request code checked in onActivityResult below.
            PickSingleProfileDialog.newInstance(purchaseDetails.action.actionId, profiles.list, selectedIndex).showFor(fragment, 3052)
        }

        orientation = VERTICAL
        visibility = View.GONE
    }

    override fun updateProfiles(activity: Activity, profiles: List<DistanceProfile>, ticketSelection: TicketSelection?) {
        val airportView = findCachedView(ViewIds.id.pick_passenger_pnl) as ClickableRow

        // The click handler casts this tag back to a Bundle, so the tag has to be set here before
        // the row is tapped.
        airportView.tag = DistanceProfiles(profiles).toBundle()

        val selectedProfile = purchaseDetails.profiles?.profileCounts?.keys?.first()
        // No choice yet, or the choice is no longer offered, so a default is picked.
        if(selectedProfile == null || !profiles.contains(selectedProfile)) {
            val lastProfileId = SeasonTicketPreferences.getLastUsedProfileId(context)
            // If the saved id matches the second profile, that profile is chosen; with no match
            // the first profile wins; an empty list selects nothing.
            val adult = profiles.firstOrNull {it.profile.id == lastProfileId } ?: profiles.firstOrNull()
            if(adult != null) {
                setSelectedPassengerAndInvokeOnChange(adult)
            }
        } else {
            // The shown label is compared with the profile's name, so redrawing and onChange
            // happen only when the text would change.
            val selectedPassenger = airportView.label.toString()
            if (selectedPassenger != passengerName(selectedProfile)) {
                setSelectedPassengerAndInvokeOnChange(selectedProfile)
            } else {
                Logger.logInfo(TAG, "No changes, not redrawing")
            }
        }

        // Visible only with distance info, at least one profile and canUseZone(2); otherwise the
        // view stays GONE as set in init.
        visibility = if (ticketSelection?.distanceInfo != null && profiles.isNotEmpty() && purchaseDetails.canUseZone(2)) View.VISIBLE else View.GONE
    }

    private fun setSelectedPassengerAndInvokeOnChange(profile: DistanceProfile) {
        // A new counter replaces the old one, dropping any earlier profile.
        purchaseDetails.profiles = ProfileCounter().apply { addProfile(profile, 1) }

        val passengersRow = findCachedView(ViewIds.id.pick_passenger_pnl) as ClickableRow
        passengersRow.setLabel(passengerName(profile))
        passengersRow.setSubLabel(profile.profile.getDescription(purchaseDetails.action.actionId))

        SeasonTicketPreferences.setLastUsedProfileId(context, profile.profile.id)

        onChange()
    }

    private fun passengerName(profile: DistanceProfile): String =
            profile.profileText.getName(true, 1)

    /**
     * Lazy so that attach and detach add and remove the same controller instance.
     */
    private val fragmentControllerLazy = lazy {
        val context = context
        object : BaseFragmentController(fragment) {
            override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
                Logger.logInfo(TAG, "Got activityResult requestCode $requestCode / resultCode: $resultCode")

                // Cancelled results, missing data or other request codes are ignored.
                if (requestCode == 3052 && resultCode == Activity.RESULT_OK && intent != null) {
                    val passenger = DistanceProfile(intent.getBundleExtra("DistanceProfile"))
                    TicketAnalytics.selectedTraveller(context, passenger)
                    setSelectedPassengerAndInvokeOnChange(passenger)
                }
            }
        }
    }

    private val fragmentController get() = fragmentControllerLazy.value

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posted so that registration runs after the attach pass, on the view's message queue.
        post {
            fragment.addController(fragmentController)
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        post {
            fragment.removeController(fragmentController)
        }
    }
}
