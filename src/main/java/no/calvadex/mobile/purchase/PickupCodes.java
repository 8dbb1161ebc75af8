/*
 * Wraps three pickup code server calls as one-argument functions that workerTask runs with a
 * callback: a status refresh, a ticket cancellation and a ticket summary load. Each function gets
 * a Context in invoke and builds its own ClientInfo from it. The status refresh is throttled by a
 * last update time kept in PickupCodePrefs, which it also advances after each request.
 * Cancellation writes the cancel time through PickupCodeHelper, even for some server errors, and
 * then sends the receipt e-mail. The summary load joins the ticket details JSON from the server
 * with product data from ProductCache.
 */
package no.calvadex.mobile.purchase;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import no.calvadex.mobile.api.OrderApi;
import no.calvadex.mobile.api.PickupDetailsRestClient;
import no.calvadex.mobile.api.PickupStatusRestClient;
import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.db.dao.PickupCodeHelper;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.ProductCache;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.pickup.TicketSummary;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.base.PickupCodePrefs;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.util.Logger;

/**
 * Pickup code requests, run as worker tasks.
 */
public final class PickupCodes {

  /**
   * Companion object to expose static fields
   */
  public static final Companion Companion = new Companion();

  private static final String TAG = PickupCodes.class.getName();

  private PickupCodes() {
  }

  public static final String tag() {
    return TAG;
  }

  /** Refreshes the pickup code statuses (the companion's fetchPickupStatuses). */
  public static void refresh(AbstractCallback<Holder<Boolean>> callback) {
    // Both refresh and fetchPickupStatuses delegate to the same companion method, so either entry
    // point gets the same two-minute throttle.
    Companion.fetchPickupStatuses(callback);
  }

  /** Kotlin callers reach the companion's fetchPickupStatuses through the class. */
  public static void fetchPickupStatuses(AbstractCallback<Holder<Boolean>> callback) {
    Companion.fetchPickupStatuses(callback);
  }

  /** Cancels the ticket of a pickup code on a worker thread (Companion.PickupCodeRequest). */
  public static void cancelPickupCode(PickupCodeWrapper wrapper, AbstractCallback<Holder<Unit>> callback) {
    // A new PickupCodeRequest is built per call, so the wrapper it holds belongs to this one
    // cancellation only.
    WorkerTaskKt.workerTask(callback, new Companion.PickupCodeRequest(wrapper));
  }

  /** Loads the ticket details of a pickup code with its products on a worker thread. */
  public static void loadPickupCodeSummary(String pickupCode, AbstractCallback<Holder<TicketSummary>> callback) {
    // The pickup code is checked only inside the task, so an empty code fails in the worker with
    // IllegalArgumentException rather than here.
    WorkerTaskKt.workerTask(callback, new Companion.PickupCodeSummaryLoader(pickupCode));
  }

  public static final class Companion {

    private Companion() {
    }

    /**
     * Fetches the pickup code statuses changed since the last update.
     *
     * @param callback callback receiving the result
     */
    public static void fetchPickupStatuses(AbstractCallback<Holder<Boolean>> callback) {
      // PickupStatusFetcher is a single shared instance with no fields; all state between runs
      // lives in PickupCodePrefs.
      WorkerTaskKt.workerTask(
          callback,
          PickupStatusFetcher.INSTANCE
      );
    }

    /**
     * Cancels the ticket of a pickup code and sends its receipt e-mail.
     */
    public static final class PickupCodeRequest extends Lambda implements Function1 {
      /**
       * Supplies the order id for both the server cancel and the local timestamp update, and is
       * passed to sendEmailReceipt as the purchase to mail.
       */
      final PickupCodeWrapper wrapper;

      @Override
      public final Object invoke(Object p1) {
        // Bridges the untyped Function1 entry to the typed overload; any argument that is not a
        // Context fails the cast.
        return invoke((Context) p1);
      }

      private Holder<Unit> invoke(Context context) {
        try {
          ClientInfo request = ClientInfo.create(context);
          // The server cancel runs first, so the local timestamp is written only after it returns
          // without an exception.
          Holder<Unit> response = OrderApi.Factory.cancelTicket(request, wrapper.getOrderId());

          long dateCanceled = System.currentTimeMillis();
          PickupCodeHelper.PickupCodeOps.updateTimestamps(context, wrapper.getOrderId(), dateCanceled);

          // With notifyOnDenial false, an e-mail rejected with code 932 or 400 is only logged and
          // the cancel still succeeds; other AppServerExceptions from sending land in the catch
          // below, after the timestamp is already stored.
          EmailReceipts.Companion.sendEmailReceipt(context, wrapper, false);
          return response;
        } catch (AppServerException exception) {
          // For codes 1978, 983 and 978 the cancel time is still stored locally; any other code is
          // only logged. Both paths rethrow.
          switch (exception.code) {
            case 1978:
            case 983:
            case 978:
              {
                Long dateCanceledMs;
                // The metadata value is read as whole seconds and scaled to milliseconds, e.g.
                // "90" becomes 90000.
                String dateCanceledStr = exception.metadata.get("DateCanceled");
                if (dateCanceledStr == null) {
                  dateCanceledMs = null;
                } else {
                  dateCanceledMs = (Long.parseLong(dateCanceledStr) * 1000L);
                }
                long saveAt;
                // Without a DateCanceled entry, the device's current time is used instead.
                if (dateCanceledMs == null) {
                  saveAt = System.currentTimeMillis();
                } else {
                  saveAt = dateCanceledMs;
                }
                PickupCodeHelper.PickupCodeOps.updateTimestamps(context, wrapper.getOrderId(), saveAt);
                break;
              }
            default:
              Logger.logInfo(
                  tag(),
                  "Unknown exception. Error code: " + exception.code
              );
              break;
          }

          // The exception is always rethrown, so the callback sees a failure even when the
          // timestamps were updated.
          throw exception;
        }
      }

      public PickupCodeRequest(PickupCodeWrapper wrapper) {
        super(1);
        this.wrapper = wrapper;
      }
    }

    static final class PickupStatusFetcher extends Lambda implements Function1 {

      public static final PickupStatusFetcher INSTANCE = new PickupStatusFetcher();

      @Override
      public final Object invoke(Object p1) {
        Context context = (Context) p1;

        long lastUpdate = PickupCodePrefs.Companion.getLastStatusUpdateMs(context);
        // With lastUpdate 100000 and now 200000, 100000 + 120000 = 220000 is later than now, so
        // the request is skipped.
        long now = System.currentTimeMillis();
        // Skip the request when the statuses were updated less than two minutes ago
        if (lastUpdate + 2 * 60 * 1000 > now) {
          Logger.logInfo(
              tag(),
              "Pickup code statuses have just been updated - cancelling request"
          );
          // The skipped path returns FALSE without contacting the server and without touching the
          // stored update time.
          return new Holder<>(Boolean.FALSE, "Order/GetPrePurchasedTicketStatus/");
        }

        ClientInfo request = ClientInfo.create(context);
        long t = SystemClock.elapsedRealtime();
        // The rest client writes its result into this single slot, which stays FALSE if it sets
        // nothing.
        Boolean[] resultWrapper = new Boolean[] {Boolean.FALSE};
        RestClient client = new PickupStatusRestClient(
            request, "Order/GetPrePurchasedTicketStatus/", resultWrapper);
        // The server expects seconds, and integer division truncates, e.g. 125999 ms becomes 125.
        client.addQueryParam("changedAfter", lastUpdate / 1000L);
        client.sendToServer(RestClient.HttpMethod.GET);
        Thread.yield();
        Logger.logInfo("PickupCodeClient", "Pickup code statuses fetched and updated in database in " + (SystemClock.elapsedRealtime() - t) + "ms");
        Holder<Boolean> response = new Holder<>(resultWrapper[0], "Order/GetPrePurchasedTicketStatus/");
        // The saved value is the time taken before the request, and it is saved even when the
        // result is FALSE; if sendToServer throws, nothing is saved.
        PickupCodePrefs.Companion.setLastStatusUpdateMs(context, now);

        return response;
      }

      PickupStatusFetcher() {
        super(1);
      }
    }

    /**
     * Loads the ticket details of a pickup code together with its products.
     */
    public static final class PickupCodeSummaryLoader extends Lambda implements Function1 {
      final String pickupCode;

      @Override
      public final Object invoke(Object p1) {
        return invoke((Context) p1);
      }

      private Holder<TicketSummary> invoke(Context context) {
        ClientInfo request = ClientInfo.create(context);
        String code = this.pickupCode;
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(code)) {
          throw new IllegalArgumentException("Cannot getPickupCodeSummary without pickup code: " + code);
        }
        // Filled by the rest client; a slot left null means no details, which leads to a null
        // summary below.
        JSONObject[] detailsWrapper = new JSONObject[1];
        new PickupDetailsRestClient(request, "PrePurchasedOrder/GetPrePurchasedTicketDetails/" + code + "/", detailsWrapper)
            .sendToServer(RestClient.HttpMethod.GET);
        Thread.yield();
        Holder<JSONObject> detailsResult = new Holder<>(detailsWrapper[0], "PrePurchasedOrder/GetPrePurchasedTicketDetails/");
        JSONObject details = detailsResult.value;
        Holder<TicketSummary> summary;
        if (details == null) {
          summary = null;
        } else {
          String summaryCode = this.pickupCode;
          try {
            ProductFilter filter = new ProductFilter();
            // The product id comes from the details JSON; a JSONException there is mapped to
            // CodeException 5020.
            filter.addProductId(PickupCodeWrapper.Companion.getPtId(details));
            Holder catalogResult = ProductCache.loadProductsAndActions(context, filter, CacheServiceManager.FetchPolicy.NORMAL_UPDATED);
            // A missing catalog ends the load with a plain AppException instead of returning a
            // partial summary.
            if (catalogResult.value == null) {
              throw new AppException();
            }
            summary = new Holder<>(detailsResult,
                new TicketSummary(summaryCode, details, (CatalogData) catalogResult.value));
          } catch (JSONException exception) {
            throw new CodeException(exception, 5020);
          }
        }

        // The summary is null only when no details arrived; the caller then gets a Holder built
        // from detailsResult with a null value.
        if (summary == null) {
          return new Holder<>(detailsResult, (TicketSummary) null);
        }
        return summary;
      }

      public PickupCodeSummaryLoader(String pickupCode) {
        super(1);
        this.pickupCode = pickupCode;
      }
    }
  }
}
