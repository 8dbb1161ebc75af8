package no.calvadex.mobile.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.AlertInfo;

/**
 * Shows a title, a message and a progress bar from 0 to a total. The caller updates the bar
 * (id progress_bar) and the message while the dialog is open and dismisses it when done.
 */
public class ProgressDialog extends BaseDialogFragment {
    public static ProgressDialog newInstance(AlertInfo info, int total) {
        Bundle args = new Bundle();
        args.putBundle("AlertInfo", info.toBundle());
        args.putInt("total", total);

        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static ProgressDialog find(FragmentManager fragmentManager) {
        return fragmentManager == null ? null
                : (ProgressDialog) fragmentManager.findFragmentByTag(ProgressDialog.class.getName());
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        AlertInfo info = new AlertInfo(getArguments().getBundle("AlertInfo"));
        View view = inflateLayout(getActivity(), R.layout.dialog_progress);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setMax(getArguments().getInt("total"));
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(info.title)
                .setMessage(info.message)
                .setView(view)
                .create();
    }
}
