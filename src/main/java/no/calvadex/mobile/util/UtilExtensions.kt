@file:JvmName("UtilExtensions")

package no.calvadex.mobile.util

import android.app.Activity
import android.content.Context
import android.view.View

// Kotlin forms of the Java helpers in Locales and DateFormats, under the names the Kotlin callers use.

fun View.hideKeyboard() = Locales.hideKeyboard(this)

fun Int.isEnterAction(): Boolean = Locales.isEnterAction(this)

/**
 * Same rule as Locales.isLargeScreen; without an activity the screen counts as small.
 */
fun isScreenAtLeast(activity: Activity?, inches: Double): Boolean =
    activity != null && Locales.isLargeScreen(activity, inches)

/**
 * The time of day of these millis, as DateFormats.formatTimeOnly writes it.
 */
fun Long.formatTimeOnly(context: Context): String = DateFormats.formatTimeOnly(this, context).toString()

// The forms CityBikeFragment, CityBikeUrlLoader and InvoicePaymentRegistrationFragment import.

@JvmName("hideKeyboardOf")
fun hideKeyboard(view: View) = Locales.hideKeyboard(view)

fun Context.isDarkMode(): Boolean = Locales.isDarkMode(this)

fun logDebug(tag: String?, message: String?) = Logger.logDebug(tag, message)

fun logInfo(tag: String?, message: String?) = Logger.logInfo(tag, message)

fun logWarning(tag: String?, message: String?) = Logger.logWarning(tag, message)

fun logThrowable(tag: String?, message: String?, throwable: Throwable?) = Logger.logThrowable(tag, message, throwable)
