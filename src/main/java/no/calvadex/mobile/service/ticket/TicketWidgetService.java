/*
 * When the system asks for a collection view, this service builds a TicketWidgetViewFactory bound
 * to the application context and the incoming intent, from which the factory reads the widget id.
 */
package no.calvadex.mobile.service.ticket;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class TicketWidgetService extends RemoteViewsService {
	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent intent) {
		Intrinsics.checkNotNullParameter(intent, "intent");
		Object companion = TicketWidgetViewFactory.Companion;
		Context applicationContext = getApplicationContext();
		Intrinsics.checkNotNullExpressionValue(applicationContext, "this.applicationContext");
		return (RemoteViewsFactory) new TicketWidgetViewFactory(applicationContext, intent);
	}
}
