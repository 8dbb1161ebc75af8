package no.calvadex.mobile.purchase;

import android.content.Context;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.OrderApi;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.LocalRequest;

public final class ReceiptEmails {

  /**
   * Companion object with static fields
   */
  public static final Companion Companion = new Companion();

  /** Kotlin callers reach the companion's sendReceiptEmail through the class. */
  public static void sendReceiptEmail(EmailAddress email, List<? extends PurchaseWrapper> purchases, LocalRequest<Holder<Unit>> callback) {
    Companion.sendReceiptEmail(email, purchases, callback);
  }

  public static final class Companion {

    private Companion() {
    }

    /**
     * This is a worker task that asks the server to send a receipt for the given purchases.
     */
    static final class ReceiptEmailRequest extends Lambda implements Function1 {
      final EmailAddress email;
      final boolean flag;
      final List<PurchaseWrapper> purchases;

      @Override
      public final Object invoke(Object p1) {
        Context context = (Context) p1;
        ClientInfo request = ClientInfo.create(context);
        return OrderApi.Factory.sendReceipt(request, email, flag, purchases);
      }

      ReceiptEmailRequest(EmailAddress email, List<? extends PurchaseWrapper> purchases) {
        super(1);
        this.email = email;
        // This is always false here. EmailReceipts passes true to the same sendReceipt call.
        this.flag = false;
        // The list is kept as given, not copied, so changes the caller makes before the task runs
        // are sent.
        this.purchases = (List<PurchaseWrapper>) purchases;
      }
    }

    /**
     * Send an e-mail receipt request to the server, asking that it be sent to the given e-mail address.
     *
     * @param email the e-mail address to use
     * @param purchases a list of purchases
     * @param callback a callback to process response
     */
    public static void sendReceiptEmail(EmailAddress email, List<? extends PurchaseWrapper> purchases, LocalRequest<Holder<Unit>> callback) {
      // The request runs as a worker task, and the result or error goes to callback.
      WorkerTaskKt.workerTask(callback, new ReceiptEmailRequest(email, purchases));
    }
  }
}
