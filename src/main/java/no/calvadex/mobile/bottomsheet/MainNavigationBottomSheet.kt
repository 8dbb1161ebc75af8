/*
 * Shows the main navigation menu as a bottom sheet. Each ClickableRow starts, through the hosting
 * activity, the screen it names: info, travel card instructions, pickup code entry or realtime
 * favorites. The travel card row is hidden and the realtime favorites row is shown each time the
 * view is built. Every click, matched or not, then dismisses the sheet.
 */
package no.calvadex.mobile.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment
import no.calvadex.mobile.activity.fragment.InfoFragment
import no.calvadex.mobile.activity.fragment.ListRealtimeFavoritesFragment
import no.calvadex.mobile.activity.fragment.ReadTravelCardInstructionsFragment
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.view.module.ClickableRow

/**
 * The bottom sheet for the main navigation.
 */
internal class MainNavigationBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.main_navigation_bottom_sheet_fragment, container, false)

        val clickListener = View.OnClickListener { view ->
            val fragment = this
            onRowClick(fragment, view)
        }

        // The listener goes only to direct ClickableRow children; the hidden travel card row gets
        // it too but cannot be tapped while GONE.
        for (i in 0 until (rootView.rootView as ViewGroup).childCount) {
            ((rootView.rootView as ViewGroup).getChildAt(i) as? ClickableRow)?.setOnClickListener(clickListener)
        }

        rootView.findViewById<ClickableRow>(no.calvadex.mobile.R.id.menu_view_travelcard_pnl).visibility = View.GONE
        rootView.findViewById<ClickableRow>(no.calvadex.mobile.R.id.menu_realtime_favorites).visibility = View.VISIBLE

        return rootView
    }

    private fun onRowClick(fragment: MainNavigationBottomSheet, view: View) {
        when (ClickableRow.findRow(view).id) {
            // When the fragment is detached, activity is null and the row does nothing apart from
            // the dismissal below.
            R.id.menu_info_pnl -> fragment.activity?.let {
                it.startActivity(InfoFragment.createActivityIntent(view.context))
            }

            R.id.menu_view_travelcard_pnl -> fragment.activity?.let {
                it.startActivity(ReadTravelCardInstructionsFragment.createActivityIntent(view.context))
            }

            R.id.menu_download_ticket_pnl -> fragment.activity?.let {
                it.startActivity(EnterPickupCodeFragment.createActivityIntent(view.context))
            }

            R.id.menu_realtime_favorites -> fragment.activity?.let {
                it.startActivity(
                    ListRealtimeFavoritesFragment.Companion.createActivityIntent(
                        view.context,
                        Analytics.AnalyticsEvents.RealtimeFavoriteSource.MORE
                    )
                )
            }
        }
        // Sits outside the when, so a click on any row, even one with no branch, closes the sheet.
        fragment.dismissAllowingStateLoss()
    }

    companion object
}
