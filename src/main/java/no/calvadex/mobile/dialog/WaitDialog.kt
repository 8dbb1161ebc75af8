package no.calvadex.mobile.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import no.akt.aktbillett.R

/**
 * A spinner with a message, shown while the app waits for work to finish. The user cannot close
 * it; the code that showed it dismisses it.
 */
class WaitDialog : BaseDialogFragment() {

    companion object WaitDialogFactory {
        /**
         * The same companion under the name Java callers use.
         */
        @JvmField
        val Companion: WaitDialogFactory = this

        @JvmStatic
        fun newInstance(message: CharSequence?): WaitDialog {
            val dialog = WaitDialog()
            dialog.arguments = Bundle().apply { putCharSequence("message", message) }
            return dialog
        }

        @JvmStatic
        fun find(fragmentManager: FragmentManager?): WaitDialog? =
            fragmentManager?.findFragmentByTag(nameOf(WaitDialog::class.java)) as? WaitDialog
    }

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = inflateLayout(activity, R.layout.dialog_wait)
        view.findViewById<TextView>(R.id.message_txt).text = arguments?.getCharSequence("message")
        isCancelable = false
        return AlertDialog.Builder(activity).setView(view).create()
    }
}
