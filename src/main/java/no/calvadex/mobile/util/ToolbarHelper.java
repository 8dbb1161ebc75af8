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
	private static androidx.appcompat.app.ActionBar ensureActionBar(BaseActivity activity) {
		androidx.appcompat.app.ActionBar actionBar = activity.getDelegate().getSupportActionBar();
		if (actionBar == null) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			activity.getDelegate().setSupportActionBar(toolbar);
			actionBar = activity.getDelegate().getSupportActionBar();
		}

		return actionBar;
	}

	/** Hides the activity's toolbar (the screen shows no action bar). */
	public static void disableToolbar(Activity activity) {
		Toolbar toolbar = activity == null ? null : findToolbar(activity);
		if (toolbar != null) toolbar.setVisibility(android.view.View.GONE);
	}

	/**
	 * Full-screen dialog mode: the toolbar is installed with a close button in place of the up
	 * arrow. Activities that aren't BaseActivity are left as they are.
	 */
	public static void setupDialogToolbar(Activity activity) {
		if (!(activity instanceof BaseActivity)) return;
		androidx.appcompat.app.ActionBar actionBar = ensureActionBar((BaseActivity) activity);
		if (actionBar == null) return;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
	}

	/** Installs the activity's toolbar as its action bar and leaves the title as it is. */
	public static androidx.appcompat.app.ActionBar setupToolbar(Activity activity) {
		return ensureActionBar((BaseActivity) activity);
	}

	public static androidx.appcompat.app.ActionBar setupToolbar(BaseActivity activity, int titleResource, boolean showBackButton) {
		// Resource 0 means no title, passed on as null.
		String title = titleResource == 0 ? null : activity.getString(titleResource);
		return setupToolbarTitle(activity, title, showBackButton);
	}

	public static androidx.appcompat.app.ActionBar setupToolbarTitle(BaseActivity activity, CharSequence title, boolean showBackButton) {
		activity.setTitle(title);
		androidx.appcompat.app.ActionBar actionBar = ensureActionBar(activity);
		actionBar.setDisplayHomeAsUpEnabled(showBackButton);
		// A null title takes the no-argument call instead of passing null through.
		if (title == null) actionBar.setDisplayShowTitleEnabled(false);
		else actionBar.setTitle(title);

		return actionBar;
	}

	public static Toolbar findToolbar(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}

	/** The name RenewTicketFragment uses for findToolbar. */
	public static Toolbar getToolbar(Activity activity) {
		return findToolbar(activity);
	}

	/**
	 * NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an existing instance
	 * of cls in the task and finishes the activities above it. A null bundle adds no extras.
	 */
	/** The pickup code view's name for createClearTopIntent. */
	public static Intent createIntent(Context context, Class<?> cls, Bundle bundle) {
		return createClearTopIntent(context, cls, bundle);
	}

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
			androidx.appcompat.app.ActionBar actionBar = ((BaseActivity)activity).getDelegate().getSupportActionBar();
			if (actionBar != null) actionBar.collapseActionView();
		}
	}
}
