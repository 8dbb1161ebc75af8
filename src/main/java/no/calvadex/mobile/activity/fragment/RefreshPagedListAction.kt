package no.calvadex.mobile.activity.fragment

/**
 * Invokes the callback of the task's update request when called.
 */
internal class RefreshPagedListAction(private val task: ListPurchasesFragment.UpdateListTask): () -> Unit {
    /**
     * Runs the callback held by the request that started this task.
     */
    override fun invoke() {
        task.request.callback()
    }
}
