/*
 * A horizontal panel that inflates its own layout and keeps a RealtimeDeparture in a backing field
 * and, parceled, in a Bundle stored as the view's tag. The getter falls back to that tag when the
 * field is null. Child views found by id are memoized in a map.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import no.akt.aktbillett.R
import no.calvadex.mobile.model.realtime.RealtimeDeparture

class RealtimeDeparturePanel(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val viewCache = mutableMapOf<Int, View>()

    var realtimeDeparture: RealtimeDeparture? = null
        get() {
            // Throws IllegalStateException when neither the field nor the tag bundle holds a
            // departure, so assigning null makes later reads fail.
            var departure = field
            if (departure == null) {
                // Fall back to the departure stored in the view's tag bundle
                val bundle = bundle
                departure = bundle?.getParcelable(RealtimeDeparture.getClassName())
                            ?: throw IllegalStateException()
            }
            return departure
        }
        set(value) {
            field = value

            // Each set replaces the whole tag with a fresh Bundle, discarding anything else stored
            // in it.
            bundle = Bundle().apply {
                putParcelable(RealtimeDeparture.getClassName(), value)
            }
        }

    var bundle: Bundle?
        get() = tag as? Bundle
        set(value) {
            tag = value
        }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.realtime_departure_panel, this, true)

        orientation = HORIZONTAL
    }

    fun findCachedView(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            // Ids that are not found return null without being cached, so they are searched again
            // on every call.
            view = findViewById(viewId) ?: return null
            viewCache[viewId] = view
        }
        return view
    }
}
