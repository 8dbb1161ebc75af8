/*
 * A row view that shows one realtime favorite: the line badge colours, line name and destination,
 * a background that depends on its placement in a group, a right-hand icon and time, a list of
 * departures and a summary of situations. Callers use bind, which stores the favorite and the
 * display flags in fields before any drawing step reads them. It then updates the right-hand icon,
 * the departures and the situations, in that order. The favorite is also written into the view tag
 * as a Bundle, so it can be read back through realtimeFavorite when the field is empty. Child
 * views are found once and cached by id, and tapping the situations summary opens a fragment built
 * from the first departure.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.adapter.DepartureAdapter
import no.calvadex.mobile.activity.fragment.RealtimeSituationsFragment
import no.calvadex.mobile.analytics.Analytics
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.model.realtime.RealtimeDeparture
import no.calvadex.mobile.model.room.RealtimeFavorite

/**
 * Table row style panel for realtime favorite.
 */
class RealtimeFavoritePanel @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {
    /**
     * Defines how the panel should look like
     *
     * - TOP: The panel is a top item
     * - CENTER: The panel is a center item
     * - BOTTOM: The panel is a bottom item
     * - SINGLE: The panel is a single item grouped visually as a standalone unit
     */
    enum class Placement {
        TOP, CENTER, BOTTOM, SINGLE
    }

    /**
     * Backing field for realtimeFavorite, set only through its setter; while it is null the getter
     * falls back to the tag bundle.
     */
    private var favorite: RealtimeFavorite? = null
    private var realtimeEnabled: Boolean = false
    private var favoriteMode: Boolean = false
    /**
     * Filled lazily by findCachedView and keyed by view id; it relies on the inflated child views
     * staying the same instances for the life of this panel.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Keeps the scroll listener added by the latest showDepartures call, so that call can remove
     * it before adding a new one and the list carries only one analytics listener.
     */
    private var inspectionScrollListener: RecyclerView.OnScrollListener? = null

    init {
        val linearLayoutInflaterService = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Because attachToRoot is true, the inflated children become direct content of this panel,
        // so findViewById on this panel can reach them.
        linearLayoutInflaterService.inflate(R.layout.realtime_favorite_panel, this, true)
        orientation = VERTICAL
    }

    var realtimeFavorite: RealtimeFavorite
        get() {
            // Lookup order is the in-memory field, then the parcelable in the tag bundle, then
            // IllegalStateException; reading before any assignment with no bundle tag therefore
            // throws.
            return favorite
                    ?: bundle?.getParcelable<RealtimeFavorite>(RealtimeFavorite.getClassName())
                    ?: throw IllegalStateException()
        }
        set(value) {
            favorite = value
            // Keep the favorite object in the tag bundle to later restore
            val b = Bundle()
            b.putParcelable(RealtimeFavorite.getClassName(), value)
            bundle = b
        }

    /**
     * The view tag read as a Bundle; it yields null when the tag is unset or holds any other type.
     */
    var bundle: Bundle?
        get() = tag as? Bundle
        set(value) {
            tag = value
        }

    /**
     * The fields are assigned first because updateRightPanelIcon and setRealtimeDepartures read
     * them. When realtimeCapable is false, the spinner, departures list and situations views are
     * not touched by this call. The situations part runs only when a FragmentManager is given.
     */
    fun bind(fragmentManager: FragmentManager?, realtimeFavorite: RealtimeFavorite, placement: Placement, realtimeCapable: Boolean, isLoading: Boolean, favoriteMode: Boolean) {
        this.realtimeFavorite = realtimeFavorite
        realtimeEnabled = realtimeCapable
        this.favoriteMode = favoriteMode

        // Set the line color and text and line logo color.
        val backgroundColor = realtimeFavorite.color?.let { Color.parseColor("#${it}") }
                ?: context.getColor(R.color.background_gray_dark)
        ((findCachedView(ViewIds.line_container) as LinearLayout).background.mutate() as LayerDrawable).getDrawable(0).setTint(backgroundColor)
        // Colours are stored without the leading '#', so "1A2B3C" becomes "#1A2B3C" before
        // parsing; Color.parseColor throws IllegalArgumentException for a malformed value. Layer 0
        // of the line container background takes the background colour and layer 1 takes the text
        // colour, and mutate() keeps the tint from spreading to other drawables that share the
        // same constant state.
        val textColor = realtimeFavorite.textColor?.let { Color.parseColor("#${it}") }
                ?: context.getColor(R.color.fixed_white)
        (findCachedView(ViewIds.line_public_code) as TextView).setTextColor(textColor)
        ((findCachedView(ViewIds.line_container) as LinearLayout).background.mutate() as LayerDrawable).getDrawable(1).setTint(textColor)

        (findCachedView(ViewIds.line_public_code) as TextView).text = realtimeFavorite.lineName
        (findCachedView(ViewIds.line_destination_text) as TextView).text = realtimeFavorite.destination

        // The when covers every Placement value with no else branch, so a new enum value needs its
        // own selector drawable here.
        setBackgroundResource(
                when (placement) {
                    Placement.TOP -> {
                        R.drawable.panel_top_item_selector
                    }
                    Placement.CENTER -> {
                        R.drawable.panel_center_item_selector
                    }
                    Placement.BOTTOM -> {
                        R.drawable.panel_bottom_item_selector
                    }
                    Placement.SINGLE -> {
                        R.drawable.panel_single_item_selector
                    }
                }
        )

        // Runs before the departures step so the icon matches the current favorite and mode even
        // when the panel is not realtime capable.
        updateRightPanelIcon()

        if (realtimeCapable) {
            setRealtimeDepartures(isLoading)
            fragmentManager?.let {
                setDepartureSituations(it)
            }
        }
    }

    /**
     * Changes the isFavorite flag on the bound favorite object itself; the icon shows the checked
     * state only while favoriteMode is true.
     */
    fun setIsFavorite(isFavorite: Boolean) {
        realtimeFavorite.isFavorite = isFavorite
        updateRightPanelIcon()
    }

    /**
     * While loading, only the spinner is shown and the departure views keep their previous
     * content. Empty departures show the "no departures" text. With exactly one departure, edit
     * mode lists it, while the main view puts its time on the right and shows "no more
     * departures". With more than one, edit mode lists all of them, while the main view moves the
     * first to the right and lists the rest; three departures give one time on the right and two
     * list rows.
     */
    private fun setRealtimeDepartures(isLoading: Boolean) {
        findCachedView(ViewIds.item_divider_departures)!!.visibility = View.VISIBLE
        if (isLoading) {
            (findCachedView(ViewIds.loading_spinner) as ProgressBar).visibility = View.VISIBLE
        } else {
            (findCachedView(ViewIds.loading_spinner) as ProgressBar).visibility = View.GONE
            if (realtimeFavorite.departures.isEmpty()) {
                (findCachedView(ViewIds.realtime_departures_info) as TextView).visibility = View.VISIBLE
                (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).visibility = View.GONE
                (findCachedView(ViewIds.realtime_departures_info) as TextView).text = context.getString(R.string.realtime_no_departures)
                // Returning here skips the icon update at the end, so the icon stays as bind's
                // earlier call left it.
                return
            } else {
                // Set first departure into line row
                when (realtimeFavorite.departures.size) {
                    1 -> {
                        // Set first departure
                        if (favoriteMode) {
                            // In favorite edit mode, show sole departure as the only departure in this list
                            showDepartures(departures = realtimeFavorite.departures)
                            (findCachedView(ViewIds.realtime_departures_info) as TextView).visibility = View.GONE
                            (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).visibility = View.VISIBLE
                        } else {
                            // In main view (including map), only show this sole departure on the RHS of the favorite
                            (findCachedView(ViewIds.right_panel_text) as TextView).text = realtimeFavorite.departures.first().getDisplayTime(context)
                            (findCachedView(ViewIds.right_panel_text) as TextView).visibility = View.VISIBLE

                            (findCachedView(ViewIds.realtime_departures_info) as TextView).visibility = View.VISIBLE
                            (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).visibility = View.GONE
                            (findCachedView(ViewIds.realtime_departures_info) as TextView).text = context.getString(R.string.realtime_no_more_departures)
                        }
                        updateRightPanelIcon()
                        // The icon was already refreshed on the line above, so the shared update
                        // at the end is skipped.
                        return
                    }
                    else -> {
                        /**
                         * More than one departure:
                         * In favorite edit mode, show a list of all the departures in this favorite.
                         * In main view (including map), only show the departures except the first departure (this is on the RHS)
                         */
                        val departuresListed = if (favoriteMode) {
                            realtimeFavorite.departures
                        } else {
                            (findCachedView(ViewIds.right_panel_text) as TextView).text = realtimeFavorite.departures.first().getDisplayTime(context)
                            (findCachedView(ViewIds.right_panel_text) as TextView).visibility = View.VISIBLE
                            // drop(1) leaves every departure after the first, whose time is
                            // already on the right-hand text.
                            realtimeFavorite.departures.drop(1)
                        }

                        // Listed departures definitely present here, display them.
                        showDepartures(departures = departuresListed)
                        (findCachedView(ViewIds.realtime_departures_info) as TextView).visibility = View.GONE
                        (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).visibility = View.VISIBLE
                    }
                }
            }

            updateRightPanelIcon()
        }
    }

    /**
     * An existing DepartureAdapter on the list is reused and given the new departures; a new
     * adapter is created only when none is set or the adapter is of another type.
     */
    private fun showDepartures(departures: List<RealtimeDeparture>) {
        (((findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).adapter as? DepartureAdapter)?.let { departureAdapter ->
            departureAdapter.setDepartures(departures)
        }) ?: run {
            (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).adapter = DepartureAdapter().also {
                it.setDepartures(departures)
            }
        }

        inspectionScrollListener?.let { (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).removeOnScrollListener(it) }
        (findCachedView(ViewIds.realtime_departures_list_grp) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // An analytics event is sent on each move into the dragging state, and only when
                // statistics are accepted. The stop, line and destination are read from
                // realtimeFavorite when the event fires, so they reflect the favorite bound at
                // that time.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // User is inspecting the departures
                    if (StatisticsPreferences.isStatisticsAccepted(context)) {
                        Analytics.AnalyticsEvents.sendEvent(context, "realtime_favorite_inspection", Bundle().apply {
                            putString("stop_name", realtimeFavorite.stopName)
                            putString("line_name", realtimeFavorite.lineName)
                            putString("destination", realtimeFavorite.destination)
                        })
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        }.also { inspectionScrollListener = it })
    }

    /**
     * Edit mode chooses the checked or unchecked favourite icon. Otherwise, in realtime mode, only
     * the first departure decides: realtime data gives the expected icon and an aimed time gives
     * the aimed icon. In all other cases the icon is hidden.
     */
    private fun updateRightPanelIcon() {
        val icon: RowIcon? = if (favoriteMode) {
            if (realtimeFavorite.isFavorite) {
                RowIcon.FAVORITE_CHECKED
            } else {
                RowIcon.FAVORITE_UNCHECKED
            }
        } else if (realtimeEnabled) {
            realtimeFavorite.departures.firstOrNull()?.let { departure ->
                if (departure.isRealtime()) {
                    RowIcon.REALTIME_EXPECTED
                } else if (departure.aimedDepartureTime != null) {
                    RowIcon.REALTIME_AIMED
                } else {
                    null
                }
            }
        } else {
            null
        }

        if (icon != null) {
            (findCachedView(ViewIds.right_panel_img) as ImageView).setBackgroundResource(icon.iconRes)
            (findCachedView(ViewIds.right_panel_img) as ImageView).visibility = View.VISIBLE

            // Only the expected-realtime icon's background is cast to AnimationDrawable and
            // started; the other icons are set without animation.
            if (icon == RowIcon.REALTIME_EXPECTED) {
                ((findCachedView(ViewIds.right_panel_img) as ImageView).background as AnimationDrawable).start()
            }
        } else {
            (findCachedView(ViewIds.right_panel_img) as ImageView).visibility = View.GONE
        }
    }

    private fun setDepartureSituations(fragmentManager: FragmentManager) {
        val c = context ?: return

        // The divider, summary text and click listener are reset first, so a departure without
        // situations leaves no summary or listener from an earlier bind.
        findCachedView(ViewIds.item_divider_situations)?.visibility = View.GONE
        (findCachedView(ViewIds.realtime_situations_summary_txt) as TextView).visibility = View.GONE
        (findCachedView(ViewIds.realtime_situations_summary_txt) as TextView).setOnClickListener(null)

        // Only the first departure's situations are considered. A single situation shows its
        // summary, or failing that its description, or failing that its advice. Two or more show
        // the formatted count string, for example with 3.
        realtimeFavorite.departures.firstOrNull()?.let { departure ->
            departure.situations?.let { situations1 ->
                if (situations1.isNotEmpty()) {
                    // If a realtime departure has situations,
                    // display them and add listener to open up fragment on click
                    findCachedView(ViewIds.item_divider_situations)!!.visibility = View.VISIBLE
                    (findCachedView(ViewIds.realtime_situations_summary_txt) as TextView).visibility = View.VISIBLE
                    (findCachedView(ViewIds.realtime_situations_summary_txt) as TextView).text = if (situations1.size == 1) {
                        // If a realtime departure has only one situation,
                        // display that situation
                        val summary = situations1.first().getLocalizedSummary()
                        summary
                                ?: situations1.first().getLocalizedDescription() ?: situations1.first().getLocalizedAdvice()
                    } else {
                        c.getString(R.string.realtime_situations_panel_summary, situations1.size)
                    }

                    (findCachedView(ViewIds.realtime_situations_summary_txt) as TextView).setOnClickListener { view ->
                        openSituations(this@RealtimeFavoritePanel, fragmentManager, view)
                    }
                }
            }
        }
    }


    /**
     * Ids that are not found return null and are not cached, so later calls try findViewById
     * again.
     */
    private fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view == null) {
                return null
            }

            viewCache[id] = view
        }

        return view
    }

    companion object {
        /**
         * Returns the given view when it is a RealtimeFavoritePanel, otherwise null.
         */
        fun fromView(view: View): RealtimeFavoritePanel? {
            return if (view is RealtimeFavoritePanel) view else null
        }

        private fun openSituations(customTableRealtimeFavoriteRowView: RealtimeFavoritePanel, fragmentManager: FragmentManager, view: View) {
            // The first departure is read when the summary is clicked, not when it was bound. It
            // goes to the fragment as a parcelable argument keyed by its class name, and the
            // fragment is shown under its own tag.
            customTableRealtimeFavoriteRowView.realtimeFavorite.departures.first().let { departure ->
                val b = Bundle()
                b.putParcelable(RealtimeDeparture.getClassName(), departure)

                val realtimeSituationsFragment = RealtimeSituationsFragment()
                realtimeSituationsFragment.arguments = b
                realtimeSituationsFragment.show(fragmentManager, RealtimeSituationsFragment.getFragmentTag())
            }
        }
    }
}
