package no.calvadex.mobile.util

import android.app.Activity
import androidx.appcompat.widget.Toolbar

/**
 * The activity's toolbar, as ToolbarHelper.findToolbar finds it.
 */
fun Activity.toolbar(): Toolbar = ToolbarHelper.findToolbar(this)
