// The view accessors that the Kotlin Android Extensions plugin generated for layout
// ticket_summary_panel (the plugin no longer exists): findViewById on the ids the app uses.
package kotlinx.android.synthetic.main.ticket_summary_panel.view

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import no.akt.aktbillett.R

val View.ticket_summary_root: ViewGroup get() = findViewById<ViewGroup>(R.id.ticket_summary_root)
val View.banner: View get() = findViewById<View>(R.id.banner)
val View.name_txt: TextView get() = findViewById<TextView>(R.id.name_txt)
val View.valid_txt: TextView get() = findViewById<TextView>(R.id.valid_txt)
val View.zone_txt: TextView get() = findViewById<TextView>(R.id.zone_txt)
val View.travelers_txt: TextView get() = findViewById<TextView>(R.id.travelers_txt)
val View.ic_checked_img: ImageView get() = findViewById<ImageView>(R.id.ic_checked_img)
val View.inspection_btn: TextView get() = findViewById<TextView>(R.id.inspection_btn)
