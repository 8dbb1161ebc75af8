/*
 * Fans the fragment's lifecycle callbacks out to registered controllers, in registration order and
 * before the superclass, and keeps a per-id cache of views found in the fragment's layout. The
 * cache is filled lazily by findCachedView and emptied in onDestroyView, so lookups after a new
 * view is created search the new hierarchy.
 */
package no.calvadex.mobile.controller.fragment;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.calvadex.mobile.activity.fragment.BottomSheetFragmentBase;

/**
 * Base fragment with support for controllers.
 */
public class ControllerFragment extends BottomSheetFragmentBase {
	private final List<BaseFragmentController> controllers = new ArrayList<>();

	/**
	 * Returns its argument typed as the concrete controller, so a field can be assigned and
	 * registered in one expression.
	 */
	public final <T extends BaseFragmentController> T addController(final T controller) {
		controllers.add(controller);
		return controller;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		for (final BaseFragmentController controller : controllers) {
			controller.onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// controllers have no start callback
		for (final BaseFragmentController controller : controllers) {
		}
		super.onStart();
	}

	@Override
	public void onPause() {
		for (final BaseFragmentController controller : controllers) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		for (final BaseFragmentController controller : controllers) {
			controller.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Controllers get onStop before the fragment's own.
		for (final BaseFragmentController controller : controllers) {
			controller.onStop();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		for (final BaseFragmentController controller : controllers) {
			controller.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		for (final BaseFragmentController controller : controllers) {
			controller.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	public Map<Integer, View> viewCache = new LinkedHashMap<>();

	@Override
	public View findCachedView(int id) {
		View view;
		Map<Integer, View> map = this.viewCache;
		view = map.get(id);
		// Only found views are cached: a miss before the view exists or for an absent id returns
		// null without storing anything, so a later call searches again.
		if (view == null) {
			View view2 = getView();
			if (view2 == null) {
				return null;
			}
			View view3 = view2.findViewById(id);
			if (view3 == null) {
				return null;
			}
			map.put(id, view3);
			view = view3;
		}
		return view;
	}

	@Override
	public void clearViews() {
		viewCache.clear();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing after the view is destroyed stops the cache from handing out views of the old
		// hierarchy.
		clearViews();
	}
}
