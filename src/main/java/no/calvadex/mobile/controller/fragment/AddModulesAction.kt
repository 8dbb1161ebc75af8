/*
 * A no-argument callback: when invoked, it finds the ticket_machine_modules layout in the stored
 * view and has the purchase modules add themselves into it.
 */
package no.calvadex.mobile.controller.fragment

import android.view.View
import android.widget.LinearLayout
import no.calvadex.mobile.R
import no.calvadex.mobile.feature.purchase.PurchaseModules

class AddModulesAction(modules: PurchaseModules, view: View) : () -> Unit {
    private val modules = modules
    private val view = view
    override fun invoke() {
        val linearLayout = view.findViewById<LinearLayout>(R.id.ticket_machine_modules)
        modules.addModules(linearLayout)
    }
}
