/*
 * Robolectric tests start a payment on PaymentFlowController and check which loader the host's
 * LoaderManager then holds, which tells the save-reference path apart from the payment-state path.
 * Each case uses a fresh ControllerTestHost. The last case feeds a cancelled activity result back
 * and reads what the host recorded.
 */
package no.calvadex.mobile.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.PaymentData;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.payment.PaymentMethod;

/** Which step a new payment starts with, by payment type and agreement. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowControllerTest {
    // Loader ids used by PaymentService: 28 saves a payment reference, 10 asks for a payment state.
    private static final int SAVE_REFERENCE = 28;
    private static final int PAYMENT_STATE = 10;

    /**
     * Builds the method through fromJson with agreements allowed, so only the id and name differ
     * between cases.
     */
    private static PaymentMethod method(int id, String name) throws Exception {
        return PaymentMethod.fromJson(new JSONObject().put("MethodOfPaymentID", id).put("Name", name)
                .put("AllowsPaymentAgreement", true));
    }

    private static PaymentFlowController controller(ControllerTestHost host) {
        // Each controller gets its own error controller and snackbars bound to the host;
        // addController attaches it to the host and returns it.
        ExceptionDialogHelper dialogs = new ExceptionDialogHelper(host, new ErrorMessageController(host.requireContext(), "test"));
        return host.addController(new PaymentFlowController(host, dialogs, new OfflineSnackbarController(host), new SnackbarController()));
    }

    @Test
    public void appAndStoredMethodsSaveAReferenceWhileCardsAskForAnAgreement() throws Exception {
        // A separate host per method keeps one case's loaders out of the next, since both loader
        // ids are looked up on each host's own LoaderManager.
        ControllerTestHost vippsHost = ControllerTestHost.start();
        controller(vippsHost).startPayment(method(66, "VIPPS"));
        assertNotNull(vippsHost.getLoaderManager().getLoader(SAVE_REFERENCE));
        assertNull(vippsHost.getLoaderManager().getLoader(PAYMENT_STATE));

        ControllerTestHost accountHost = ControllerTestHost.start();
        controller(accountHost).startPayment(method(40, "KOLUMBUS"));
        assertNotNull(accountHost.getLoaderManager().getLoader(SAVE_REFERENCE));

        ControllerTestHost cardHost = ControllerTestHost.start();
        PaymentFlowController cards = controller(cardHost);
        cards.startPayment(method(1, "VISA"));
        // A card start marks the flow as in progress and asks for the payment state instead of
        // saving a reference.
        assertTrue(cards.inProgress);
        assertNotNull(cardHost.getLoaderManager().getLoader(PAYMENT_STATE));
        assertNull(cardHost.getLoaderManager().getLoader(SAVE_REFERENCE));
    }

    @Test
    public void agreementOfferForAnAppMethodRestartsFromItsType() throws Exception {
        ControllerTestHost host = ControllerTestHost.start();
        // Starting an agreement payment for this method ends in the same save-reference loader
        // that startPayment picks for it.
        controller(host).startAgreementPayment(new PaymentData(method(66, "VIPPS")));
        assertNotNull(host.getLoaderManager().getLoader(SAVE_REFERENCE));
    }

    @Test
    public void cancelledPaymentPageReportsCancelUnder4073() throws Exception {
        ControllerTestHost host = ControllerTestHost.start();
        PaymentFlowController flow = controller(host);
        // The flow is started first so inProgress is true before the cancel arrives, which makes
        // the final check meaningful.
        flow.startPayment(method(1, "VISA"));
        // Request code 3 with RESULT_CANCELED and no data; the controller reports the cancel to
        // the host under 4073 and clears inProgress.
        flow.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertEquals(4073, host.lastRequestCode);
        assertEquals(Activity.RESULT_CANCELED, host.lastResultCode);
        assertTrue(!flow.inProgress);
    }
}
