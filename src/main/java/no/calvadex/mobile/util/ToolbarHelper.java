package no.calvadex.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.BaseActivity;

public final class ToolbarHelper {

	// Returns the action bar, installing the layout's toolbar first if there is none
	private static androidx.appcompat.app.a_2 ensureActionBar(BaseActivity activity) {
		androidx.appcompat.app.a_2 actionBar = activity.d().a();
		if (actionBar == null) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			activity.d().a(toolbar);
			actionBar = activity.d().a();
		}

		return actionBar;
	}

	public static androidx.appcompat.app.a_2 setupToolbar(BaseActivity activity, int titleResource, boolean showBackButton) {
		// Resource 0 means no title, passed on as null.
		String title = titleResource == 0 ? null : activity.getString(titleResource);
		return setupToolbarTitle(activity, title, showBackButton);
	}

	public static androidx.appcompat.app.a_2 setupToolbarTitle(BaseActivity activity, CharSequence title, boolean showBackButton) {
		activity.setTitle(title);
		androidx.appcompat.app.a_2 actionBar = ensureActionBar(activity);
		actionBar.a(showBackButton);
		// A null title takes the no-argument call instead of passing null through.
		if (title == null) actionBar.a();
		else actionBar.a(title);

		return actionBar;
	}

	public static Toolbar findToolbar(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}

	/**
	 * NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an existing instance
	 * of cls in the task and finishes the activities above it. A null bundle adds no extras.
	 */
	public static Intent createClearTopIntent(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		return intent;
	}

	/**
	 * Does nothing for activities that aren't BaseActivity or have no action bar.
	 */
	public static void handleHomeUp(Activity activity) {
		if (activity instanceof BaseActivity) {
			androidx.appcompat.app.a_2 actionBar = ((BaseActivity)activity).d().a();
			if (actionBar != null) actionBar.d();
		}
	}
}
