/*
 * Feeds a RecyclerView with an optional upgrade-notice header followed by purchases, and routes
 * taps back to a SummaryActionListener. Before a position reaches the base class's getPurchase,
 * the header rows are subtracted, so they never index the purchase list. getItemViewType picks a
 * row kind from the purchase's group and wrapper type. onCreateViewHolder inflates the matching
 * layout with one shared click listener. onBindViewHolder fills suggestion and pickup-code panels
 * itself and hands tickets to the holder, reading check marks from the PickPurchasesHandler at
 * bind time.
 */
package no.calvadex.mobile.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.db.dao.TicketQueries
import no.calvadex.mobile.error.MessageRuntimeException
import no.calvadex.mobile.model.PickPurchasesHandler
import no.calvadex.mobile.model.pickup.PickupCodeStatus
import no.calvadex.mobile.model.price.Price
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.DateUtils
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.PriceFormatter
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel
import no.calvadex.mobile.view.module.TicketSummaryPanel

/**
 * Shows a list of tickets
 */
class PurchaseListAdapter(
    private val context: Context,
    private val pickPurchasesHandler: PickPurchasesHandler,
    onPurchaseClickListener: SummaryActionListener
) : PurchaseAdapter<RecyclerView.ViewHolder>(onPurchaseClickListener) {

    /**
     * One listener shared by every SummaryViewHolder this adapter creates. It maps a tapped
     * position back to its purchase and calls the handler method for the same row kinds
     * getItemViewType uses, testing the suggestion group before the wrapper type.
     */
    private val clickListener = object : PurchaseAdapter.PurchaseClickListener() {

        override fun onPurchaseClick(position: Int, view: View, holder: SummaryViewHolder) {
            // Negative positions carry no purchase, so the tap is dropped.
            if (position < 0) {
                return
            }
            // Subtract the header rows to get the purchase index; with one header row, a tap at
            // position 3 reads purchase 2. A missing purchase ends the tap silently.
            val purchase = getPurchase(position - state.count) ?: return
            when {
                // Suggestions are tested first, so a ticket or pickup code in the suggestion group
                // gets the suggestion callback instead of its own.
                purchase.groupSortKey == TicketQueries.PurchaseGroup.SUGGESTIONS -> {
                    val panel = PurchaseSuggestionPanel.findPanel(view) ?: return
                    onPurchaseClickListener.onPurchaseClick(purchase, panel)
                }
                purchase is TicketWrapper -> {
                    // The inspection button and the rest of a ticket row go to different
                    // callbacks.
                    val isInspectionButton = view.id == R.id.inspection_btn
                    if (isInspectionButton) {
                        // For the inspection button, the panel is searched from the button's
                        // grandparent rather than from the button itself; the cast throws if that
                        // parent is not a View.
                        val root = view.parent.parent as View
                        val panel = TicketSummaryPanel.PanelFinder.findPanel(root) ?: return
                        onPurchaseClickListener.onTicketInspectionClick(purchase, panel)
                    } else {
                        val panel = TicketSummaryPanel.PanelFinder.findPanel(view) ?: return
                        onPurchaseClickListener.onTicketClick(purchase, panel)
                    }
                }
                purchase is PickupCodeWrapper -> {
                    val panel = PickupCodeSummaryPanel.findPanel(view) ?: return
                    onPurchaseClickListener.onPickupCodeClick(purchase, panel)
                }
                else -> Logger.logWarning(tag, "Unknown onClick on $purchase")
            }
        }

        // Mirrors onPurchaseClick but reports whether the long press was consumed. It returns
        // false for negative positions, missing purchases, panels not found or unknown wrapper
        // types, and otherwise whatever the handler returns. Unlike the tap path, tickets have no
        // inspection-button branch here.
        override fun onPurchaseLongClick(position: Int, view: View, holder: SummaryViewHolder): Boolean {
            if (position < 0) {
                return false
            }
            // Same header offset as the tap path.
            val purchase = getPurchase(position - state.count)
            if (purchase != null) {
                when (purchase.groupSortKey) {
                    TicketQueries.PurchaseGroup.SUGGESTIONS -> {
                        val panel = PurchaseSuggestionPanel.findPanel(view)
                        if (panel != null) {
                            return onPurchaseClickListener.onPurchaseLongClick(purchase, panel)
                        }
                    }
                    else -> when (purchase) {
                        is TicketWrapper -> {
                            val panel = TicketSummaryPanel.PanelFinder.findPanel(view)
                            if (panel != null) {
                                return onPurchaseClickListener.onTicketLongClick(purchase, panel)
                            }
                        }
                        is PickupCodeWrapper -> {
                            val panel = PickupCodeSummaryPanel.findPanel(view)
                            if (panel != null) {
                                return onPurchaseClickListener.onPickupCodeLongClick(purchase, panel)
                            }
                        }
                        else -> Logger.logWarning(tag, "Unknown onLongClick on $purchase")
                    }
                }
            }
            return false
        }
    }

    /**
     * Header state, created on first access. Its count is the number of rows placed before the
     * first purchase and is subtracted in every position lookup.
     */
    val state: UpgradeNotificationHolder by lazy {  UpgradeNotificationHolder() }

    /** The upgrade notice shown above the list (the ticket list's name for [state]). */
    fun headerHolder(): UpgradeNotificationHolder = state

    /**
     * getItemViewType hands the ordinal to RecyclerView and onCreateViewHolder turns it back with
     * values(), so both rely on this order.
     */
    enum class ViewType {
        HEADER_VIEW,
        TICKET,
        SUGGESTION,
        PICKUP_CODE,
        UNKNOWN
    }

    /**
     * The header kind is used only at position 0 and only while state.view exists; otherwise the
     * purchase at the offset index decides. A position without a purchase yields UNKNOWN, and a
     * purchase that is neither a suggestion, a ticket nor a pickup code throws.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0 && state.view != null) {
        ViewType.HEADER_VIEW
    } else {
        getPurchase(position - state.count)?.let {
            when {
                it.groupSortKey == TicketQueries.PurchaseGroup.SUGGESTIONS -> ViewType.SUGGESTION
                it is TicketWrapper -> ViewType.TICKET
                it is PickupCodeWrapper -> ViewType.PICKUP_CODE
                else -> {
                    throw IllegalArgumentException("Failed to getItemViewType at pos ${position - state.count} ($position). Item count $itemCount}. Purchase $it. Header ${state.count}.")
                }
            }
        }
    }?.ordinal ?: ViewType.UNKNOWN.ordinal

    /**
     * A header row reuses state.view rather than inflating. Every other kind inflates a fresh
     * layout without attaching it to the parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type = ViewType.values()[viewType]
        val headerView = if (type == ViewType.HEADER_VIEW) state.view else null
        return headerView?.let {
           UpgradeNotificationHolder.UpgradeViewHolder(it)
        } ?: when (type) {
            // UNKNOWN gets the ticket layout, so rows whose purchase was missing at type lookup
            // still get a holder. HEADER_VIEW reaches the else branch only when state.view is null
            // at creation time, and then throws.
            ViewType.TICKET, ViewType.UNKNOWN -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ticket_list_item, parent, false)
                SummaryViewHolder(itemView, clickListener)
            }
            ViewType.SUGGESTION -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.purchase_suggestion_list_item, parent, false)
                SummaryViewHolder(itemView, clickListener)
            }
            ViewType.PICKUP_CODE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.pickup_code_list_item, parent, false)
                SummaryViewHolder(itemView, clickListener)
            }
            else -> throw IllegalArgumentException("Unknown $type")
        }
    }

    /**
     * Header rows plus the base class's purchases; 1 header and 4 purchases give 5 rows.
     */
    override fun getItemCount(): Int {
        return state.count + super.getItemCount()
    }

    /**
     * Only SummaryViewHolder rows are bound here; the header holder is left as it was created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SummaryViewHolder) {
            // A null purchase matches no branch below, so the row keeps whatever it last showed.
            val purchase = getPurchase(position - state.count)
            try { // In case product template is missing
                when {
                    purchase != null && purchase.groupSortKey == TicketQueries.PurchaseGroup.SUGGESTIONS -> {
                        // Check if there are other suggestions before/after and adapt background
                        val before = position - 1
                        // The kinds of the neighbouring rows decide this row's place in a run of
                        // suggestions. Position 0 has no predecessor, so it counts as the first of
                        // its group.
                        val beforeViewType = if (before >= 0) getItemViewType(before) else null
                        val nextPos = position + 1
                        // nextPos + 1 <= itemCount holds exactly when nextPos is a valid position;
                        // past the end, the row counts as last.
                        val nextViewType =
                            if (nextPos + 1 <= itemCount) getItemViewType(nextPos) else null
                        val suggestionType = ViewType.SUGGESTION.ordinal
                        val first = beforeViewType != suggestionType
                        val last = nextViewType != suggestionType
                        // For suggestions at positions 4, 5 and 6 with other rows around them, 4
                        // gets TOP, 5 CENTER and 6 BOTTOM. A suggestion with no suggestion
                        // neighbours gets SINGLE.
                        val index = when {
                            !first && !last -> { // Center
                                PurchaseSuggestionPanel.RowPlacement.CENTER
                            }
                            first && !last -> { // First item in group
                                PurchaseSuggestionPanel.RowPlacement.TOP
                            }
                            !first && last -> { // Last item in group
                                PurchaseSuggestionPanel.RowPlacement.BOTTOM
                            }
                            else -> PurchaseSuggestionPanel.RowPlacement.SINGLE
                        }

                        val checked = pickPurchasesHandler.getCheckState(purchase)

                        // This return leaves onBindViewHolder entirely, so the row stays unbound
                        // if the layout lacks the panel.
                        val x = holder.rootView.findViewById<PurchaseSuggestionPanel>(ViewIds.purchase_suggestion_pnl)
                                ?: return

                        x.purchase = purchase
                        x.rowPlacement = index
                        x.findViewById<TextView>(ViewIds.name_txt).text = purchase.pickupUrl
                        val price = PurchaseSuggestionPanel.summarize(purchase)
                        // The default price counts as no price and shows an empty field instead of
                        // a formatted amount.
                        x.findViewById<TextView>(ViewIds.suggestion_price_txt).text =
                            if (price != Price.Companion.getDefault()) PriceFormatter.formatPriceWithCents(price.priceCent, x.context) else ""
                        x.findViewById<TextView>(
                            ViewIds.zone_txt).text = purchase.getZoneInfo(x.context, true)
                            .toString()
                        x.findViewById<TextView>(
                            ViewIds.travelers_txt).text = purchase.translate(", ")

                        x.updateBackground()

                        // Every suggestion gets 16 dp of horizontal padding. Bottom padding of the
                        // same size goes only under a BOTTOM or SINGLE row, so each run of
                        // suggestions ends with one gap.
                        val horizontalMarginDp = 16
                        val margin = Locales.dpToPx(x.context, horizontalMarginDp)
                        val padAtBottom = index == PurchaseSuggestionPanel.RowPlacement.BOTTOM || index == PurchaseSuggestionPanel.RowPlacement.SINGLE
                        x.setPadding(margin, 0, margin, if (padAtBottom) margin else 0)

                        // Show marker for pickup codes
                        x.findViewById<TextView>(ViewIds.pickup_code_txt).visibility = if (purchase is PickupCodeWrapper) View.VISIBLE else View.GONE
                        // Visibility and check state are set explicitly on every bind, since a
                        // recycled view keeps what its last bind left.
                        x.visibility = View.VISIBLE

                        x.setChecked(checked)
                    }
                    purchase is TicketWrapper -> {
                        // Ticket rows are bound by the holder, using the current time and the
                        // handler's check state.
                        holder.bindTicket(purchase, now, pickPurchasesHandler.getCheckState(purchase))
                    }
                    purchase is PickupCodeWrapper -> {
                        val checked = pickPurchasesHandler.getCheckState(purchase)

                        val x = holder.rootView.findViewById<PickupCodeSummaryPanel>(ViewIds.pickup_code_summary_pnl)
                                ?: return

                        x.purchase = purchase
                        x.setBanners(purchase)
                        x.findViewById<TextView>(ViewIds.zone_txt).text =
                            purchase.getZoneInfo(x.context, false).toString()
                        x.findViewById<TextView>(ViewIds.travelers_txt).text =
                            purchase.translate(", ")

                        // Each status branch sets both the name and the status text, so a recycled
                        // row keeps no text from an earlier status.
                        when(purchase.status()) {
                            PickupCodeStatus.CANCELLED -> {
                                x.findViewById<TextView>(ViewIds.name_txt).text =
                                    x.context.getString(R.string.pickup_code_ticket_name,
                                        purchase.title())

                                x.findViewById<TextView>(ViewIds.status_txt).text =
                                    when(purchase.hasEndTime) {
                                        true -> {
                                            // The day count between purchase.durationMillis and
                                            // now picks the wording. 0 gives the cancelled text
                                            // with a time, 1 the yesterday text with a time, and
                                            // any other count the cancelled text with a date only.
                                            when(DateUtils.DateCalculations.daysBetween(purchase.durationMillis, now)){
                                                0 ->
                                                    "${x.context.getString(R.string.tvt_cancelled)} ${
                                                        DateFormats.formatTimeOnly(purchase.durationMillis,
                                                        x.context)}"
                                                1 ->
                                                    "${x.context.getString(R.string.tvt_cancelled_yesterday)} ${
                                                        DateFormats.formatTimeOnly(purchase.durationMillis,
                                                        x.context)}"
                                                else ->
                                                    "${x.context.getString(R.string.tvt_cancelled)} ${
                                                        DateFormats.formatDateNoTime(purchase.durationMillis, 
                                                        x.context)}"
                                            }
                                        }
                                        // Without an end time, the status line is emptied.
                                        false -> ""
                                    }
                            }
                            // An unused code shows the plain title and the code itself.
                            PickupCodeStatus.UNUSED -> {
                                x.findViewById<TextView>(ViewIds.name_txt).text =
                                    purchase.title()
                                x.findViewById<TextView>(
                                    ViewIds.status_txt).text =
                                    x.context.getString(R.string.pickup_code,
                                        purchase.pickupCode.pickupCode)
                            }
                            // A used code shows the purchase date and time, taken from
                            // startMillis.
                            PickupCodeStatus.USED -> {
                                x.findViewById<TextView>(ViewIds.name_txt).text =
                                    x.context.getString(R.string.pickup_code_ticket_name,
                                        purchase.title())

                                x.findViewById<TextView>(
                                    ViewIds.status_txt).text =
                                    x.context.getString(R.string.purchased_cap_color,
                                        DateFormats.formatDateAndTime(purchase.startMillis, x.context))
                            }
                        }
                        x.visibility = View.VISIBLE

                        x.setChecked(checked)
                    }
                }
            } catch (ex: MessageRuntimeException) {
                // Binding stops at the failing step. Views already set in this call keep their new
                // values, and the rest keep their recycled values.
                Logger.logException(tag, "Missing product template", ex)
            }
        }
    }

    /**
     * Takes a raw purchase index with no header offset, and turns an IndexOutOfBoundsException
     * from the lookup into null. For example, index 10 in a list of 4 purchases gives null.
     */
    fun getPurchaseOrNull(position: Int) : PurchaseWrapper? {
        return try {
            super.getPurchase(position)
        } catch (ioob: IndexOutOfBoundsException) {
            null
        }
    }

    companion object {
        /**
         * Class name used as the log tag by both listeners and the bind error path.
         */
        private val tag = PurchaseListAdapter::class.java.name
    }
}
