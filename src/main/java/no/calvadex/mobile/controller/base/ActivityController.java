package no.calvadex.mobile.controller.base;

import no.calvadex.mobile.activity.BaseActivity;

/**
 * Base class for controller for {@link BaseActivity}
 */
public abstract class ActivityController {
	/**
	 * Activity that ControllerActivity.setTitle forwards titles to.
	 */
	BaseActivity activity;
}
