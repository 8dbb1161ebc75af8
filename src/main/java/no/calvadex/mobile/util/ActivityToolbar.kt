package no.calvadex.mobile.util

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import no.akt.aktbillett.R

/**
 * The activity's toolbar (the view with id toolbar, as ToolbarHelper.findToolbar finds it).
 */
fun Activity.toolbar(): Toolbar = findViewById<Toolbar>(R.id.toolbar)
