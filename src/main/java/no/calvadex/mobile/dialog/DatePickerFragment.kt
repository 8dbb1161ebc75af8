/*
 * Builds a date-picker dialog set to a start date, optionally limited to purchasable dates, and
 * hands the picked date back to the fragment that opened it. newInstance must run first: it sets
 * the initial date, the button styling and the argument bundle holding the start time.
 * showDialogFor then records the caller's tag and a request code in that bundle and shows the
 * dialog on the caller's fragment manager. When a date is picked, the listener installed in
 * onStart calls deliverDate, which finds the caller by tag and passes year, month and day to its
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import no.akt.aktbillett.R
import no.calvadex.mobile.model.BaseSelection
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase
import no.calvadex.mobile.util.DateUtils
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.util.datetime.toNorwegianMillis

class DatePickerFragment : DatePickerDialog() {

  /**
   * When arguments is null this returns a detached Bundle, so writes to it are not kept;
   * newInstance assigns arguments so that showDialogFor's writes land in them.
   */
  val argsOrEmpty get() = arguments ?: Bundle()

  companion object Factory {
    private val tag = DatePickerFragment::class.java.name

    // Placeholder callback that initialize requires; the real listener is attached in onStart.
    private fun noOpDateSet(
      view: DatePickerDialog,
      year: Int,
      month: Int,
      day: Int
    ) {
    }

    fun newInstance(
      startDate: Calendar,
      timesValidForPurchase: BaseSelection,
      context: Context
    ): DatePickerFragment {
      val calendar = DateUtils.DateCalculations.calendarForMillis(startDate.toNorwegianMillis())
      val frag = DatePickerFragment().apply {
        // Initial fields come from a calendar built from the converted millis, so the month
        // follows Calendar.MONTH, where January is 0.
        initialize(
          ::noOpDateSet,
          calendar[Calendar.YEAR],
          calendar[Calendar.MONTH],
          calendar[Calendar.DAY_OF_MONTH]
        )
        setOkText(R.string.ok)
        setCancelText(R.string.cancel)
        setOkColor(context.getColor(R.color.secondary_flat))
        setCancelColor(context.getColor(R.color.text_dialog_neg_btn))
        setThemeDark(Locales.isDarkMode(context))
      }
      // This assignment also gives showDialogFor a bundle to add to.
      frag.arguments = Bundle().apply { putLong("s", startDate.timeInMillis) }
      // Only SpecifiedDateTimesValidForPurchase restricts the days; any other selection leaves the
      // picker's default range.
      when (timesValidForPurchase) {
        is SpecifiedDateTimesValidForPurchase -> frag.setSelectableDays(
          timesValidForPurchase.validDates
            .toTypedArray()
        )
        else -> {
        }
      }
      return frag
    }
  }

  fun showDialogFor(targetFragment: Fragment) {
    // Stores the caller's tag under "f" and request code 3015 under "r", which deliverDate reads
    // back to find the caller and to label the result.
    argsOrEmpty.apply {
      putString("f", targetFragment.tag)
      putInt("r", 3015)
    }
    setTargetFragment(targetFragment, 3015)
    try {
      show(targetFragment.parentFragmentManager, targetFragment.javaClass.name)
    } catch (e: IllegalStateException) {
      Logger.logThrowable(Factory.tag, "Could not show dialog", e)
    }
  }

  /**
   * Route the picked date to the calling fragment.
   */
  override fun onStart() {
    // The listener is attached only when isReady() holds, and before super.onStart runs.
    if (isReady()) setOnDateSetListener { view, year, month, day ->
      deliverDate(view, year, month, day)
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
   * Return the selected date to the fragment we were called by.
   */
  private fun deliverDate(view: DatePickerDialog, year: Int, month: Int, day: Int) {
    // If no fragment with the stored tag is in this manager, the picked date is dropped.
    val caller = parentFragmentManager.findFragmentByTag(argsOrEmpty.getString("f")) ?: return
    val requestCode = argsOrEmpty.getInt("r")

    val intent = Intent().apply {
      putExtra("ry", year)
      putExtra("rm", month)
      putExtra("rd", day)
      // Forwards any bundle stored under "returnPackage" in the arguments, or null if there is
      // none.
      putExtra("returnPackage", argsOrEmpty.getBundle("returnPackage"))
    }

    caller
      .onActivityResult(requestCode, Activity.RESULT_OK, intent)
  }
}
