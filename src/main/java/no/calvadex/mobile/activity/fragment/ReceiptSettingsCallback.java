/*
 * LoadingCallback created by EmailRegistrationFragment.updateReceiptSettings. When the receipt
 * settings load, it sets the fragment's receipt line to match the selected alternative, or hides
 * the line.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.settings.SettingsCache;
import no.calvadex.mobile.data.callback.LoadingCallback;
import no.calvadex.mobile.util.Locales;

/**
 * Shows the selected email receipt setting once the settings are loaded
 */
public final class ReceiptSettingsCallback extends LoadingCallback
{
    final EmailRegistrationFragment fragment;
    final Context context;

    ReceiptSettingsCallback(Context context,
                            EmailRegistrationFragment fragment,
                            ExceptionDialogHelper errorDialogHelper,
                            OfflineSnackbarController snackController)
    {
        super(context, fragment, errorDialogHelper, snackController);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onDataLoaded(final Object result) {
        // Data that is not a SettingsCache leaves settings null, and then the view is not touched.
        final CachedData data = (CachedData) result;
        SettingsCache settings = data instanceof SettingsCache ? (SettingsCache) data : null;
        // The index check protects the array access below. An out-of-range index leaves the
        // receipt line as it was.
        if (settings != null && settings.getSelectedOrDefaultIndex() < settings.getReceiptAlternatives().length) {
            // Assumes the fragment still has a view when the data arrives.
            TextView textView = fragment.getView().findViewById(R.id.receipt_info);
            // No need to display preference when there are no (other) alternatives.
            if (settings.getSelected().hasSingleAlternative()) {
                textView.setVisibility(View.GONE);
            } else if (settings.getSelected().name.equals("All")) {
                textView.setText(fragment.getString(R.string.receipt_settings_all));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setText(fragment.getString(R.string.receipt_settings_are,
                    settings.getReceiptAlternatives()[settings.getSelectedOrDefaultIndex()]
                        .toLowerCase(Locales.NORWEGIAN_LOCALE)));
                textView.setVisibility(View.VISIBLE);
            }
        }
    }
}
