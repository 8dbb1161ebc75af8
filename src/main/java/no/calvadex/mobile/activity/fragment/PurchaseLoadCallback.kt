/*
 * Starts a one-shot list refresh for an update task. The loaded LiveData is observed through a
 * PagedListObserver, which removes itself after the first emission and applies the task's redraw,
 * regular-update and callback settings. Errors go to the fragment's dialog controller with a fixed
 * code.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import androidx.lifecycle.LiveData
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.model.room.PurchaseWrapper
import androidx.paging.PagedList

internal class PurchaseLoadCallback(
    context: Context,
    private val fragment: ListPurchasesFragment,
    private val task: ListPurchasesFragment.UpdateListTask
) : LocalRequest<LiveData<PagedList<PurchaseWrapper>>>(context) {
    override fun onData(data: LiveData<PagedList<PurchaseWrapper>>) {
        data.observe(fragment, PagedListObserver(data, fragment, task))
    }

    override fun onError(exception: AppException) {
        fragment.dialogController.handleExceptionWithDefaults(
            exception,
            3030
        )
    }
}
