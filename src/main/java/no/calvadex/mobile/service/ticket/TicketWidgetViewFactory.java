/*
 * Supplies the rows of a home-screen ticket widget. onDataSetChanged loads valid tickets, hidden
 * ones included, into the tickets field, and getCount, getItemId and getViewAt read that list. A
 * null list, either before the first load or after a failed one, gives zero rows. Each load starts
 * a one-second timer that pushes a loading layout to the widget if the load runs long, then
 * cancels it and redraws the widget through TicketWidgetProvider. The static pendingWidgetIds list
 * is shared by all instances, and any id it holds makes getCount run the load itself.
 */
package no.calvadex.mobile.service.ticket;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.purchase.PurchaseList;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.receiver.TicketWidgetProvider;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.Locales;

public final class TicketWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {
	public static final Companion Companion = new Companion((byte) 0);
	private static final String className;

	static {
		String name = TicketWidgetViewFactory.class.getName();
		Intrinsics.checkNotNullExpressionValue((Object) name, "TicketWidgetViewFactory::class.java.name");
		className = name;
		// One static list serves every factory instance in the process, so it is wrapped to make
		// each add, remove and contains call synchronized.
		pendingWidgetIds = (List) Collections.synchronizedList(new ArrayList());
	}

	private final AppWidgetManager getWidgetManager() {
		return (AppWidgetManager) this.widgetManager.getValue();
	}

	/**
	 * Replaced as a whole on each load; null until the first load and after any failed load.
	 */
	private List<? extends TicketWrapper> tickets;
	/**
	 * The AppWidgetManager is resolved from the factory's context on first use and then reused.
	 */
	private final Lazy widgetManager;
	private final Context context;
	private final Intent intent;
	/**
	 * The loading-view timer of the most recent load; it is cancelled both when the next load
	 * starts and when the current one ends.
	 */
	private Timer timer;

	public TicketWidgetViewFactory(Context context, Intent intent) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(intent, "intent");
		this.context = context;
		this.intent = intent;
		final class AppWidgetManagerProvider extends Lambda implements Function0 {
			@Override
			public final Object invoke() {
				return AppWidgetManager.getInstance(TicketWidgetViewFactory.getContext(TicketWidgetViewFactory.this));
			}

			AppWidgetManagerProvider() {
				super(0);
			}
		}
		this.widgetManager = LazyKt.lazy((Function0) new AppWidgetManagerProvider());
	}

	public static final AppWidgetManager widgetManagerOf(TicketWidgetViewFactory factory) {
		return factory.getWidgetManager();
	}

	public static final List getPendingWidgetIds() {
		return pendingWidgetIds;
	}

	public static final Context getContext(TicketWidgetViewFactory factory) {
		return factory.context;
	}

	public static final String getClassName() {
		return className;
	}

	@Override
	public final int getCount() {
		// If this widget's id is still pending, the load runs here so the count reflects fresh
		// data. onDataSetChanged removes the id, so each mark triggers at most one such run.
		if (pendingWidgetIds.contains(getWidgetId())) {
			Logger.logInfo(className, "DataSet fallback update executed");
			onDataSetChanged();
		}
		List list = this.tickets;
		return list == null ? 0 : list.size();
	}

	private final int getWidgetId() {
		// Falls back to 0 when the intent carries no widget id extra.
		return this.intent.getIntExtra("appWidgetId", 0);
	}

	@Override
	public final long getItemId(int i) {
		List list = this.tickets;
		if (list != null) {
			// A null list or an out-of-range position returns 0 instead of throwing.
			if ((0 <= i && i < list.size() ? 1 : 0) != 0) {
				return ((TicketWrapper) list.get(i)).ticket.id;
			}
		}
		return 0;
	}

	@Override
	public final RemoteViews getLoadingView() {
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public final int getViewTypeCount() {
		// Every row is inflated from the single ticket_widget_item layout.
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		// Row ids come from ticket.id, which is what getItemId returns.
		return true;
	}

	@Override
	public final void onCreate() {
	}

	@Override
	public final void onDestroy() {
	}

	@Override
	public final void onDataSetChanged() {
		int intExtra = getWidgetId();
		// The id is removed first, so a getCount arriving during this load does not start a second
		// load for the same widget.
		pendingWidgetIds.remove(Integer.valueOf(intExtra));
		StringBuilder append = new StringBuilder("Running onDataSetChanged for widget ").append(intExtra);
		String str = className;
		Logger.logInfo(str, append.toString());
		Timer timer = this.timer;
		// Cancelling the previous timer keeps an older load from drawing the loading view over
		// this one.
		if (timer != null) {
			timer.cancel();
		}
		Timer timer2 = new Timer();
		final int widgetId = intExtra;
		// Shows the loading view if reading the tickets takes longer than a second
		timer2.schedule((TimerTask) new TimerTask() {
			@Override
			public final void run() {
				Logger.logInfo(TicketWidgetViewFactory.getClassName(), "Reading tickets used more than 1000 ms. Showing loading view.");
				AppWidgetManager widgetManagerOf = TicketWidgetViewFactory.widgetManagerOf(TicketWidgetViewFactory.this);
				int id = widgetId;
				TicketWidgetProvider.Companion companion = TicketWidgetProvider.Companion;
				widgetManagerOf.updateAppWidget(id, TicketWidgetProvider.Companion.buildRemoteViews(TicketWidgetViewFactory.getContext(TicketWidgetViewFactory.this), widgetId, true));
			}

		}, 1000);
		this.timer = timer2;
		long currentTimeMillis = System.currentTimeMillis();
		List list;
		try {
			PurchaseQuery purchaseQuery = new PurchaseQuery();
			purchaseQuery.setPurchaseKind(PurchaseQuery.PurchaseKind.TICKETS);
			// Only purchases of kind TICKETS with VALID status are requested, including hidden
			// ones.
			purchaseQuery.setProducts(new ValidStatus[]{ValidStatus.VALID});
			purchaseQuery.setShowHidden(true);
			PurchaseList.Companion companion = PurchaseList.Companion;
			// filterIsInstance keeps only the TicketWrapper entries and drops any other purchase
			// type.
			list = CollectionsKt.filterIsInstance((Iterable) PurchaseList.Companion.loadPurchases(this.context, purchaseQuery, FetchPolicy.WITH_FALLBACK),
					TicketWrapper.class);
		} catch (Exception e) {
			Logger.logThrowable(className, "Reading tickets failed", e);
			list = null;
		}
		this.tickets = list;
		Timer timer3 = this.timer;
		// If the load took under 1000 ms, this cancel stops the loading view from ever appearing.
		// Otherwise the loading view was already drawn and the update below replaces it.
		if (timer3 != null) {
			timer3.cancel();
		}
		String str3 = className;
		StringBuilder append2 = new StringBuilder();
		List list2 = this.tickets;
		append2.append((list2 == null ? 0 : list2.size())).append(" tickets in source for id ");
		Logger.logInfo(str3, append2.append(intExtra).append(". Spent ").append(System.currentTimeMillis() - currentTimeMillis).append(" ms").toString());
		AppWidgetManager widgetManager = getWidgetManager();
		TicketWidgetProvider.Companion companion2 = TicketWidgetProvider.Companion;
		// The timer calls the same builder with true; passing false here gives the normal layout.
		widgetManager.updateAppWidget(intExtra, TicketWidgetProvider.Companion.buildRemoteViews(this.context, intExtra, false));
	}

	@Override
	public final RemoteViews getViewAt(int i) {
		List<? extends TicketWrapper> list = this.tickets;
		// With no list, the row root is set to visibility 8 (View.GONE), so nothing is shown.
		if (list == null) {
			RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.ticket_widget_item);
			remoteViews.setViewVisibility(R.id.layout_root, 8);
			return remoteViews;
		} else if ((!list.isEmpty()) && i < list.size()) {
			long currentTimeMillis = System.currentTimeMillis();
			TicketWrapper connectionWrapper = (TicketWrapper) list.get(i);
			Bundle appWidgetOptions = getWidgetManager().getAppWidgetOptions(getWidgetId());
			Intrinsics.checkNotNullExpressionValue(appWidgetOptions, "widgetManager.getAppWidgetOptions(getWidgetId())");
			// Reads the widget's minimum width from its options; a missing value reads as 0, which
			// falls into the hidden-button branch below.
			int i2 = appWidgetOptions.getInt("appWidgetMinWidth");
			RemoteViews remoteViews2 = new RemoteViews(this.context.getPackageName(), R.layout.ticket_widget_item);
			remoteViews2.setTextViewText(R.id.name_txt, connectionWrapper.getDescription());
			remoteViews2.setTextViewText(R.id.travelers_txt, connectionWrapper.getTravelersText(", "));
			remoteViews2.setTextViewText(R.id.zone_txt, connectionWrapper.getZoneInfo(this.context, false).toString());
			remoteViews2.setTextViewText(R.id.valid_txt, connectionWrapper.getValidTimeLoose(this.context, currentTimeMillis).toString());
			ViewTicketFragment.Companion companion = ViewTicketFragment.Companion;
			// The host merges this fill-in intent into the collection's click template; the
			// inspection button's intent further down differs only in passing true.
			Intent createIntent = companion.createIntent(this.context, connectionWrapper, false, null);
			createIntent.addFlags(335544320);
			Unit unit = Unit.INSTANCE;
			remoteViews2.setOnClickFillInIntent(R.id.layout_root, createIntent);
			remoteViews2.setViewVisibility(R.id.layout_root, 0);
			// The inspection button is hidden, icon-only or labelled depending on the widget width
			if (0 <= i2 && i2 < 250) {
				remoteViews2.setViewVisibility(R.id.inspection_btn, 8);
			} else if (249 < i2 && i2 < 345) {
				remoteViews2.setViewVisibility(R.id.inspection_btn, 0);
				remoteViews2.setTextViewText(R.id.inspection_btn, "");
				int dpToPx = Locales.dpToPx(this.context, 8);
				remoteViews2.setViewPadding(R.id.inspection_btn, Locales.dpToPx(this.context, 10), dpToPx, Locales.dpToPx(this.context, 6), dpToPx);
			} else {
				remoteViews2.setViewVisibility(R.id.inspection_btn, 0);
				remoteViews2.setTextViewText(R.id.inspection_btn, this.context.getString(R.string.inspection));
				int dpToPx2 = Locales.dpToPx(this.context, 16);
				int dpToPx = Locales.dpToPx(this.context, 8);
				remoteViews2.setViewPadding(R.id.inspection_btn, dpToPx2, dpToPx, dpToPx2, dpToPx);
			}
			ViewTicketFragment.Companion companion2 = ViewTicketFragment.Companion;
			Intent createIntent2 = companion2.createIntent(this.context, connectionWrapper, true, null);
			createIntent2.addFlags(335544320);
			Unit unit2 = Unit.INSTANCE;
			remoteViews2.setOnClickFillInIntent(R.id.inspection_btn, createIntent2);
			Logger.logInfo(className, "Ticket " + connectionWrapper.ticket.id + " in widget updated. Order id " + connectionWrapper.ticket.id);
			return remoteViews2;
		} else {
			// An empty list or a position at or past its end gets a hidden placeholder row and a
			// debug log.
			Logger.logDebug(className, "getViewAt position " + i + ". ticketsWrapped size = " + list.size());
			RemoteViews remoteViews3 = new RemoteViews(this.context.getPackageName(), R.layout.ticket_widget_item);
			remoteViews3.setViewVisibility(R.id.layout_root, 8);
			return remoteViews3;
		}
	}

	/**
	 * Assigned in the static block at the top of the class, together with className.
	 */
	private static final List<Integer> pendingWidgetIds;

	public static final class Companion {
		private Companion() {
		}

		public Companion(byte marker) {
			this();
		}
	}
}
