/*
 * Draws a stop-name headline above the first row of each run of favourites that share a stop id in
 * a RecyclerView. getItemOffsets reserves space above those rows, reading favourites from
 * RealtimeFavoriteAdapter by adapter position. onDraw paints one cached header view into that
 * space, reading favourites from the visible RealtimeFavoritePanel children. Whichever callback
 * needs the header first inflates and measures it, and later calls reuse it with new text.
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
import no.calvadex.mobile.activity.adapter.RealtimeFavoriteAdapter
import no.calvadex.mobile.model.room.RealtimeFavorite
import no.calvadex.mobile.view.module.RealtimeFavoritePanel

class FavoriteDecoration : RecyclerView.ItemDecoration() {
    private var headerView: TextView? = null

    public override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent)

        val headerView = headerView ?: createHeaderView(parent)
        val viewGroup = parent as ViewGroup

        for (index in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(index)
            val thisItem = (parent.getChildAt(index) as? RealtimeFavoritePanel)?.realtimeFavorite
            // For the first child, getChildAt(-1) returns null, so previousItem is null and a
            // header is drawn whenever the top row holds a favourite.
            val previousItem = (parent.getChildAt(index - 1) as? RealtimeFavoritePanel)?.realtimeFavorite

            if (isDifferentFavorite(previousItem, thisItem)) {
                headerView.text = thisItem?.stopName
                canvas.save()
                // Shifting by child.top minus the header height puts the header in the gap that
                // getItemOffsets left above the child. For example, a child at top 200 with a 48
                // px header is drawn from y 152.
                canvas.translate(0f, (child.top - headerView.height).toFloat())
                headerView.draw(canvas)
                canvas.restore()
            }
        }
    }

    public override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter as? RealtimeFavoriteAdapter

        val thisItemIndex: Int = parent.getChildAdapterPosition(view)

        val thisItem: RealtimeFavorite? = adapter?.getFavorite(thisItemIndex)
        val lastItem: RealtimeFavorite? = adapter?.getFavorite(thisItemIndex - 1)

        if (isDifferentFavorite(lastItem, thisItem)) {
            outRect.top = headerView?.height ?: createHeaderView(parent).height
        }
    }

    /**
     * This will create the headerview for the list to show the name of the favorite destinations
     */
    private fun createHeaderView(parent: RecyclerView): TextView {
        val inflater = LayoutInflater.from(parent.context)
        val viewGroup = parent as ViewGroup
        val header = inflater.inflate(R.layout.realtime_favorite_list_item_headline, viewGroup, false) as TextView
        headerView = header

        measureAndLayout(header, viewGroup)

        return header
    }

    companion object {
        /**
         * This will measure and layout the view of the header for the list
         *
         * This header is created and placed by the item decorator.
         * And the item decorator does not handle the normal inflation flow of the layout.
         *
         * @param view       The header view
         * @param viewGroup The viewgroup (the overall list)
         */
        fun measureAndLayout(view: View, viewGroup: ViewGroup) {
            // With a MATCH_PARENT layout width, the header gets the list's exact width minus its
            // horizontal padding. For example, a 1080 px list with 16 px padding on each side
            // gives 1048 px. The unspecified height lets the header take its natural height.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(viewGroup.height, View.MeasureSpec.UNSPECIFIED)

            val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, viewGroup.paddingLeft + viewGroup.paddingRight, view.layoutParams.width)
            val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, viewGroup.paddingTop + viewGroup.paddingBottom, view.layoutParams.height)

            view.measure(childWidth, childHeight)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }

        /**
         * Only stop ids are compared, so two nulls count as the same group, while a null next to a
         * favourite with a stop id starts a new group.
         */
        private fun isDifferentFavorite(realtimeFavorite1: RealtimeFavorite?, realtimeFavorite: RealtimeFavorite?): Boolean = realtimeFavorite1?.stopId != realtimeFavorite?.stopId
    }
}
