/*
 * Runs PaymentAlarms.rescheduleAlarms off the calling thread: refreshAlarms wraps it in a
 * DbLoaderCallbacks and starts that through the provider's manager under loader id 31, with the
 * given handler attached to the loader.
 */
package no.calvadex.mobile.payment;

import android.os.Bundle;

import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.loader.DbLoaderCallbacks;
import no.calvadex.mobile.loader.ResultHandler;

/**
 * Responsible for handling payment notification alarms
 */
public final class PaymentAlarmRefresher extends PaymentAlarms {
    /**
     * Reschedules the local payment reference alarms in a background loader.
     */
    public static void refreshAlarms(final ContextManagerProvider provider, final ResultHandler handler) {
        final DbLoaderCallbacks loaderCallbacks = new DbLoaderCallbacks(provider.getContext(), provider.getManager(), 31, handler) {
            @Override
            public final Object loadInBackground(Bundle bundle) {
                // The work is done only for its side effects, so no value is handed back through
                // the loader.
                rescheduleAlarms(context);
                return null;
            }
        };

        provider.getManager().initLoader(31, null, loaderCallbacks);
    }
}
