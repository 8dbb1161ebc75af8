/*
 * Draws a group headline above the first purchase row of each group in the purchase list. A group
 * is a run of purchases that share the same groupSortKey. getItemOffsets reads purchases from
 * PurchaseListAdapter and reserves the header's height above each group start. onDraw reads
 * purchases from the visible PurchaseRow children and paints one cached header view, with that
 * group's headline text, into those gaps.
 */
package no.calvadex.mobile.activity.departure.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.adapter.PurchaseListAdapter
import no.calvadex.mobile.activity.adapter.UpgradeNotificationHolder
import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.room.PurchaseWrapper

class HeaderDecoration(private val adapterOffset: UpgradeNotificationHolder?) : RecyclerView.ItemDecoration() {
    private var headerView: TextView? = null

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent)

        val viewGroup = parent as ViewGroup
        val header = obtainHeader(viewGroup)

        // Draws the group headline above the first row of each group.
        for (index in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(index)
            val adapterPosition = index
            val thisItem = (parent.getChildAt(adapterPosition) as? PurchaseRow)?.purchase
            val previousItem = (parent.getChildAt(adapterPosition - 1) as? PurchaseRow)?.purchase
            if (isDifferentSection(previousItem, thisItem)) {
                // A group start whose groupSortKey is null gets no headline text, and nothing is
                // drawn for it.
                val headlineTitle = thisItem?.groupSortKey ?: continue
                val context = parent.getChildAt(adapterPosition).context
                header.text = headlineTitle.getHeadline(context)
                canvas.save()
                canvas.translate(0f, (child.top - header.height).toFloat())
                header.draw(canvas)
                canvas.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter as? PurchaseListAdapter ?: return

        // Child adapter positions are shifted down by adapterOffset's count, or by zero when it is
        // null, before purchases are looked up. For example, adapter position 3 with a count of 1
        // looks up purchase 2 and compares it with purchase 1.
        val adapterPosition = parent.getChildAdapterPosition(view) - (adapterOffset?.count ?: 0)
        val thisItem = adapter.getPurchaseOrNull(adapterPosition)
        val previousItem = adapter.getPurchaseOrNull(adapterPosition - 1)

        if (isDifferentSection(previousItem, thisItem)) {
            // Measures the header on first use, so the space is reserved before the first draw.
            outRect.top = obtainHeader(parent).height
        }
    }

    /**
     * The header is inflated and measured only on the first call, with the list's exact width
     * minus horizontal padding and an unspecified height so it takes its natural height. Every
     * later call returns the same view.
     */
    private fun obtainHeader(viewGroup: ViewGroup): TextView {
        return headerView ?: run {
            val inflater = LayoutInflater.from(viewGroup.context)
            val inflatedView = inflater.inflate(R.layout.ticket_list_item_headline, viewGroup, false) as TextView
            headerView = inflatedView

            val widthSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.height, View.MeasureSpec.UNSPECIFIED)

            val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, viewGroup.paddingLeft + viewGroup.paddingRight, inflatedView.layoutParams.width)
            val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, viewGroup.paddingTop + viewGroup.paddingBottom, inflatedView.layoutParams.height)
            inflatedView.measure(childWidth, childHeight)
            // Laying out at the origin fixes the header's size, and onDraw places it by
            // translating the canvas.
            inflatedView.layout(0, 0, inflatedView.measuredWidth, inflatedView.measuredHeight)
            inflatedView
        }
    }

    companion object {
        /**
         * Two null keys count as the same section, while a null next to a purchase that has a key
         * starts a new section.
         */
        private fun isDifferentSection(firstItem: PurchaseWrapper?, nextItem: PurchaseWrapper?) = firstItem?.groupSortKey != nextItem?.groupSortKey
    }
}
