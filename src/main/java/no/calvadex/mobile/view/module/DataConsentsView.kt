package no.calvadex.mobile.view.module

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import no.akt.aktbillett.R
import no.calvadex.mobile.model.Consent
import no.calvadex.mobile.model.ConsentType

/**
 * A list of consent rows, each a [ClickableRow] with the consent's name, description and a switch
 * showing whether it is approved. The handlers decide what a tap does; they flip the switches.
 */
class DataConsentsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val rows = mutableListOf<Pair<ClickableRow, Consent>>()

    init {
        orientation = VERTICAL
    }

    /**
     * The shown consents, each with approved set from its switch.
     */
    val consents: List<Consent>
        get() = rows.map { (row, consent) -> consent.also { it.approved = row.isSwitchChecked } }

    /**
     * Shows one row per consent of the included types. A tap on the row calls onClick, a tap on
     * its switch calls onToggle.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setup(dataConsents: List<Consent>,
              includedConsentTypes: List<ConsentType>,
              onClick: (ClickableRow, Consent) -> Unit,
              onToggle: (ClickableRow, Consent) -> Unit) {
        removeAllViews()
        rows.clear()
        dataConsents.filter { it.connectedDataType in includedConsentTypes }.forEach { consent ->
            val row = ClickableRow(context)
            row.setLabel(consent.name).setSubLabel(consent.description).setSwitch(consent.approved)
            row.setOnClickListener { onClick(row, consent) }
            // The switch does not flip itself: the handler decides.
            row.findViewById<View>(R.id.row_switch).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) onToggle(row, consent)
                true
            }
            rows += row to consent
            addView(row)
        }
    }

    /**
     * True when consents are shown and all of them are approved.
     */
    fun isConsentGiven(): Boolean = rows.isNotEmpty() && consents.all { it.approved }

    /**
     * True when every required consent is approved (also when none is shown).
     */
    fun hasRequiredConsents(): Boolean = consents.all { !it.required || it.approved }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        rows.forEach { it.first.isEnabled = enabled }
    }

    companion object {
        @JvmStatic
        fun bind(view: DataConsentsView,
                 consents: List<Consent>,
                 includedConsentTypes: List<ConsentType>,
                 onClick: (ClickableRow, Consent) -> Unit,
                 onToggle: (ClickableRow, Consent) -> Unit) =
            view.setup(consents, includedConsentTypes, onClick, onToggle)

        @JvmStatic
        fun setupConsents(view: DataConsentsView,
                          consents: List<Consent>,
                          includedConsentTypes: List<ConsentType>,
                          onClick: (ClickableRow, Consent) -> Unit,
                          onToggle: (ClickableRow, Consent) -> Unit) =
            view.setup(consents, includedConsentTypes, onClick, onToggle)
    }
}
