// Stands in for the card, Vipps, PayPal and invoice (AfterPay) payment providers behind the app's
// own server. Billing is not done here: every payment answers unpaid / cancelled, and its payment
// page ends at the app's cancel URL. Only code among the tests may switch a payment to paid.
package stubs.mobileservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Billing {
    /** The app's payment WebView finishes on these hosts (PaymentInputFragment). */
    public static final String OK_URL = "https://ok.pay-redirect.example/";
    public static final String CANCEL_URL = "https://cancel.pay-redirect.example/";

    private static volatile boolean allPaid;
    private static final Map<String, Boolean> paidRefs = new ConcurrentHashMap<>();

    private Billing() {
    }

    /**
     * Tests only: makes every payment (payment pages, saved agreements, order completion) answer
     * paid (true) or, as by default, unpaid/cancelled (false). Refused unless called from a test.
     */
    public static void setPaid(boolean paid) {
        checkTestCaller();
        allPaid = paid;
    }

    /** Tests only: sets one payment reference (an order id or an agreement reference) paid or not. */
    public static void setPaid(String paymentRef, boolean paid) {
        checkTestCaller();
        paidRefs.put(paymentRef, paid);
    }

    /** Tests only: back to the default, everything unpaid. */
    public static void reset() {
        checkTestCaller();
        allPaid = false;
        paidRefs.clear();
    }

    static boolean isPaid(String paymentRef) {
        Boolean one = paidRefs.get(paymentRef);
        return one != null ? one : allPaid;
    }

    private static void checkTestCaller() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String c = e.getClassName();
            if (c.startsWith("org.junit.") || c.startsWith("junit.") || c.startsWith("org.apache.maven.surefire.")
                    || c.startsWith("org.robolectric.") || c.startsWith("kotlin.test.")) return;
        }
        throw new IllegalStateException("Billing can only be set to paid by tests");
    }

    /** The page the payment URL shows: it redirects to the app's ok or cancel URL. */
    static String pageRedirect(String paymentRef) {
        return (isPaid(paymentRef) ? OK_URL : CANCEL_URL) + "?ref=" + paymentRef;
    }
}
