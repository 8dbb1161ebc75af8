// The view accessors that the Kotlin Android Extensions plugin generated for layout
// inspection_dialog (the plugin no longer exists): findViewById on the ids the app uses.
package kotlinx.android.synthetic.main.inspection_dialog.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import no.akt.aktbillett.R

val View.layout_root: View get() = findViewById<View>(R.id.layout_root)
val View.inspection_grp: LinearLayout get() = findViewById<LinearLayout>(R.id.inspection_grp)
val View.qr_code: ImageView get() = findViewById<ImageView>(R.id.qr_code)
val View.animation_view: View get() = findViewById<View>(R.id.animation_view)
val View.inspection_txt: TextView get() = findViewById<TextView>(R.id.inspection_txt)
val View.inspection_code_txt: TextView get() = findViewById<TextView>(R.id.inspection_code_txt)
