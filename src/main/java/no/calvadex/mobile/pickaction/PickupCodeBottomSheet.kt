/*
 * Shows a bottom sheet of pre-purchasable main and secondary actions, chosen through the
 * overridden primaryQuery and secondaryQuery, and identifies itself as PICKUP_CODE. Once actions
 * have loaded, an info panel is shown unless a stored boolean preference records that it was
 * dismissed before. Tapping the panel's positive button hides it, re-fits the sheet's height and
 * stores that flag, so later loads skip the panel.
 */
package no.calvadex.mobile.pickaction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.akt.aktbillett.R
import no.calvadex.mobile.base.PreferencesBase
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.ActionFilter
import no.calvadex.mobile.model.cache.data.products.ActionsData
import no.calvadex.mobile.pickaction.PickActionBottomSheet.ActionType as SheetType
import no.calvadex.mobile.view.module.CardNotificationPanel

/**
 * Bottom sheet listing the pickup code actions, with an info panel until the user dismisses it.
 */
class PickupCodeBottomSheet : ActionsSheetFragment() {

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_pickup_code_bottom_sheet_fragment, container, false) as ViewGroup
    }

    override fun getResultListener(): SheetType {
        return SheetType.PICKUP_CODE
    }

    override fun onActionsLoaded(actionsData: ActionsData) {
        val context = context ?: return

        // The info panel is shown until it has been dismissed once
        if (!PreferencesBase.getPrefBoolean("PickupCodePref.pickupCodeInfoDoNotShow", context, false)) {
            // view!! assumes actions arrive only while the inflated view exists; the panel id
            // comes from the no.calvadex.mobile R class, while the layout and strings use the
            // no.akt.aktbillett R class.
            val panel = view!!.findViewById<CardNotificationPanel>(no.calvadex.mobile.R.id.card_pnl)
            panel.title = getString(R.string.pickup_code_info_title, getString(R.string.app_name))
            panel.message = getString(R.string.pickup_code_info_message, getString(R.string.app_name))
            panel.visibility = View.VISIBLE
            // The listener captures this sheet and the context found above, so dismissal can
            // resize the sheet and write the preference.
            panel.setPositiveClickListener { view -> dismissInfoPanel(panel, this, context, view) }
        }
    }

    /**
     * The panel is hidden before adjustBottomSheetHeight so the new height fits the remaining
     * content; storing true makes the check in onActionsLoaded skip the panel on every later load.
     */
    private fun dismissInfoPanel(panel: CardNotificationPanel, sheet: PickupCodeBottomSheet, context: Context, view: View) {
        panel.visibility = View.GONE
        sheet.adjustBottomSheetHeight()
        PreferencesBase.putPrefBoolean("PickupCodePref.pickupCodeInfoDoNotShow", true, context)
    }

    /**
     * Each read builds a new filter, so changes to a returned filter do not carry over to the next
     * read.
     */
    override val primaryQuery: ActionFilter?
        get() = ActionFilter().apply {
            type = ActionDef.Level.MAIN
            prePurchasable = true
        }

    override val secondaryQuery: ActionFilter?
        get() = ActionFilter().apply {
            type = ActionDef.Level.SECONDARY
            prePurchasable = true
        }
}
