/*
 * Run by setupRoute after request 4047 returns OK. It finds the ticket_machine_modules layout in
 * the stored view and has the modules add themselves there.
 */
package no.calvadex.mobile.controller.fragment

import android.view.View
import android.widget.LinearLayout
import no.calvadex.mobile.R
import no.calvadex.mobile.feature.purchase.PurchaseModules

class RefreshModulesAction(modules: PurchaseModules, view: View) : () -> Unit {
    private val modules = modules
    private val view = view
    override fun invoke() {
        val linearLayout = view.findViewById<LinearLayout>(R.id.ticket_machine_modules)
        modules.addModules(linearLayout)
    }
}
