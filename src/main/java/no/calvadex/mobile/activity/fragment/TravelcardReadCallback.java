/*
 * Callback for the travel card read started by ViewTravelcardFragment. A successful read hands the
 * Inspection to the fragment's drawContent. A failure goes to the fragment's exception dialog
 * helper with REQUEST_CODE_READ_ERROR, and the fragment finishes its activity when that code's
 * result comes back.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.inspection.model.Inspection;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.data.callback.FragmentLoadingRequest;

public final class TravelcardReadCallback extends FragmentLoadingRequest {
    final Context context;
    final ViewTravelcardFragment fragment;


    TravelcardReadCallback(Context context, final ViewTravelcardFragment fragment, ExceptionDialogHelper dialogController, OfflinePageController offlinePageController) {

        // Uses REQUEST_CODE_READ_TRAVELCARD and the card-reading spinner text. The fragment
        // answers that code by reading again on RESULT_OK.
        super(context, fragment, dialogController, offlinePageController, ViewTravelcardFragment.REQUEST_CODE_READ_TRAVELCARD, null, R.string.reading_travelcard_spinner);

        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded(Object data) {
        fragment.drawContent((Inspection) data);
    }

    @Override
    public final void onError(AppException e) {
        ExceptionDialogHelper dialogController = fragment.dialogController;

        // Reads the helper from the fragment's package-private field.
        ExceptionDialogHelper.handleExceptionWithDefaults(dialogController, e, ViewTravelcardFragment.REQUEST_CODE_READ_ERROR, 4);
    }
}
