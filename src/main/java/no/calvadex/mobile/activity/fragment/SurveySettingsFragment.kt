/*
 * Shows the survey settings screen, whose back button finishes the host activity after its exit
 * transition. The companion builds the intent that opens the screen.
 */
package no.calvadex.mobile.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.controller.fragment.FragmentControllerBase

class SurveySettingsFragment : FragmentControllerBase() {

    /**
     * Passed by name as the "EntryPoint" extra from createActivityIntent; this fragment never
     * reads it back.
     */
    enum class EntryPoint {
        CARD,
        SETTINGS
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.survey_settings_fragment, container, false) as ViewGroup
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Button>(ViewIds.back_btn).setOnClickListener {
            // A tap that arrives after the fragment is detached does nothing.
            val activity = activity ?: return@setOnClickListener
            androidx.core.app.ActivityCompat.finishAfterTransition(activity)
        }
    }

    companion object {
        private val TAG = SurveySettingsFragment::class.java.name

        /** Opens the survey settings screen; the entry point goes along as the extra "EntryPoint". */
        fun createActivityIntent(context: android.content.Context, entryPoint: EntryPoint): android.content.Intent =
            android.content.Intent(context, no.calvadex.mobile.activity.SurveySettingsActivity::class.java)
                .putExtra("EntryPoint", entryPoint.name)
    }
}
