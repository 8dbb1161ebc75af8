/*
 * Displays a remaining time as a days, hours, minutes and seconds countdown built from an inflated
 * layout. updateCountdown splits a total of seconds into units, hides the days and hours groups
 * when they lead with zero, and attaches a CountdownPicker subclass to each shown unit's two digit
 * views and ViewFlipper. The counters share this view's daysHidden, hoursHidden and minutesHidden
 * flags: each unit's underflow handler sets its flag only once the larger unit is hidden, and the
 * seconds counter calls onFinished after minutesHidden is set. Only the seconds flipper is started
 * directly; the days, hours and minutes flippers are toggled from callbacks of the next smaller
 * unit.
 */
package no.calvadex.mobile.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.loader.Callback
import no.calvadex.mobile.model.CountdownPicker

/**
 * Built from code with a null attribute set; the nested counters keep a reference to it so they
 * can reach its child views and private flags.
 */
class CountdownView(con: Context) : LinearLayout(con, null) {

    /**
     * Set first in updateCountdown and later by the counters' onUnderflow. A flag is only ever
     * true when the flag for the larger unit is true, so the three form a chain that the seconds
     * counter checks before finishing.
     */
    private var daysHidden: Boolean = false
    private var hoursHidden: Boolean = false
    private var minutesHidden: Boolean = false

    init {
        (con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.ticket_card_time_counter, this, true)
        orientation = LinearLayout.VERTICAL
    }

    fun updateCountdown(totalSeconds: Long, onFinished: () -> Unit) {
        // Hide the colon separators for the countdown
        findViewById<TextView>(ViewIds.min_colon_txt).visibility = View.GONE
        findViewById<TextView>(ViewIds.sec_colon_txt).visibility = View.GONE

        // For 90061 seconds: days is 1 (86400), the remainder 3661 gives hours 1 and minutes 1 (61
        // / 60), and seconds is 1.
        val days = totalSeconds / 86400
        val hours = totalSeconds % 86400 / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60

        // Show the remaining days if needed
        daysHidden = days <= 0
        // For 3599 seconds, days and hours are 0, so daysHidden and hoursHidden are true while
        // minutesHidden stays false because minutes is 59. For 86400 seconds, days is 1, so hours
        // stays shown as 0 even though its value is zero.
        hoursHidden = daysHidden && hours <= 0
        minutesHidden = hoursHidden && minutes <= 0
        findViewById<LinearLayout>(ViewIds.countdown_days_grp).visibility = if (daysHidden) View.GONE else View.VISIBLE
        if (!daysHidden) {
            val daysCount = days.toInt()
            updateDaysText(daysCount)
            findViewById<TextView>(ViewIds.countdown_days_txt).visibility = View.VISIBLE
            // The counter is not kept in a field; its onUnderflow later hides the days group and
            // sets daysHidden.
            DaysCounter(this, days.toInt(), findViewById(ViewIds.countdown_day_A_txt), findViewById(ViewIds.countdown_day_B_txt), findViewById(ViewIds.countdown_days_anim))
            findViewById<ViewFlipper>(ViewIds.countdown_days_anim).inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_in)
            findViewById<ViewFlipper>(ViewIds.countdown_days_anim).outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_out)
        }

        // If hours are hidden, show 0, otherwise start the hours counter
        findViewById<LinearLayout>(ViewIds.countdown_hours_grp).visibility = if (!daysHidden || !hoursHidden) View.VISIBLE else View.GONE
        val hoursTextCallback = Callback<Int> { updateHoursText(it) }
        val daysHoursCount = hours.toInt()
        // Calling the callback once here sets the plural hours label for the starting value; the
        // same callback is handed to HoursCounter below.
        hoursTextCallback.callback(daysHoursCount)
        findViewById<TextView>(ViewIds.countdown_hours_txt).visibility = View.VISIBLE
        if (hoursHidden) {
            // With no days and zero hours no counter is created, so the first digit stays a static "0".
            findViewById<CountdownTextView>(ViewIds.countdown_hour_A_txt).text = "0"
        } else {
            HoursCounter(hoursTextCallback, this, hours.toInt(), findViewById(ViewIds.countdown_hour_A_txt), findViewById(ViewIds.countdown_hour_B_txt), findViewById(ViewIds.countdown_hours_anim))
            findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_in)
            findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_out)
        }

        // If minutes are hidden, show 0, otherwise start the minutes counter
        findViewById<TextView>(ViewIds.countdown_minutes_txt).visibility = View.VISIBLE
        // Minutes and seconds use a fixed short label instead of a quantity-based plural.
        findViewById<TextView>(ViewIds.countdown_minutes_txt).setText(R.string.minutes_short)
        if (minutesHidden) {
            findViewById<CountdownTextView>(ViewIds.countdown_minute_A_txt).text = "0"
        } else {
            // When minutes are shown, its counter toggles the hours flipper after each flip.
            MinutesCounter(this, minutes.toInt(), findViewById(ViewIds.countdown_minute_A_txt), findViewById(ViewIds.countdown_minute_B_txt), findViewById(ViewIds.countdown_minutes_anim))
            findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_in)
            findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_out)
        }

        // Always render the seconds
        findViewById<TextView>(ViewIds.countdown_seconds_txt).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.countdown_seconds_txt).setText(R.string.second_short)
        SecondsCounter(this, onFinished, seconds.toInt(), findViewById(ViewIds.countdown_second_A_txt), findViewById(ViewIds.countdown_second_B_txt), findViewById(ViewIds.countdown_seconds_anim))
        findViewById<ViewFlipper>(ViewIds.countdown_seconds_anim).inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_in)
        findViewById<ViewFlipper>(ViewIds.countdown_seconds_anim).outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_down_out)
        // This is the only flipper started here; the larger units change through the toggles made
        // in the counters' callbacks.
        findViewById<ViewFlipper>(ViewIds.countdown_seconds_anim).startFlipping()
    }

    private fun updateDaysText(daysCount: Int) {
        // The plural form is picked by count, so 1 and 2 can give different day labels.
        val dayPlural = context.resources.getQuantityString(R.plurals.days, daysCount)
        findViewById<TextView>(ViewIds.countdown_days_txt).text = dayPlural
    }

    private fun updateHoursText(hoursCount: Int) {
        val hoursPlural = context.resources.getQuantityString(R.plurals.hours, hoursCount)
        findViewById<TextView>(ViewIds.countdown_hours_txt).text = hoursPlural
    }

    private class DaysCounter internal constructor(private val c: CountdownView, startValue: Int, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 365, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", false, null) {
        override fun onUnderflow() {
            c.findViewById<LinearLayout>(ViewIds.countdown_days_grp).visibility = View.GONE
            c.daysHidden = true
        }
    }

    private class HoursCounter internal constructor(textCallback: Callback<Int>, private val c: CountdownView, startValue: Int, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 23, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", false, textCallback) {

        /**
         * Hours only hide when days are already gone; with days still shown, hours wrapping below
         * zero leaves the group visible.
         */
        override fun onUnderflow() {
            if (c.daysHidden) {
                c.findViewById<LinearLayout>(ViewIds.countdown_hours_grp).visibility = View.GONE
                c.hoursHidden = true
            }
        }

        /**
         * Each completed hours flip switches the days flipper between its two children.
         */
        override fun onFlipDone() {
            // Flip days animation
            c.findViewById<ViewFlipper>(ViewIds.countdown_days_anim).displayedChild = if (c.findViewById<ViewFlipper>(ViewIds.countdown_days_anim).displayedChild == 0) 1 else 0
        }
    }

    private class MinutesCounter internal constructor(private val c: CountdownView, startValue: Int, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 59, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", false, null) {

        /**
         * Minutes are marked hidden only when hours are, which is what lets the seconds counter
         * finish.
         */
        override fun onUnderflow() {
            if (c.hoursHidden) {
                c.minutesHidden = true
            }
        }

        /**
         * Each completed minutes flip switches the hours flipper between its two children.
         */
        override fun onFlipDone() {
            // Flip hours animation
            c.findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).displayedChild = if (c.findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).displayedChild == 0) 1 else 0
        }
    }

    private class HourCounter internal constructor(private val startValue: Int, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 23, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", true, null)

    /**
     * Passes true where the counters created in updateCountdown pass false, and toggles the hours
     * flipper after each flip.
     */
    private class HourWrapCounter internal constructor(private val startValue: Int, private val c: CountdownView, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 59, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", true, null) {

        override fun onFlipDone() {
            // Flip hours animation
            c.findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).displayedChild = if (c.findViewById<ViewFlipper>(ViewIds.countdown_hours_anim).displayedChild == 0) 1 else 0
        }
    }

    private class MinuteWrapCounter internal constructor(private val startValue: Int, private val c: CountdownView, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 59, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", true, null) {

        /**
         * On overflow the minutes flipper switches between its two children.
         */
        override fun onOverflow() {
            c.findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).displayedChild = if (c.findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).displayedChild == 0) 1 else 0
        }
    }

    private class SecondsCounter internal constructor(private val c: CountdownView, private val onFinished: () -> Unit, startValue: Int, v: View, v2: View, viewFlipper: View) : CountdownPicker(startValue, 59, v as CountdownTextView, v2 as CountdownTextView, viewFlipper as ViewFlipper, "%01d", false, null) {

        /**
         * This is where the countdown ends: with minutesHidden set, the seconds flipper stops and
         * onFinished runs; otherwise the minutes display is advanced.
         */
        override fun onUnderflow() {
            // No more minutes left, stop the seconds animation and finish
            if (c.minutesHidden) {
                // Stop animating the seconds
                c.findViewById<ViewFlipper>(ViewIds.countdown_seconds_anim).stopFlipping()
                onFinished.invoke()
            } else {
                // Underflow detected, flip minutes animation
                c.post {
                    // Posting defers the toggle to the view's message queue, so it runs after the
                    // current underflow callback returns instead of inside it.
                    flipMinutesAnimAgain(c)
                }
            }
        }

        /**
         * Child 0 becomes 1 and any other index becomes 0, so a flipper with more children would
         * only ever alternate between the first two.
         */
        private fun flipMinutesAnimAgain(countdown: CountdownView) {
            countdown.findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).displayedChild = if (countdown.findViewById<ViewFlipper>(ViewIds.countdown_minutes_anim).displayedChild == 0) 1 else 0
        }
    }
}
