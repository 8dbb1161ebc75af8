/*
 * Keeps an ordered list of OptionItem entries and round-trips it through a Bundle; getTexts
 * exposes the labels in the same order, so a label's index is also its item's index.
 */
package no.calvadex.mobile.dialog.select;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Object holding options
 */
public final class OptionList implements BundleSerializable {
	public static String optionsKey = "Options";

	List<OptionItem> items = new ArrayList<>();

	public OptionList() {
		super();
	}

	/**
	 * Expects the layout written by toBundle: a count under size and one nested bundle per item
	 * under size0, size1 and so on; a missing count reads as 0 and gives an empty list.
	 */
	public OptionList(Bundle savedInstanceState) {
		this();
		final int size = savedInstanceState.getInt("size");
		for (int i = 0; i < size; i++) {
			items.add(new OptionItem(savedInstanceState.getBundle(sizeKey(i))));
		}
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("size", items.size());
		for (int i = 0; i < items.size(); i++) {
			bundle.putBundle(sizeKey(i), items.get(i).toBundle());
		}
		return bundle;
	}

	private static String sizeKey(int number) {
		return "size".concat(String.valueOf(number));
	}

	public final String[] getTexts() {
		String[] options = new String[items.size()];
		for (int i = 0; i < options.length; i++) {
			options[i] = items.get(i).text;
		}
		return options;
	}
}
