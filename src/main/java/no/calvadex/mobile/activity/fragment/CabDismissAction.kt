/*
 * Undoes pick mode when the contextual action bar closes: it resets the pick handler, restores the
 * bottom bar, asks for a plain list update, logs the dismissal and finally slides the bottom app
 * bar back up.
 */
package no.calvadex.mobile.activity.fragment

import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomappbar.BottomAppBar
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.util.Logger

/**
 * Action performed upon dismissing contextual action bar.
 */
internal class CabDismissAction(
    private val fragment: ListPurchasesFragment,
    private val activity: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        fragment.pickPurchasesHandler.reset()

        (activity as? MainActivity)?.setBottomBarVisible(true)
        fragment.requestListUpdate(ListPurchasesFragment.UpdateListRequest())
        Logger.logInfo(ListPurchasesFragment.TAG, "CAB dismissed")

        val bar = activity.findViewById<BottomAppBar>(
            R.id.bottom_bar
        )
        val newBehavior = bar.behavior
        newBehavior.slideUp(bar)
    }
}
