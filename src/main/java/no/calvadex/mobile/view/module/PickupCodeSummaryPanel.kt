/*
 * Shows one pickup code as a selectable purchase row. The constructor inflates a layout into the
 * panel itself, and every other method reads or writes that layout's child views by id. The
 * current PickupCodeWrapper is kept both in a field and as a Bundle in the tag of the summary root
 * view, so getPurchase can rebuild it from the tag when the field is empty. Clicks, long clicks
 * and the selection background all go to that root view, not to the panel. setBanners and
 * setChecked only restyle views and store no state.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.PurchaseRow.CheckState
import no.calvadex.mobile.model.pickup.PickupCodeFilter
import no.calvadex.mobile.model.pickup.PickupCodeStatus
import no.calvadex.mobile.model.room.PickupCodeWrapper

class PickupCodeSummaryPanel(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    PurchaseRow {

    private val self: PickupCodeSummaryPanel = this

    init {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, the layout's top-level views become direct children of
        // this panel, which is the one level findPanel looks up.
        inflater.inflate(R.layout.pickup_code_summary_panel, this, true)
    }

    override fun getViewInstance(): PickupCodeSummaryPanel
        = self

    /**
     * Set only through setPurchase. It can be null while the root tag still holds a Bundle written
     * through setBundle.
     */
    private var purchase: PickupCodeWrapper? = null

    override fun getPurchase(): PickupCodeWrapper? {
        if (purchase == null) {
            // With no cached wrapper, a Bundle in the tag becomes a new PickupCodeWrapper on each
            // call, and the result is not stored back in the field.
            val bundle: Bundle = getBundle() ?: return null
            return PickupCodeWrapper(bundle)
        }
        return purchase
    }

    fun setPurchase(purchase: PickupCodeWrapper?) {
        this.purchase = purchase
        // Writing the tag as well keeps getBundle in step. Passing null clears both, so
        // getPurchase then returns null.
        setBundle(purchase?.toBundle())
    }

    fun getBundle(): Bundle? {
        val tag: Any? = findViewById<ConstraintLayout>(ViewIds.pickup_code_summary_root).tag
        // A null tag, or any tag that is not a Bundle, reads as no bundle.
        return if (tag is Bundle) tag else null
    }

    fun setBundle(bundle: Bundle?) {
        findViewById<ConstraintLayout>(ViewIds.pickup_code_summary_root).tag = bundle
    }

    fun setBanners(purchase: PickupCodeWrapper) {
        // Only UNUSED gets its own color. Every other status falls back to the INVALID color.
        val ticketFilter: PickupCodeFilter = when (purchase.status()) {
            PickupCodeStatus.UNUSED -> {
                PickupCodeFilter.UNUSED
            }
            else -> {
                PickupCodeFilter.INVALID
            }
        }

        // mutate gives this view its own drawable state, so the color change does not show on
        // other views that share the background resource. A missing background, or one that is not
        // a GradientDrawable, leaves the banner unchanged.
        val banner = findViewById<View>(ViewIds.banner).background?.mutate()
        if ((banner is GradientDrawable)) {
            banner.setColor(context.getColor(ticketFilter.colorRes))
        }
    }

    /**
     * The listener receives the root view, not the panel; findPanel maps that view back to its
     * panel.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        findViewById<ConstraintLayout>(ViewIds.pickup_code_summary_root).setOnClickListener(onClickListener)
    }

    override fun setOnLongClickListener(onLongClickListener: OnLongClickListener?) {
        findViewById<ConstraintLayout>(ViewIds.pickup_code_summary_root).setOnLongClickListener(onLongClickListener)
    }

    /**
     * HIDDEN sets the icon to GONE, so it takes no space. CHECKED and UNCHECKED both show it with
     * the matching circle image.
     */
    override fun setChecked(checked: CheckState) {
        when (checked) {
            CheckState.CHECKED -> {
                findViewById<ImageView>(ViewIds.ic_checked_img).setImageDrawable(context.getDrawable(R.drawable.ic_circle_checked))
                findViewById<ImageView>(ViewIds.ic_checked_img).visibility = View.VISIBLE
            }
            CheckState.UNCHECKED -> {
                findViewById<ImageView>(ViewIds.ic_checked_img).setImageDrawable(context.getDrawable(R.drawable.ic_circle_unchecked))
                findViewById<ImageView>(ViewIds.ic_checked_img).visibility = View.VISIBLE
            }
            CheckState.HIDDEN -> {
                findViewById<ImageView>(ViewIds.ic_checked_img).visibility = View.GONE
            }
        }

        // Only CHECKED gets the selected background. UNCHECKED and HIDDEN share the normal
        // selector.
        findViewById<ConstraintLayout>(ViewIds.pickup_code_summary_root).setBackgroundResource(
            if (checked == CheckState.CHECKED)
                R.drawable.panel_item_selector_selected
            else
                R.drawable.panel_item_selector
        )
    }

    companion object {
        /**
         * Returns null for a null view, a view with no parent, or a view whose direct parent is
         * not a panel. It does not search further up the hierarchy.
         */
        fun findPanel(view: View?): PickupCodeSummaryPanel? {
            return view?.parent as? PickupCodeSummaryPanel
        }
    }

}
