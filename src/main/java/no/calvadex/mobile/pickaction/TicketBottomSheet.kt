/*
 * Shows a bottom sheet of purchasable, non-special main and secondary actions and identifies
 * itself as TICKET. When the loaded data holds any pre-purchasable action, one extra row is added.
 * Tapping that row opens a PickupCodeBottomSheet whose target is the purchases list fragment, with
 * request code 3070, and then closes this sheet.
 */
package no.calvadex.mobile.pickaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.akt.aktbillett.R
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.ActionFilter
import no.calvadex.mobile.model.cache.data.products.ActionsData
import no.calvadex.mobile.pickaction.PickActionBottomSheet.ActionType as SheetType
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.i.datetime.FragmentUtilsKt
import no.calvadex.mobile.view.module.ClickableRow

/**
 * Bottom sheet listing the ticket actions, with an extra row leading to the pickup code sheet.
 */
class TicketBottomSheet : ActionsSheetFragment() {

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_ticket_bottom_sheet_fragment, container, false) as ViewGroup
    }

    override fun getResultListener(): SheetType {
        return SheetType.TICKET
    }

    override val primaryQuery: ActionFilter?
        get() = ActionFilter().apply {
            type = ActionDef.Level.MAIN
            purchasable = true
            isSpecial = false
        }

    override val secondaryQuery: ActionFilter?
        get() = ActionFilter().apply {
            type = ActionDef.Level.SECONDARY
            purchasable = true
            isSpecial = false
        }

    /**
     * Returns no row when the fragment has no context or no action of any level matches
     * prePurchasable, so the entry to the pickup code sheet is offered only when such actions
     * exist.
     */
    override fun createExtraRows(actionsData: ActionsData): Collection<ClickableRow> {
        val context = context ?: return emptyList()

        val query = ActionFilter().apply {
            prePurchasable = true
        }
        val actions = actionsData.getActions(query)

        return if (actions.isNotEmpty()) {
            listOf(ClickableRow(context).apply {
                setLabelResource(R.string.buy_pickup_code_title)
                setSubLabelResource(R.string.buy_pickup_code_message)
                setLeftIcon(Locales.loadDrawable(R.drawable.ic_pickup_code, context))
                setBottomBorderVisible(false)
                setTopBorderVisible(false)
                // Inside apply, this is the row, so the sheet is named explicitly.
                setOnClickListener { view -> onBuyClicked(this@TicketBottomSheet, view) }
            })
        } else {
            emptyList()
        }
    }

    /**
     * Each early return happens before dismissAllowingStateLoss, so a missing activity, fragment
     * manager or list fragment leaves this sheet open.
     */
    private fun onBuyClicked(sheet: TicketBottomSheet, view: View) {
        val activity = sheet.activity ?: return
        val fragmentManager = activity.supportFragmentManager ?: return

        val fragment = fragmentManager.findFragmentById(R.id.list_purchases_fragment) ?: return

        val pickupSheet = PickupCodeBottomSheet()

        // If the list fragment is not ready, the pickup sheet is not shown, yet this sheet is
        // still dismissed below.
        if (FragmentUtilsKt.isReady(fragment)) {
            // Request code under which the target fragment receives the sheet's result
            pickupSheet.setTargetFragment(fragment, 3070)
            // The sheet is shown through the target's parent fragment manager, using its class
            // name as the tag.
            pickupSheet.show(fragment.parentFragmentManager, pickupSheet.javaClass.name)
        }

        // Allowing state loss lets the dismissal go ahead even after the activity has saved its
        // state.
        sheet.dismissAllowingStateLoss()
    }

}
