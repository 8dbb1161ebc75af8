package no.calvadex.mobile.purchase;

import android.os.Bundle;

import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.loader.DbLoaderCallbacks;
import no.calvadex.mobile.loader.ResultHandler;

/**
 * A loader that refreshes the valid ticket notifications.
 */
public final class ReceiptSummaryLoader extends ValidTicketNotificationServiceManager {
  /**
   * Starts the loader that refreshes the valid ticket notifications.
   *
   * @param provider provider of the loader manager
   * @param handler the result handler
   */
  public static void loadPurchaseDetails(final ContextManagerProvider provider, final ResultHandler handler) {
    // The loader id must differ from other loaders on the same manager; TicketDetailsLoader uses
    // 51.
    final int loaderId = 53;
    provider.getManager().restartLoader(loaderId, null, new DbLoaderCallbacks(provider, handler) {
      @Override
      public final Object loadInBackground(Bundle bundle) {
        return loadSummary();
      }

      private Void loadSummary() {
        // The loader delivers no data; its only work is this refresh, which is passed a null
        // Integer.
        ValidTicketNotificationServiceManager.refresh(context, (Integer) null);
        return null;
      }
    });
  }
}
