/*
 * Builds a list dialog from the DialogText and OptionList bundles in its arguments and reports
 * choices to the target fragment through onActivityResult with the target request code.
 */
package no.calvadex.mobile.dialog.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import no.calvadex.mobile.dialog.BaseDialogFragment;
import no.calvadex.mobile.dialog.DialogText;

public class OptionsDialogFragment extends BaseDialogFragment {
	@NonNull
	@Override
	public final Dialog createDialog(Bundle savedInstanceState) {
		final DialogText dialogText = new DialogText(getArguments().getBundle("DialogText"));
		final OptionList optionList = new OptionList(getArguments().getBundle(OptionList.optionsKey));

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(dialogText.title);
		// Buttons are added only for non-empty texts, so a null or empty positive or negative text
		// leaves that button out.
		if (!TextUtils.isEmpty(dialogText.positiveText)) {
			builder.setPositiveButton(dialogText.positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = resultIntent();
					// The positive button sends RESULT_OK with no selectedIndex extra, which is
					// how a receiver tells it apart from an item pick.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				}
			});
		}
		if (!TextUtils.isEmpty(dialogText.negativeText)) {
			builder.setNegativeButton(dialogText.negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = resultIntent();
					// The negative button reports result code -2 and no index.
					getTargetFragment().onActivityResult(getTargetRequestCode(), -2, intent);
				}
			});
		}

		final OptionsAdapter adapter = new OptionsAdapter(getActivity(), optionList);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = resultIntent();
				// which is the tapped row's position, the same index as in the OptionList items.
				intent.putExtra("selectedIndex", which);
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				OptionsDialogFragment.this.dismiss();
			}
		});

		return builder.create();
	}
}
