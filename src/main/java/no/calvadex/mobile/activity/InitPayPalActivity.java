/*
 * Runs a PayPal payment step through the Braintree SDK and hands the outcome back to its caller as
 * an activity result. The caller builds the intent with InitPayPalCompanion.createIntent,
 * supplying a client token, a PaymentMethod and an amount. onCreate reads these back and asks
 * Braintree for either a billing agreement or a one-time authorization. Braintree reports back
 * through the three listener interfaces. A created nonce finishes with RESULT_OK, carrying the
 * nonce, the device data and the caller's returnPackage. Cancel, error or a failed start finish
 * with RESULT_CANCELED.
 */
package no.calvadex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.payment2.PaymentMethod;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;

public final class InitPayPalActivity extends BaseActivity implements BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {
  public static final InitPayPalActivity.InitPayPalCompanion companion = new InitPayPalActivity.InitPayPalCompanion((byte)0);
  private static final String TAG = InitPayPalActivity.class.getName();
  public Map<Integer, View> viewCache = new LinkedHashMap();
  /**
   * Filled asynchronously by the device data callback. If the nonce arrives before that callback
   * runs, the result carries this initial value.
   */
  private String deviceData = "";

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.init_paypal_activity);
    ToolbarHelper.setupToolbar(this, R.string.payment, true);
    // The same "pt" key carries the client token in and the nonce out in
    // onPaymentMethodNonceCreated. A missing token or method throws before the try block, so those
    // two errors do not become a cancelled result.
    String clientToken = this.getIntent().getStringExtra("pt");
    if (clientToken == null) {
      throw new IllegalArgumentException("Missing token");
    } else {
      Bundle bundle = this.getIntent().getBundleExtra("MethodOfPayment");
      PaymentMethod paymentMethod = null;
      if (bundle != null) {
        paymentMethod = PaymentMethod.fromBundle(bundle);
      }

      if (paymentMethod == null) {
        throw new IllegalArgumentException("Missing MethodOfPayment");
      } else {
        // Defaults to 0 when the extra is absent. It is divided by 100 before use, so for example
        // 4500 is sent as "45".
        int amount = this.getIntent().getIntExtra("pc", 0);
        // Requests start only on first creation. After recreation the saved state is non-null, so
        // no second BraintreeFragment or PayPal request is made.
        if (savedInstanceState == null) {
          try {
            BraintreeFragment fragment = BraintreeFragment.newInstance((AppCompatActivity)this, clientToken);
            InitPayPalActivity activity = this;
            // Device data collection runs alongside the PayPal request, and the lambda stores the
            // collected string through onDeviceDataCollected.
            DataCollector.collectDeviceData(fragment, data -> onDeviceDataCollected(activity, data));
            SavedPaymentMethod savedMethod = paymentMethod instanceof SavedPaymentMethod ? (SavedPaymentMethod)paymentMethod : null;

            // A saved method that should be stored needs a billing agreement instead of a single payment
            if (savedMethod != null && savedMethod.savePayment) {
              Logger.logInfo("PaymentType", "Init PayPal for new agreement");
              PayPal.requestBillingAgreement(fragment, new PayPalRequest());
            } else {
              // The one-time payment asks for an authorization in NOK. An amount of 12000 becomes
              // "120" and an absent amount becomes "0".
              String amountStr = String.valueOf(amount / 100);
              Logger.logInfo("PaymentType", "Init PayPal for single payment. Amount: " + amountStr);
              PayPalRequest payPalRequest = new PayPalRequest(amountStr);
              payPalRequest.currencyCode("NOK");
              payPalRequest.intent("authorize");
              PayPal.requestOneTimePayment(fragment, payPalRequest);
            }
          } catch (Exception e) {
            Logger.logThrowable("PaymentType", "Init PayPal failed", e);
            this.setResult(RESULT_CANCELED);
            this.finish();
          }
        }

      }
    }
  }

  private static final void onDeviceDataCollected(InitPayPalActivity activity, String data) {
    activity.deviceData = data;
  }

  @Override
  public final void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
    // The result pairs the nonce under "pt" with the device data under "pdd". It also puts back
    // the "returnPackage" bundle exactly as it was received on the starting intent.
    Intent intent = new Intent();
    intent.putExtra("pt", paymentMethodNonce.getNonce());
    intent.putExtra("pdd", this.deviceData);
    intent.putExtra("returnPackage", this.getIntent().getBundleExtra("returnPackage"));
    this.setResult(RESULT_OK, intent);
    this.finish();
  }

  @Override
  public final void onCancel(int requestCode) {
    this.setResult(RESULT_CANCELED);
    this.finish();
  }

  @Override
  public final void onError(Exception error) {
    // Only ErrorWithResponse carries response text. Other errors are logged with an empty
    // description, and every error ends as a cancel.
    String responseDescription = "";
    if (error instanceof ErrorWithResponse) {
      responseDescription = ((ErrorWithResponse)error).getErrorResponse();
    }

    Logger.logDebug(TAG, "PayPal error: " + error + ". " + responseDescription);
    this.setResult(RESULT_CANCELED);
    this.finish();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Home is treated like a PayPal cancel: RESULT_CANCELED, then finish.
    if (item.getItemId() == android.R.id.home) {
      this.setResult(RESULT_CANCELED);
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  public static final class InitPayPalCompanion {
    /**
     * Builds the extras that onCreate reads: the "pt" token, the "MethodOfPayment" bundle from
     * toBundle and the "pc" amount. It also adds "returnPackage", which
     * onPaymentMethodNonceCreated puts into its result.
     */
    public static Intent createIntent(Context context, String token, PaymentMethod methodOfPayment, int amount, Bundle returnPackage) {
      Intent intent = new Intent(context, InitPayPalActivity.class);
      intent.putExtra("pt", token);
      intent.putExtra("MethodOfPayment", methodOfPayment.toBundle());
      intent.putExtra("pc", amount);
      intent.putExtra("returnPackage", returnPackage);
      return intent;
    }

    private InitPayPalCompanion() {
    }

    public InitPayPalCompanion(byte defaultConstructorMarker) {
      this();
    }
  }
}
