/*
 * Drives a home-screen widget that lists tickets. Android delivers widget broadcasts to this
 * provider, which rebuilds each widget's RemoteViews and tells the launcher to refetch the list
 * shown in purchase_list_grp. The list rows come from TicketWidgetService, which buildRemoteViews
 * wires in as the remote adapter with one distinct intent per widget. Other code calls
 * requestUpdate to send an update broadcast, and onReceive turns it into a data-changed notice
 * before the base class dispatches onUpdate. Adding the first widget and removing the last one
 * each log an analytics event carrying the current count of valid tickets.
 */
package no.calvadex.mobile.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.lifecycle.LiveData
import androidx.paging.PagedList

import no.akt.aktbillett.R
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.activity.ViewTicketActivity
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.db.query.PurchaseQuery
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.ticket2.ValidStatus
import no.calvadex.mobile.purchase.PurchaseSync
import no.calvadex.mobile.service.ticket.TicketWidgetService
import no.calvadex.mobile.service.ticket.TicketWidgetViewFactory
import no.calvadex.mobile.util.Logger

class TicketWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        val tag = tag
        Logger.logInfo(tag, "TicketWidget receiving intent $intent")

        // An update broadcast only marks the list data stale here; the views themselves are
        // rebuilt when super.onReceive dispatches to onUpdate below.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager

            var appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // Broadcasts without the ids extra fall back to every placed instance of this widget,
            // so none is left showing old rows.
            if (appWidgetIds == null) {
                appWidgetIds = getWidgetIds(context)
                Logger.logDebug(tag, "Missing widget IDs. Fetching all.")
            }

            for (appWidgetId in appWidgetIds) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.purchase_list_grp)
            }
        }

        // This must run last, because the base class routes the intent on to onUpdate, onEnabled,
        // onDeleted and the other callbacks.
        super.onReceive(context, intent)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // The enabled event fires only when exactly one widget is placed, which means the first
        // one.
        if (getWidgetIds(context).size == 1) {
            countValidTickets(context) {
                Analytics.AnalyticsEvents.logTicketWidget(context, true, it)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        // This check runs after the removal, so an empty result means the last widget is gone.
        if (getWidgetIds(context).isEmpty()) {
            countValidTickets(context) {
                Analytics.AnalyticsEvents.logTicketWidget(context, false, it)
            }
        }
    }

    /**
     * Counts ticket purchases, including hidden ones, and hands the count to callback; the count
     * is the size of the paged list at delivery.
     */
    private fun countValidTickets(context: Context, callback: (ticketCount: Int) -> Unit) {
        val query = PurchaseQuery()
        query.purchaseKind = PurchaseQuery.PurchaseKind.TICKETS
        query.products = arrayOf(ValidStatus.VALID)
        query.showHidden = true

        PurchaseSync.queryPurchases(query, object : LocalRequest<LiveData<PagedList<PurchaseWrapper>>>(context) {
            override fun onData(data: LiveData<PagedList<PurchaseWrapper>>) {
                // If the LiveData holds no value yet when the data arrives, the callback is not
                // called at all.
                val list = data.value ?: return
                callback(list.size)
            }

            override fun onError(exception: AppException) {
            }
        })
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            // Each id is registered in the factory's pending widget ids before its views are
            // pushed.
            TicketWidgetViewFactory.getPendingWidgetIds().add(widgetId)
            // Passing false for loading shows the list and hides the loading view.
            val remoteViews = buildRemoteViews(context, widgetId, false)
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        appWidgetManager?.notifyAppWidgetViewDataChanged(appWidgetId, R.id.purchase_list_grp)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    companion object {
        val tag: String = TicketWidgetProvider::class.java.name

        /**
         * Returns an empty array rather than null when the manager reports no ids.
         */
        fun getWidgetIds(context: Context) : IntArray {
            val widgetManager = AppWidgetManager.getInstance(context)
            val widgetCls = ComponentName(context, TicketWidgetProvider::class.java)
            return widgetManager.getAppWidgetIds(widgetCls) ?: intArrayOf()
        }

        fun requestUpdate(context: Context) {
            val tag = tag
            Logger.logInfo(tag, "Requesting widget update")

            val updateIntent = Intent(context, TicketWidgetProvider::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            val appWidgetIds = getWidgetIds(context)
            // With no placed widgets, nothing is broadcast.
            if (appWidgetIds.isEmpty()) return

            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            context.sendBroadcast(updateIntent)
        }

        fun buildRemoteViews(context: Context, widgetId: Int, loading: Boolean) : RemoteViews {
            val widgetService = Intent(context, TicketWidgetService::class.java)
            widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Unique data keeps the adapter intents of different widgets apart
            widgetService.data = Uri.parse(widgetService.toUri(Intent.URI_INTENT_SCHEME))

            val views = RemoteViews(context.packageName, R.layout.ticket_widget)
            views.setRemoteAdapter(R.id.purchase_list_grp, widgetService)
            views.setEmptyView(R.id.purchase_list_grp, R.id.empty_ticket_widget)

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
            // FLAG_MUTABLE lets each row's fill-in intent be merged into the template.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val clickIntent = Intent(context, ViewTicketActivity::class.java)
            // Using widgetId as the request code keeps each widget's PendingIntent separate; for
            // example, widgets 7 and 9 get two intents instead of sharing one.
            val clickPI = PendingIntent.getActivity(context, widgetId, clickIntent, flags)
            views.setPendingIntentTemplate(R.id.purchase_list_grp, clickPI)

            val order = Intent(context, MainActivity::class.java)
            val orderPI = PendingIntent.getActivity(context, widgetId, order, flags)
            views.setOnClickPendingIntent(R.id.buy_btn, orderPI)

            // The loading flag swaps the list for ticket_widget_loading: true hides the list and
            // shows that view, and false does the reverse.
            views.setViewVisibility(R.id.purchase_list_grp, if (loading) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.ticket_widget_loading, if (loading) View.VISIBLE else View.GONE)

            return views
        }
    }
}
