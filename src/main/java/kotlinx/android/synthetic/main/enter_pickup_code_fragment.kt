// The view accessors that the Kotlin Android Extensions plugin generated for layout
// enter_pickup_code_fragment (the plugin no longer exists): findViewById on the ids the app uses.
package kotlinx.android.synthetic.main.enter_pickup_code_fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import no.akt.aktbillett.R
import no.calvadex.mobile.view.module.FormattedTextInput

val Fragment.focusable_layout_root: View get() = view!!.findViewById<View>(R.id.focusable_layout_root)
val Fragment.pickup_code_input: FormattedTextInput get() = view!!.findViewById<FormattedTextInput>(R.id.pickup_code_input)
val Fragment.next_btn: Button get() = view!!.findViewById<Button>(R.id.next_btn)
val Fragment.download_previous_app_pnl: View get() = view!!.findViewById<View>(R.id.download_previous_app_pnl)
val Fragment.download_cs_pnl: View get() = view!!.findViewById<View>(R.id.download_cs_pnl)
val Fragment.call_cs_link_txt: TextView get() = view!!.findViewById<TextView>(R.id.call_cs_link_txt)
