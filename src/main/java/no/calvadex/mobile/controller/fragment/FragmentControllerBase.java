/*
 * Hosts a changeable set of controllers and forwards the fragment's lifecycle, result and
 * permission callbacks to each one in registration order. Most callbacks reach controllers before
 * the superclass; onViewCreated is the exception, running super first. Controllers can be added or
 * removed at any time, including from inside one of these callbacks.
 */
package no.calvadex.mobile.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.calvadex.mobile.activity.fragment.TicketFragment;

/**
 * Base fragment with support for controllers.
 */
public class FragmentControllerBase extends TicketFragment {
	/**
	 * Copy-on-write iteration walks a snapshot, so a controller calling removeController or
	 * addController during a callback causes no ConcurrentModificationException; the change
	 * applies from the next callback.
	 */
	private final List<BaseFragmentController> mControllers = new CopyOnWriteArrayList<>();

	public final <T extends BaseFragmentController> T addController(final T controller) {
		mControllers.add(controller);
		return controller;
	}

	public final void removeController(final BaseFragmentController controller) {
		mControllers.remove(controller);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		for (final BaseFragmentController controller : mControllers) {
			controller.onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// controllers have no start callback
		for (final BaseFragmentController controller : mControllers) {
		}
		super.onStart();
	}

	@Override
	public void onPause() {
		for (final BaseFragmentController controller : mControllers) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		for (final BaseFragmentController controller : mControllers) {
			controller.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Controllers get onStop before the fragment's own.
		for (final BaseFragmentController controller : mControllers) {
			controller.onStop();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		for (final BaseFragmentController controller : mControllers) {
			controller.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		for (final BaseFragmentController controller : mControllers) {
			controller.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Every controller receives every result; nothing here filters by request code.
		for (final BaseFragmentController controller : mControllers) {
			controller.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		// Controllers get the request code and grant results only; the permission names are not
		// passed on.
		for (final BaseFragmentController controller : mControllers) {
			controller.onRequestPermissionsResult(requestCode, grantResults);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super so the fragment's view hierarchy is in place before controllers act on
		// it.
		for (final BaseFragmentController controller : mControllers) {
			controller.onViewCreated(view, savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		for (final BaseFragmentController controller : mControllers) {
			controller.onActivityCreated(savedInstanceState);
		}
		super.onActivityCreated(savedInstanceState);
	}
}
