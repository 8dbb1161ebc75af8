package no.calvadex.mobile.activity.fragment

/**
 * Empty action that can be used to fill out a parameter
 */
internal object NoOpPagedListAction : () -> Unit {
    /**
     * Deliberately empty; PagedListCallback uses it on the first load.
     */
    override fun invoke() {
    }
}
