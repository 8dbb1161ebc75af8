/*
 * Shows the user's saved realtime departure favorites inside a host fragment, grouped into runs of
 * rows that share a stop. `bind` must run first: it stores the dialog helper, inflates the layout
 * and registers a lifecycle controller and two offline controllers on the fragment reached through
 * that helper. Each resume loads the favorites on a worker task and draws them. If the list is not
 * empty, a `RefreshTask` is posted that reloads the favorites and reschedules itself every 30
 * seconds until `onStop` removes it. In selectable mode tapping a row removes that favorite and
 * offers an undo snackbar; otherwise each stop heading gets a change button that opens the
 * favorites list.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.snackbar.Snackbar
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.fragment.ListRealtimeFavoritesFragment
import no.calvadex.mobile.activity.fragment.SnackbarProvider
import no.calvadex.mobile.activity.fragment.TicketFragment
import no.calvadex.mobile.activity.fragment.ViewTicketFragment
import no.calvadex.mobile.controller.fragment.BaseFragmentController
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.base.ReservedPrefs
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.favorites.RealtimeFavorites
import no.calvadex.mobile.favorites.FavoriteLoader
import no.calvadex.mobile.favorites.FavoriteRefresher
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.model.room.RealtimeFavorite
import no.calvadex.mobile.data.callback.FragmentLoadingRequest
import no.calvadex.mobile.data.callback.ProgressLoadingRequest
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.thread.task.workerTask
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.SnackbarUtils
import no.calvadex.mobile.analytics.Analytics

class RealtimeDeparturesView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    companion object {
        /**
         * Used as the log tag in `onActivityResult`.
         */
        private val TAG = RealtimeDeparturesView::class.java.name

        /**
         * `RefreshTask` hands this code to `FragmentLoadingRequest`, and the controller's
         * `onActivityResult` matches it to show the content again and restart refreshing.
         */
        private const val REQUEST_CODE = 26

        /**
         * Adds the removed favorite back, and once the add delivers data makes the hidden panel
         * visible again in its old place. It does nothing if the view has no context.
         */
        private fun undoRemoveFavorite(realtimeDeparturesView: RealtimeDeparturesView, panel: RealtimeFavoritePanel, view: View) {
            val context = realtimeDeparturesView.context ?: return
            val favorite = panel.realtimeFavorite

            RealtimeFavorites.FavoriteEditor.addFavorite(favorite, object: SnackbarLoadingRequest<List<RealtimeFavorite>>(context, realtimeDeparturesView.getFragment() as SnackbarProvider, realtimeDeparturesView.dialogController, realtimeDeparturesView.offlineSnackbarController) {
                override fun onData(data: List<RealtimeFavorite>) {
                    panel.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Resolved once from the context's system service and reused for every inflate.
     */
    private val layoutInflater: LayoutInflater

    /**
     * Lazy so that `dialogController.fragment` is read and cast only on first use, after `bind`
     * has set the lateinit `dialogController`; an earlier call throws
     * `UninitializedPropertyAccessException`.
     */
    private val fragmentLazy: Lazy<FragmentControllerBase>

    /**
     * Child views by id; lookups that find nothing are not stored, so they are retried on the next
     * call.
     */
    private val viewCache = hashMapOf<Int, View?>()

    /**
     * The refresh currently scheduled with `postDelayed`, kept so `onStop` can cancel that exact
     * `Runnable`; null when no delayed refresh is pending.
     */
    private var refreshTask: RefreshTask? = null

    /**
     * True makes rows tappable for removal and leaves the change buttons hidden.
     */
    private var isSelectable = false

    private lateinit var dialogController: ExceptionDialogHelper

    private lateinit var source: Analytics.AnalyticsEvents.RealtimeFavoriteSource

    private lateinit var offlineSnackbarController: OfflineSnackbarController

    private lateinit var offlinePageController: OfflinePageController

    init {
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        this.fragmentLazy = lazy {
            dialogController.fragment as FragmentControllerBase
        }
    }

    private fun getFragment(): FragmentControllerBase {
        return fragmentLazy.value
    }

    /** The ticket view's name for [bind]. */
    fun setup(dialogController: ExceptionDialogHelper, isSelectable: Boolean, source: Analytics.AnalyticsEvents.RealtimeFavoriteSource) =
        bind(dialogController, isSelectable, source)

    /**
     * Each call inflates another copy of the layout into this view and adds another set of
     * controllers to the fragment.
     */
    fun bind(dialogController: ExceptionDialogHelper, isSelectable: Boolean, source: Analytics.AnalyticsEvents.RealtimeFavoriteSource) {
        this.dialogController = dialogController
        this.isSelectable = isSelectable
        this.source = source

        // `attachToRoot = true` puts the inflated children directly inside this `LinearLayout`.
        layoutInflater.inflate(R.layout.realtime_departures_view, this, true)

        // Must follow the `dialogController` assignment, because `getFragment` resolves through
        // it.
        setupControllers()

        visibility = View.VISIBLE
    }

    /**
     * The first controller ties this view to the fragment lifecycle. Resume loads favorites, stop
     * cancels the pending refresh, and a result with `REQUEST_CODE` restores the list and
     * refreshes. The page controller's constructor needs the host to be a `TicketFragment`; any
     * other host throws `ClassCastException`. Both offline controllers get `onCreate(null)` called
     * directly here.
     */
    private fun setupControllers() {
        getFragment().addController(object: BaseFragmentController(getFragment()) {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                Logger.logInfo(TAG, "Got activityResult requestCode ${requestCode}/ resultCode: ${resultCode}")

                if (requestCode == REQUEST_CODE) {
                    (getChildView(R.id.content_grp) as LinearLayout).visibility = View.VISIBLE
                    (getChildView(R.id.headline_txt) as TextView).visibility = View.GONE

                    // This task is not stored in `refreshTask`; its `onLoaded` stores the next one
                    // it schedules.
                    this@RealtimeDeparturesView.post(RefreshTask())
                }
            }

            override fun onResume() {
                super.onResume()

                fetchFavorites(this@RealtimeDeparturesView)
            }

            override fun onStop() {
                this@RealtimeDeparturesView.removeCallbacks(refreshTask)
                refreshTask = null

                super.onStop()
            }
        })

        offlineSnackbarController = getFragment().addController(OfflineSnackbarController(getFragment())) as OfflineSnackbarController
        offlineSnackbarController.onCreate(null)
        offlinePageController = getFragment().addController(OfflinePageController(getFragment() as TicketFragment, R.id.realtime_departures_view)) as OfflinePageController
        offlinePageController.onCreate(null)
    }

    /**
     * Clears both groups, then builds either an empty-state card or the grouped rows. `animate` is
     * true for the first load from `fetchFavorites` and false for the 30-second refreshes.
     */
    private fun renderFavorites(favorites: List<RealtimeFavorite>, animate: Boolean) {
        val context = getContext() ?: return

        (getChildView(R.id.content_grp) as LinearLayout).removeAllViews()
        (getChildView(R.id.info_grp) as LinearLayout).removeAllViews()

        // A list fragment gets a card without buttons. A ticket fragment gets one with Add and "do
        // not show again" unless that preference is set. Any other fragment shows nothing.
        if (favorites.isEmpty()) {
            val context = getContext() ?: return

            if (getFragment() is ListRealtimeFavoritesFragment) {
                val notificationPanel = CardNotificationPanel(context)
                notificationPanel.setTitle((context.getString(R.string.realtime_no_favorites_card_title)))
                notificationPanel.setMessage(context.getString(R.string.realtime_no_favorites_card_message))
                notificationPanel.setButtonLabels(null, null)
                notificationPanel.visibility = View.VISIBLE

                (getChildView(R.id.info_grp) as LinearLayout).addView(notificationPanel)
                (getChildView(R.id.info_grp) as LinearLayout).visibility = View.VISIBLE
            } else if (getFragment() is ViewTicketFragment && !ReservedPrefs.getPrefBoolean("add_favorites_card_do_not_show_again", context, false)) {
                val notificationPanel = CardNotificationPanel(context)
                notificationPanel.setTitle((context.getString(R.string.realtime_no_favorites_card_title)))
                notificationPanel.setMessage(context.getString(R.string.realtime_no_favorites_card_message))
                notificationPanel.setButtonLabels(R.string.add, R.string.do_not_show_again)
                notificationPanel.setPositiveClickListener(View.OnClickListener { startTicketCard(it) })
                notificationPanel.setNegativeClickListener(View.OnClickListener { hideCardForever(notificationPanel, it) })
                notificationPanel.visibility = View.VISIBLE

                (getChildView(R.id.info_grp) as LinearLayout).addView(notificationPanel)
                (getChildView(R.id.info_grp) as LinearLayout).visibility = View.VISIBLE
            }
        } else {
            // Grouping relies on the list order: only neighbouring entries with equal `stopId`
            // share a heading.
            for ((i, favorite) in favorites.withIndex()) {
                val position = i+1

                // Place category headline before stops belong to that category
                var previousStopId: String? = null
                var nextStopId: String? = null

                if (i > 0) {
                    previousStopId = favorites[i - 1].stopId
                }

                if (i < favorites.size - 1) {
                    nextStopId = favorites[position].stopId
                }

                val stopId = favorites[i].stopId

                val placement: RealtimeFavoritePanel.Placement

                // Example: stop ids A, A, B, A give TOP, BOTTOM, SINGLE, SINGLE. The last A is not
                // next to the first two, so it gets its own heading.
                if (previousStopId == stopId && nextStopId == stopId) {
                    placement = RealtimeFavoritePanel.Placement.CENTER
                } else if (previousStopId != stopId && nextStopId == stopId) {
                    placement = RealtimeFavoritePanel.Placement.TOP
                } else if (previousStopId == stopId && nextStopId != stopId) {
                    placement = RealtimeFavoritePanel.Placement.BOTTOM
                } else {
                    placement = RealtimeFavoritePanel.Placement.SINGLE
                }

                // A heading is added only where a run of one stop begins.
                if (placement == RealtimeFavoritePanel.Placement.SINGLE || placement == RealtimeFavoritePanel.Placement.TOP) { // Add category heading
                    // Inflated against `content_grp` for layout params without attaching, then
                    // added explicitly below so it sits before its rows.
                    val headline = layoutInflater.inflate(R.layout.realtime_departure_list_item_headline, getChildView(R.id.content_grp) as ViewGroup, false)
                    (headline.findViewById<TextView>(R.id.stop_name_txt) as TextView).text = favorite.stopName

                    if (!isSelectable) {
                        ((headline.findViewById<Button>(R.id.button_change)) as Button).setOnClickListener(View.OnClickListener { view -> startTicketChange(view) })
                        ((headline.findViewById<Button>(R.id.button_change)) as Button).visibility = View.VISIBLE
                    }

                    (getChildView(R.id.content_grp) as LinearLayout).addView(headline)
                }

                val panel = RealtimeFavoritePanel(context)
                panel.bind(dialogController.getParentManager(), favorite, placement, true, animate, isSelectable)

                if (isSelectable) {
                    panel.setOnClickListener(OnClickListener { view -> onFavoriteClicked(favorite, this@RealtimeDeparturesView, context, view) })
                }

                (getChildView(R.id.content_grp) as LinearLayout).addView(panel)
            }
        }
    }

    /**
     * On a successful removal the panel is hidden rather than detached, so the undo in
     * `undoRemoveFavorite` can show the same panel again.
     */
    private fun onFavoriteClicked(favorite: RealtimeFavorite, realtimeDeparturesView: RealtimeDeparturesView, context: Context, view: View) {
        val panel = RealtimeFavoritePanel.fromView(view) ?: return

        RealtimeFavorites.FavoriteEditor.removeFavorite(favorite, object: SnackbarLoadingRequest<List<RealtimeFavorite>>(context, realtimeDeparturesView.getFragment() as SnackbarProvider, realtimeDeparturesView.dialogController, realtimeDeparturesView.offlineSnackbarController) {
            override fun onData(data: List<RealtimeFavorite>) {
                val newFavoriteCount = data.size + 1

                Analytics.AnalyticsEvents.logRealtimeFavoriteRemoved(context, favorite, newFavoriteCount, realtimeDeparturesView.source)

                panel.visibility = View.GONE

                showRemovedSnackbar(realtimeDeparturesView, panel)
            }
        })
    }

    /**
     * Opens the favorites list, tagged with the `TICKET_CHANGE` source for analytics.
     */
    private fun startTicketChange(view: View) {
        view.context.startActivity(ListRealtimeFavoritesFragment.createActivityIntent(view.context, Analytics.AnalyticsEvents.RealtimeFavoriteSource.TICKET_CHANGE))
    }

    /**
     * Same screen as `startTicketChange`, tagged with the `TICKET_CARD` source.
     */
    private fun startTicketCard(view: View) {
        view.context.startActivity(ListRealtimeFavoritesFragment.createActivityIntent(view.context, Analytics.AnalyticsEvents.RealtimeFavoriteSource.TICKET_CARD))
    }

    /**
     * Stores the preference that `renderFavorites` checks, so later renders skip this card.
     */
    private fun hideCardForever(notificationPanel: CardNotificationPanel, view: View) {
        ReservedPrefs.putPrefBoolean("add_favorites_card_do_not_show_again", true, view.context)

        notificationPanel.visibility = View.GONE
    }

    /**
     * Searches this view's hierarchy and caches hits. The cache is never cleared, so it keeps
     * pointing at the views `bind` inflated.
     */
    private fun getChildView(id: Int): View? {
        var view = viewCache[id]

        if (view != null) {
            return view
        }

        view = findViewById<View>(id) ?: return null
        viewCache.put(id, view)

        return view
    }

    /**
     * Runs `FavoriteLoader` on a worker task, with `offlinePageController` handling progress and
     * offline state. The refresh loop starts only when at least one favorite exists.
     */
    private fun fetchFavorites(view: RealtimeDeparturesView) {
        val callback = object: ProgressLoadingRequest<List<RealtimeFavorite>>(view.context, view.offlinePageController) {
            override fun onData(data: List<RealtimeFavorite>) {
                showFavorites(view, data)

                if (!data.isEmpty()) {
                    view.post(RefreshTask())
                }
            }
        }

        workerTask(callback, FavoriteLoader() as (Context) -> List<RealtimeFavorite>)
    }

    private fun showFavorites(view: RealtimeDeparturesView, favorites: List<RealtimeFavorite>) {
        view.renderFavorites(favorites, true)
    }

    /**
     * Hides the list and shows the headline text while a refresh loads or after it fails; a result
     * with `REQUEST_CODE` switches them back.
     */
    private fun showHeadline(view: RealtimeDeparturesView) {
        (view.getChildView(R.id.content_grp) as LinearLayout).visibility = View.GONE
        (view.getChildView(R.id.headline_txt) as TextView).visibility = View.VISIBLE
    }

    // Offers to undo the removal of a favorite stop
    private fun showRemovedSnackbar(view: RealtimeDeparturesView, panel: RealtimeFavoritePanel) {
        // If `SnackbarUtils.make` returns null, no undo is offered and the panel stays hidden.
        val snackbar = SnackbarUtils.make(view.context.getString(R.string.realtime_snackbar_favorite_stop_removed), view.getFragment(), Snackbar.LENGTH_LONG) ?: return

        snackbar.setAction(R.string.undo, View.OnClickListener { undoRemoveFavorite(view, panel, it) })
        view.getFragment().fragmentSnackbar.show(snackbar)
    }

    /**
     * One refresh cycle, posted to this view's handler. Each successful load schedules the next
     * instance, which forms the 30-second loop.
     */
    inner class RefreshTask : Runnable {
        override fun run() {
            val context = getContext() ?: return

            // The dialog helper's fragment must be a `Fragment` for this cast to succeed.
            val fragment = dialogController.fragment as Fragment
            val callback = object : FragmentLoadingRequest<List<RealtimeFavorite>>(context, fragment, dialogController, offlinePageController, REQUEST_CODE) {
                override fun onLoaded(data: List<RealtimeFavorite>) {
                    renderFavorites(data, false)

                    // Stored before posting so onStop() can remove this exact callback and end the
                    // 30-second loop. A load that ends after onStop() does not start it again; the
                    // next onResume() does.
                    removeCallbacks(refreshTask)
                    if (!getFragment().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
                    refreshTask = RefreshTask()

                    // Refresh again in 30 seconds
                    postDelayed(refreshTask, (1000 * 30).toLong())
                }

                override fun showLoading() {
                    showHeadline(this@RealtimeDeparturesView)

                    super.showLoading()
                }

                override fun onStart() {

                }

                override fun onError(e: AppException) {
                    showHeadline(this@RealtimeDeparturesView)

                    super.onError(e)
                }

                override fun onSystemError(systemException: AppServerException) {
                    showHeadline(this@RealtimeDeparturesView)

                    super.onSystemError(systemException)
                }
            }

            // `FavoriteRefresher.instance` runs on a worker task and returns a `Holder`; the
            // callback's `onLoaded` receives the contained list.
            workerTask(callback, FavoriteRefresher.instance as (Context) -> Holder<List<RealtimeFavorite>>)
        }
    }
}
