/*
 * Receives a LiveData of paged purchases from a local request and observes it for the fragment's
 * lifecycle. Every emitted list goes to onListObserverUpdate with suggestions set up and a no-op
 * follow-up action. Load errors go to the fragment's dialog controller with a fixed code.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import no.calvadex.mobile.data.callback.LocalRequest
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.model.room.PurchaseWrapper

/**
 * Observe paged list of purchases and display it on the fragment.
 */
internal class PagedListCallback(
    context: Context,
    private val fragment: ListPurchasesFragment
) : LocalRequest<LiveData<PagedList<PurchaseWrapper>>>(context) {
    override fun onData(data: LiveData<PagedList<PurchaseWrapper>>) {
        // Unlike PagedListObserver, this observer stays registered, so each later change runs the
        // update again.
        data.observe(
            fragment,
            Observer<PagedList<PurchaseWrapper>> { list ->
                fragment.onListObserverUpdate(
                    p = list,
                    setupSuggestions = true,
                    startIntentFunction = NoOpPagedListAction
                )
            }
        )
    }

    override fun onError(exception: AppException) {
        fragment.dialogController.handleExceptionWithDefaults(
            exception,
            3030
        )
    }
}
