package no.calvadex.mobile.purchase;

import android.content.Context;

import kotlin.collections.CollectionsKt;

import org.apache.commons.validator.routines.EmailValidator;

import no.calvadex.mobile.api.OrderApi;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.settings.SettingsCache;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.util.Logger;

/**
 * Receipt e-mails settings manager
 */
public final class EmailReceipts extends TicketService {

  /**
   * Companion object with static fields
   */
  public static final Companion Companion = new Companion();

  private static final String TAG = EmailReceipts.class.getName();

  private EmailReceipts() {
  }

  public static final String tag() {
    return TAG;
  }

  public static final class Companion {

    private Companion() {
    }

    /**
     * Sends a receipt e-mail for the purchase, given that the receipt settings apply to it
     * and the stored e-mail address is valid.
     *
     * @param context the context
     * @param purchase the purchase to be sent
     * @param notifyOnDenial whether an e-mail rejected by the server is rethrown
     */
    public static void sendEmailReceipt(Context context, PurchaseWrapper purchase, boolean notifyOnDenial) {
      // A cached value that is not a SettingsCache leaves settings null, which skips the send.
      CacheKey key = new CacheKey(CachedData.DataType.RECEIPT_SETTINGS, CacheServiceManager.FetchPolicy.WITH_FALLBACK);
      SettingsCache settings = null;
      Object cached = CacheServiceManager.getCache(context, key, null).value;
      if (cached instanceof SettingsCache) {
        settings = (SettingsCache) cached;
      }
      ClientInfo request = ClientInfo.create(context);

      EmailAddress email = EmailPreferences.readEmailAddress(context);
      // All four conditions must hold. Otherwise the method returns without sending or reporting
      // anything.
      if (purchase.getProductTemplate().sendReceipt && settings != null && settings.appliesTo(purchase)
          && EmailValidator.getInstance().isValid(email.toString())) {
        try {
          OrderApi.Factory.sendReceipt(request, email, true, CollectionsKt.listOf(purchase));
        } catch (AppServerException exception) {
          // Codes 932 and 400 are logged as a rejected address and rethrown only when
          // notifyOnDenial is set. Every other server code is always rethrown.
          switch (exception.code) {
            case 932:
            case 400:
              Logger.logException(tag(), "E-mail not accepted by server", exception);
              if (notifyOnDenial) {
                throw exception;
              }
              break;
            default:
              throw exception;
          }
        }
      }
    }
  }
}
