package no.calvadex.mobile.activity.fragment

/**
 * Empty action that can be used as a parameter when updating the list to do nothing.
 */
internal object NoOpAction : () -> Unit {
    /**
     * Deliberately empty; callers pass this when an update needs no follow-up.
     */
    override fun invoke() {
    }
}
