/*
 * Handles the result of the agreements load that resetPassword starts. It passes the offline page,
 * the dialog helper, a loading spinner and code 2008 to ViewRequestCallback. On success it picks
 * the default payment method, attaches the stored authentication and starts an agreement payment
 * through the fragment's paymentController.
 */
package no.calvadex.mobile.activity.fragment

import no.akt.aktbillett.R
import no.calvadex.mobile.controller.fragment.DialogCallbacks
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.model.Authentication
import no.calvadex.mobile.model.PaymentData
import no.calvadex.mobile.model.payment.PaymentMethod
import no.calvadex.mobile.request.callback.ViewRequestCallback

class PaymentMethodsCallback(private val fragment:CityBikeFragment, private val authentication: Authentication, offlinePageController: OfflinePageController, exceptionDialogHelper: ExceptionDialogHelper) :
        ViewRequestCallback(offlinePageController as DialogCallbacks, exceptionDialogHelper, R.string.dialog_loading_spinner, 2008, null) {
    override fun <T : Any?> onSuccess(obj: T) {
        // Elements that are not PaymentMethod become null entries. A result that is not a List
        // makes list null, so nothing is started.
        val list: List<PaymentMethod?>? = (obj as? List<*>)?.map { it as? PaymentMethod }
        list?:return
        val paymentData = PaymentData(PaymentMethod.findDefault(list))
        paymentData.authentication = authentication
        fragment.paymentController.startAgreementPayment(paymentData)
    }
}
