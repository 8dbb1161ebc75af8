/*
 * A list-row view that shows one ticket: it inflates its layout, writes a TicketModel's headline,
 * zones, travelers and validity into text views, colors a status banner and builds a spoken
 * description for accessibility. The ticket is held both in a backing field and as a Bundle in the
 * root view's tag, and the purchase getter rebuilds a TicketWrapper from that tag when the field
 * is null. Clicks, long clicks and the enabled state go to the inner root view, not to this
 * LinearLayout. bind sets purchase first, then refreshes the banner, the description and the text
 * styling.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.ticket_summary_panel.view.*
import no.akt.aktbillett.R
import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus
import no.calvadex.mobile.model.ticket2.TicketModel
import no.calvadex.mobile.model.ticket2.ValidStatus
import no.calvadex.mobile.util.ColorFilters
import no.calvadex.mobile.util.Locales as DensityUtils
import no.calvadex.mobile.util.datetime.setPaddingBottom
import no.calvadex.mobile.util.datetime.setPaddingRight
import no.calvadex.mobile.util.datetime.setPaddingTop

class TicketSummaryPanel : LinearLayout, PurchaseRow {

    constructor(context: Context) : this(context, null)

    override fun getViewInstance(): TicketSummaryPanel = this

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflator = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // attachToRoot is true, so the inflated views become children of this panel; the synthetic
        // references used below, such as inspection_btn, resolve only after this call.
        inflator.inflate(R.layout.ticket_summary_panel, this, true)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, no.calvadex.mobile.R.styleable.TicketSummaryPanel)
            // Reads the first attribute of the styleable as a "disabled" flag; the default false
            // leaves the panel enabled.
            val disabled = a.getBoolean(0, false)
            a.recycle()
            // Assigning isEnabled runs the overridden setEnabled, so the text colors are set here
            // too, but only when attrs were given.
            isEnabled = !disabled
        }

        val qr = context.getDrawable(R.drawable.ic_qr)
        if (qr != null) {
            ColorFilters.tintDrawable(qr, R.color.link_default, context)
            // setCompoundDrawables draws with the drawable's current bounds, so a 16dp square is
            // set first. The click listener is attached only when the icon loads.
            qr.setBounds(0, 0, DensityUtils.toPx(context, 16), DensityUtils.toPx(context, 16))
            inspection_btn.setCompoundDrawables(qr, null, null, null)
            inspection_btn.compoundDrawablePadding = DensityUtils.toPx(context, 8)
            inspection_btn.setOnClickListener { v -> onInspectionClick(v) }
        }
    }

    // Falls back to the ticket stored as a bundle in the root view's tag.
    @get:JvmName("purchaseOrBundle")
    var purchase: TicketWrapper? = null
        get() {
            if (field == null) {
                // Each read while the field is null builds a new TicketWrapper from the tag's
                // Bundle; it returns null when the tag holds no Bundle.
                return bundle?.let { TicketWrapper(it) }
            }
            return field
        }
        set(value) {
            field = value
            // Keeps the tag in step with the field; assigning null also clears the tag.
            bundle = value?.toBundle()
        }

    override fun getPurchase(): TicketWrapper? = purchase

    /**
     * Backed by ticket_summary_root.tag; a tag of any other type reads as null because of the safe
     * cast.
     */
    var bundle: Bundle?
        get() = ticket_summary_root.tag as? Bundle
        set(value) {
            ticket_summary_root.tag = value
        }

    override fun setOnClickListener(listener: OnClickListener?) {
        // Listeners go on the inner root, so the view passed to them is ticket_summary_root;
        // findPanel maps a view to a panel only if its direct parent is a TicketSummaryPanel.
        ticket_summary_root.setOnClickListener(listener)
    }

    override fun setOnLongClickListener(listener: OnLongClickListener?) {
        ticket_summary_root.setOnLongClickListener(listener)
    }

    override fun setEnabled(enabled: Boolean) {
        ticket_summary_root.isEnabled = enabled
        name_txt.setTextColor(if (enabled) context.getColor(R.color.font_gray_dark) else context.getColor(R.color.font_disabled))
        travelers_txt.setTextColor(if (enabled) context.getColor(R.color.font_gray_medium) else context.getColor(R.color.font_disabled))
        zone_txt.setTextColor(if (enabled) context.getColor(R.color.font_gray_medium) else context.getColor(R.color.font_disabled))
        valid_txt.setTextColor(if(enabled) context.getColor(R.color.font_gray_medium) else context.getColor(R.color.font_disabled))
        // The root and all four text views are restyled before the LinearLayout's own state is
        // updated.
        super.setEnabled(enabled)
    }

    override fun setChecked(checked: PurchaseRow.CheckState) {
        when (checked) {
            PurchaseRow.CheckState.CHECKED -> {
                ic_checked_img.setImageDrawable(context.getDrawable(R.drawable.ic_circle_checked))
                ic_checked_img.visibility = View.VISIBLE
            }

            PurchaseRow.CheckState.UNCHECKED -> {
                ic_checked_img.setImageDrawable(context.getDrawable(R.drawable.ic_circle_unchecked))
                ic_checked_img.visibility = View.VISIBLE
            }

            PurchaseRow.CheckState.HIDDEN -> {
                ic_checked_img.visibility = View.GONE
            }
        }

        // Only CHECKED gets the selected background; UNCHECKED and HIDDEN share the default
        // selector.
        ticket_summary_root.setBackgroundResource(if (checked == PurchaseRow.CheckState.CHECKED) R.drawable.panel_item_selector_selected else R.drawable.panel_item_selector)
    }

    fun bind(ticket: TicketModel, uiTime: Long, isSelected: Boolean = false){
        // A model that is not a TicketWrapper leaves purchase null, which clears the tag and keeps
        // the inspection button hidden.
        val wrapper = ticket as? TicketWrapper
        purchase = wrapper

        updateBanner(ticket, uiTime)
        updateDescription(ticket, uiTime)

        val displayStatus = ticket.getDisplayStatus(uiTime)
        // VALID gives showEarly and isActive both true. BEFORE_VALID gives showEarly true and
        // isActive false, so the ticket gets the large styling but no inspection button.
        val showEarly = displayStatus == TicketDisplayStatus.BEFORE_VALID || displayStatus == TicketDisplayStatus.VALID
        val isActive = displayStatus == TicketDisplayStatus.VALID

        valid_txt.text = ticket.getValidTime2(context, uiTime).toString()
        valid_txt.visibility = View.VISIBLE

        // An empty description falls back to the unknown-operator string.
        name_txt.text = if (ticket.description.isNotEmpty()) ticket.description else context.getText(R.string.unknown_operator)

        zone_txt.text = ticket.getZoneInfo(context, false).toString()

        travelers_txt.text = ticket.formatZones(", ")

        name_txt.setTextAppearance(if (showEarly) R.style.Text_XLarge_Bold_DarkGray else R.style.Text_Medium_Regular_GrayDark)
        name_txt.setPaddingBottom(if (showEarly) DensityUtils.toPx(context, 16) else 0)
        valid_txt.setPaddingTop(if (showEarly) DensityUtils.toPx(context, 16) else 0)
        valid_txt.setTextAppearance(if (showEarly) R.style.Text_Large_Bold_Link else R.style.Text_Small_Regular_Link)

        val showInspection = isActive && !isSelected && wrapper != null
        // While the button shows, the zone text's right padding equals the button's current width,
        // which is 0 until the button has been laid out; otherwise the padding is a fixed 32dp.
        zone_txt.setPaddingRight(if (showInspection) inspection_btn.width else DensityUtils.toPx(context, 32))
        inspection_btn.visibility = if (showInspection) View.VISIBLE else View.GONE
    }

    private fun updateBanner(ticket: TicketModel, uiTime: Long){
        val status = ticket.getDisplayStatus(uiTime)
        // mutate() lets the color change stay off other views that share the drawable's state; a
        // background that is not a GradientDrawable leaves the banner unchanged.
        val background = banner.background?.mutate() as? GradientDrawable ?: return

        background.setColor(context.getColor(status.colorRes))
    }

    private fun updateDescription(ticket: TicketModel, uiTime: Long) {
        val validStatus = ticket.getStatus(uiTime)
        // The headline comes from getStatus through the factory rather than from getDisplayStatus,
        // so INVALID can be split into cancelled, reconstructed and plain invalid.
        val displayStatus = TicketDisplayStatus.DisplayStatusFactory.fromValidStatus(validStatus)

        val str = StringBuilder()
        when(displayStatus){
            TicketDisplayStatus.BEFORE_VALID -> {
                str.append(getResources().getString(R.string.pre_valid_headline_pending))
            }
            TicketDisplayStatus.VALID -> str.append(getResources().getString(R.string.ticket_headline_valid))
            TicketDisplayStatus.INVALID -> {
                if (validStatus == ValidStatus.CANCELLED) {
                    str.append(getResources().getString(R.string.cancelled))
                } else if(validStatus == ValidStatus.RECONSTRUCTED) {
                    str.append(getResources().getString(R.string.reconstructed))
                }else {
                    str.append(getResources().getString(R.string.ticket_headline_invalid))
                }
            }
            else -> {}
        }
        // Any other status appends no headline, so the text starts with a space. For a valid
        // ticket: "<valid headline> <description>. <zone info>. <zones>. <valid time>. <button
        // label>".
        str.append(" ").append(ticket.description).append(". ")
        str.append(ticket.getZoneInfo(context, false).toString()).append(". ")
        str.append(ticket.formatZones(", ")).append(". ")
        str.append(ticket.getValidTime2(context, uiTime).toString()).append(". ")
        str.append(getResources().getString(R.string.contentDescription_button))

        ticket_summary_root.contentDescription = str
    }

    companion object PanelFinder {
        /** Binds a ticket to [panel] (the travel card view's static form of [bind]). */
        @JvmStatic
        fun bindTicket(panel: TicketSummaryPanel, ticket: TicketModel, uiTime: Long) = panel.bind(ticket, uiTime)

        fun findPanel(v: View?) : TicketSummaryPanel? {
            val vParent = v?.parent
            return if(vParent is TicketSummaryPanel) vParent else null
        }
    }

    /**
     * Forwards the click to inspectionClickListener; if it is null, the click does nothing.
     */
    private fun onInspectionClick(view: View?) {
        inspectionClickListener?.onClick(view)
    }

    var inspectionClickListener: OnClickListener? = null

}
