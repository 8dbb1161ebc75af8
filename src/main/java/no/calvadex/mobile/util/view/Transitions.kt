package no.calvadex.mobile.util.view

import android.view.ViewGroup
import androidx.transition.TransitionManager

/**
 * Animates the layout changes that [changes] makes inside [group].
 */
object Transitions {
    fun animateChanges(group: ViewGroup, changes: () -> Unit) {
        TransitionManager.beginDelayedTransition(group)
        changes()
    }
}
