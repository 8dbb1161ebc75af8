package no.calvadex.mobile.util.fragment

import androidx.fragment.app.Fragment
import no.calvadex.mobile.i.datetime.FragmentUtilsKt

/**
 * Whether the fragment is added with a view and an activity (FragmentUtilsKt.isReady).
 */
val Fragment.ready: Boolean get() = FragmentUtilsKt.isReady(this)
