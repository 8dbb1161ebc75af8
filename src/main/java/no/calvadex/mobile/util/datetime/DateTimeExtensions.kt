/*
 * Each function passes its receiver to a Java helper as the first argument and returns that
 * helper's result unchanged, adding no logic of its own. The file-level JvmName makes Java callers
 * see these functions as static methods of DateTimeExtensions.
 */
@file:JvmName("DateTimeExtensions")

package no.calvadex.mobile.util.datetime

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.util.Calendar
import no.calvadex.mobile.i.datetime.CalendarUtilsKt
import no.calvadex.mobile.i.datetime.FragmentUtilsKt
import no.calvadex.mobile.i.datetime.TextUtilsKt
import no.calvadex.mobile.i.datetime.ViewGroupKt
import no.calvadex.mobile.i.datetime.ViewPaddingKt

// Kotlin extension forms of the Java helpers in no.calvadex.mobile.i.datetime, under the package
// the Kotlin callers import them from.

fun Fragment.isReady(): Boolean = FragmentUtilsKt.isReady(this)

fun Calendar.toNorwegianMillis(): Long = CalendarUtilsKt.toNorwegianMillis(this)

/**
 * The receiver is nullable, so this can be called on a null string; the helper decides what that
 * yields.
 */
fun String?.parseMillisOrNow(): Long = TextUtilsKt.parseMillisOrNow(this)

fun View.setPaddingTop(paddingPx: Int) = ViewPaddingKt.setPaddingTop(this, paddingPx)

fun View.setPaddingRight(paddingPx: Int) = ViewPaddingKt.setPaddingRight(this, paddingPx)

fun View.setPaddingBottom(paddingPx: Int) = ViewPaddingKt.setPaddingBottom(this, paddingPx)

fun ViewGroup.withoutLayoutTransition(task: () -> Unit) = ViewGroupKt.withoutLayoutTransition(this, task)
