/*
 * Builds a 24-hour time-picker dialog set to a start time, optionally limited to purchasable time
 * points, and hands the picked hour and minute back to the fragment that opened it. newInstance
 * sets the initial time, styling and any time restriction. showDialogFor then writes the caller's
 * tag and a request code into the arguments and shows the dialog. The listener installed in
 * onStart calls deliverTime, which finds the caller by tag and passes the result to its
 * onActivityResult.
 */
package no.calvadex.mobile.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import no.akt.aktbillett.R
import no.calvadex.mobile.model.BaseSelection
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase
import no.calvadex.mobile.util.DateUtils
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.util.datetime.toNorwegianMillis

class TimePickerFragment : TimePickerDialog() {

  companion object Factory {
    private val tag = TimePickerFragment::class.java.name

    /**
     * Placeholder callback that initialize requires; the real listener is attached in onStart.
     */
    private fun noOpTimeSet(
      view: TimePickerDialog,
      hour: Int,
      minute: Int,
      second: Int
    ) {
    }

    fun newInstance(
      startTime: Calendar,
      validDateTimes: BaseSelection,
      context: Context
    ): TimePickerFragment {
      val calendar = DateUtils.DateCalculations.calendarForMillis(startTime.toNorwegianMillis())
      val frag = TimePickerFragment().apply {
        // Seconds start at 0, and the final true selects 24-hour mode, so 15:30 shows as hour 15
        // rather than 3.
        initialize(
          ::noOpTimeSet,
          calendar.get(Calendar.HOUR_OF_DAY),
          calendar[Calendar.MINUTE],
          0,
          true
        )
        setOkText(R.string.ok)
        setCancelText(R.string.cancel)
        setOkColor(context.getColor(R.color.secondary_flat))
        setCancelColor(context.getColor(R.color.text_dialog_neg_btn))
        setThemeDark(Locales.isDarkMode(context))
      }
      // Only SpecifiedDateTimesValidForPurchase restricts the times, using the time points it
      // reports for startTime; any other selection leaves all times selectable.
      when (validDateTimes) {
        is SpecifiedDateTimesValidForPurchase -> frag.setSelectableTimes(
          validDateTimes.getAvailableTimepoints(startTime, true)
            .toTypedArray()
        )
        else -> {
        }
      }
      return frag
    }
  }

  /**
   * When arguments is null this returns a new detached Bundle, so callers must assign it back to
   * keep their writes.
   */
  private fun argsOrEmpty() = arguments ?: Bundle()

  fun showDialogFor(targetFragment: Fragment) {
    // Assigning the result keeps the tag under "f" and request code 3016 under "r" even when
    // newInstance left arguments unset.
    arguments = argsOrEmpty().apply {
      putString("f", targetFragment.tag)
      putInt("r", 3016)
    }
    setTargetFragment(targetFragment, 3016)
    try {
      show(targetFragment.parentFragmentManager, targetFragment.javaClass.name)
    } catch (e: IllegalStateException) {
      // An IllegalStateException from show, such as after the manager has saved its state, is
      // logged instead of thrown.
      Logger.logThrowable(Factory.tag, "Could not show dialog", e)
    }
  }

  /**
   * Route the picked time to the calling fragment.
   */
  override fun onStart() {
    // The listener is attached only when isReady() holds, and before super.onStart runs.
    if (isReady()) setOnTimeSetListener { view, hour, minute, second ->
      deliverTime(view, hour, minute, second)
    }
    super.onStart()
  }

  // Give the dialog buttons the theme's selectable background.
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The method returns early only when no context or theme is available.
    val typedValue = TypedValue()
    (context
      ?: return)
      .theme
      ?.resolveAttribute(
        android.R.attr.selectableItemBackground,
        typedValue,
        true
      )
      ?: return
    // Both buttons get the resolved background and 0.02 em letter spacing.
    view.findViewById<Button>(R.id.mdtp_ok).apply {
      setBackgroundResource(typedValue.resourceId)
      letterSpacing = 0.02f
    }
    view.findViewById<Button>(R.id.mdtp_cancel).apply {
      setBackgroundResource(typedValue.resourceId)
      letterSpacing = 0.02f
    }
  }

  /**
   * Return the selected time to the fragment we were called by.
   */
  private fun deliverTime(view: TimePickerDialog, hour: Int, minute: Int, second: Int) {
    // If no fragment with the stored tag is in this manager, the picked time is dropped.
    val caller = parentFragmentManager.findFragmentByTag(argsOrEmpty().getString("f")) ?: return
    val requestCode = argsOrEmpty().getInt("r")

    // Only hour and minute are sent; the seconds value is not delivered, and "returnPackage" is
    // forwarded as stored, or null.
    val intent = Intent().apply {
      putExtra("rhod", hour)
      putExtra("rm", minute)
      putExtra("returnPackage", argsOrEmpty().getBundle("returnPackage"))
    }

    caller
      .onActivityResult(requestCode, Activity.RESULT_OK, intent)
  }
}
