/*
 * Shows a list of realtime departures, one row per departure, each inflated from the departure
 * item layout. ListAdapter compares each new list with the previous one using
 * DepartureDiffCallback, so only rows that changed are bound again. Each row shows the departure's
 * display time and an icon: a static icon for planned times and an animated icon for realtime
 * times.
 */
package no.calvadex.mobile.activity.adapter

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.model.realtime.RealtimeDeparture
import no.calvadex.mobile.view.module.RealtimeDeparturePanel
import no.calvadex.mobile.view.module.RowIcon

class DepartureAdapter : ListAdapter<RealtimeDeparture, RecyclerView.ViewHolder>(DepartureDiffCallback() as DiffUtil.ItemCallback<RealtimeDeparture>) {

    /** Replaces the shown departures (the favourite panel's name for submitList). */
    fun setDepartures(departures: List<RealtimeDeparture>) = submitList(departures)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.realtime_departure_item, parent, false)
        return SimpleViewHolder(view)
    }

    /**
     * Binding stops early and leaves the row unchanged if the holder is not a SimpleViewHolder,
     * the item is null, or the row has no departure panel or context.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: SimpleViewHolder
        if (holder is SimpleViewHolder) {
            itemHolder = holder
        } else {
            return
        }

        val departure = getItem(position) ?: return
        val departureView = itemHolder.itemView.findViewById<RealtimeDeparturePanel>(ViewIds.realtime_departure_pnl)
        if (departureView == null) {
            return
        }

        val context = departureView.context ?: return

        // The panel keeps the departure itself, and the icon choice below reads it back from the
        // panel.
        departureView.realtimeDeparture = departure
        departureView.findViewById<TextView>(ViewIds.departure_time).text = departure.getDisplayTime(context)
        if (!departureView.realtimeDeparture!!.isRealtime) {
            departureView.findViewById<ImageView>(ViewIds.departure_icon).setBackgroundResource(RowIcon.REALTIME_AIMED.iconRes)
        } else {
            // For realtime departures the expected icon's background is an AnimationDrawable. It
            // stays on its first frame until start is called on the next line.
            departureView.findViewById<ImageView>(ViewIds.departure_icon).setBackgroundResource(RowIcon.REALTIME_EXPECTED.iconRes)
            val departureIcon = departureView.findViewById<ImageView>(ViewIds.departure_icon).background
            (departureIcon as AnimationDrawable).start()
        }
    }
}
