/*
 * Turns a layout resource id and the root view's tag into the generated binding for the
 * confirm-purchase fragment layout, the one layout registered here. The static table maps that
 * resource id to local index 1, and both getDataBinder overloads look the id up there first,
 * returning null for anything unregistered. The single-view overload then checks the view's tag
 * and builds ConfirmPurchaseBindingImpl, while collectDependencies names the library's base
 * adapters mapper as the one further mapper.
 */
package no.calvadex.mobile;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.binding.ConfirmPurchaseBindingImpl;

public final class AppDataBinderMapper extends DataBinderMapper {
	/**
	 * SparseIntArray.get yields 0 for a missing key, so local indices start at 1 and 0 means the
	 * layout is not handled by this mapper.
	 */
	private static final SparseIntArray layoutIds;

	static {
		final SparseIntArray localSparseIntArray = new SparseIntArray(1);
		layoutIds = localSparseIntArray;
		localSparseIntArray.put(no.akt.aktbillett.R.layout.confirm_purchase_fragment, 1);
	}

	public AppDataBinderMapper() {
	}

	@Override
    public final ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View view, final int layoutId) {
		final int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
			final Object tag = view.getTag();
			// A registered layout whose root view has no tag cannot be matched, so this throws
			// instead of returning null.
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			}
			switch (localizedLayoutId) {
				case 1:
					// The tag has to equal this exact string; a registered layout with any other
					// tag throws IllegalArgumentException.
					if ("layout/confirm_purchase_fragment_0".equals(tag)) {
						return new ConfirmPurchaseBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for confirm_purchase_fragment is invalid. Received: " + tag);
				default:
					return null;
			}
		}
        return null;
	}

	@Override
    public final ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View[] views, final int layoutId) {
        // Returns null when views is null or empty, when the layout is unregistered, or when the
        // first view has a tag; only a registered layout whose first view lacks a tag reaches the
        // throw.
        if (views == null || views.length == 0 || layoutIds.get(layoutId) <= 0 || views[0].getTag() != null) {
			return null;
		}
		throw new RuntimeException("view must have a tag");
	}

	@Override
	public final int getLayoutId(final String tag) {
		// Only the tag of the one bound layout is known; 0 means an unknown layout.
		return "layout/confirm_purchase_fragment_0".equals(tag) ? no.akt.aktbillett.R.layout.confirm_purchase_fragment : 0;
	}

	@Override
	public final String convertBrIdToString(final int localId) {
		// The BR ids of the layout's variables, in the order the binding uses them.
		switch (localId) {
			case 0:
				return "_all";
			case 1:
				return "fragment";
			case 2:
				return "model";
			default:
				return null;
		}
	}

	@Override
    public final List<DataBinderMapper> collectDependencies() {
		final List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		return result;
	}
}
