// The view accessors that the Kotlin Android Extensions plugin generated for layout
// list_purchases_fragment (the plugin no longer exists): findViewById on the ids the app uses.
package kotlinx.android.synthetic.main.list_purchases_fragment.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import no.akt.aktbillett.R
import no.calvadex.mobile.view.module.CardNotificationPanel

val View.purchase_list_grp: RecyclerView get() = findViewById<RecyclerView>(R.id.purchase_list_grp)
val View.card_pnl: CardNotificationPanel get() = findViewById<CardNotificationPanel>(R.id.card_pnl)
val View.status_txt: TextView get() = findViewById<TextView>(R.id.status_txt)
val View.progress_circular: ProgressBar get() = findViewById<ProgressBar>(R.id.progress_circular)
