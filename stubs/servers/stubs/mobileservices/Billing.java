// Stands in for the card, Vipps, PayPal and invoice (AfterPay) payment providers behind the app's
// own server. Billing is not done here: every payment answers unpaid / cancelled, and its payment
// page ends at the app's cancel URL. Only code among the tests may switch a payment to paid.
package stubs.mobileservices;

import java.util.function.Predicate;

public final class Billing {
    /** The app's payment WebView finishes on these hosts (PaymentInputFragment). */
    public static final String OK_URL = "https://ok.pay-redirect.example/";
    public static final String CANCEL_URL = "https://cancel.pay-redirect.example/";

    /**
     * Whether a payment reference (an order id or an agreement reference) is paid. Every payment
     * answers unpaid; only a test may put another answer here.
     */
    public static volatile Predicate<String> paid = paymentRef -> false;

    private Billing() {
    }

    static boolean isPaid(String paymentRef) {
        return paid.test(paymentRef);
    }

    /** The page the payment URL shows: it redirects to the app's ok or cancel URL. */
    static String pageRedirect(String paymentRef) {
        return (isPaid(paymentRef) ? OK_URL : CANCEL_URL) + "?ref=" + paymentRef;
    }
}
