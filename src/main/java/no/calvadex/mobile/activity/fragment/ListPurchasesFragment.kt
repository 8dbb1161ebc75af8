/*
 * Shows the device's purchases (tickets, purchase suggestions and pickup codes) in a paged
 * RecyclerView, with swipe-to-delete, a contextual action bar for picking suggestions or invalid
 * purchases, and periodic refreshes. The first load goes through loadListSetObserver into the view
 * model. onListObserverUpdate takes each loaded PagedList, builds the adapter, swipe helper and
 * header decoration once, and hands the list to submitList; after the redraw it schedules a
 * delayed refresh. Refreshes are UpdateListTask runnables posted on the fragment's view and
 * recorded in _listUpdateRequests so that later requests can cancel them. The selection and its
 * source live in pickPurchasesHandler. Dialogs and started activities report back through
 * onActivityResult, keyed by request code, and this drives deletes, receipts and ticket purchases.
 */
package no.calvadex.mobile.activity.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.list_purchases_fragment.view.*
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.MainActivity
import no.calvadex.mobile.activity.adapter.PurchaseAdapter as BasePagedListAdapter
import no.calvadex.mobile.activity.adapter.PurchaseListAdapter
import no.calvadex.mobile.activity.adapter.SummaryActionListener
import no.calvadex.mobile.activity.departure.decoration.HeaderDecoration
import no.calvadex.mobile.activity.adapter.swipe.SwipeDeleteCallback
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.data.callback.SnackbarLoadingRequest
import no.calvadex.mobile.db.dao.TicketQueries
import no.calvadex.mobile.db.query.TicketQuery
import no.calvadex.mobile.model.EmailAddress
import no.calvadex.mobile.model.PickPurchasesHandler
import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.base.MaintenancePrefs
import no.calvadex.mobile.base.UpgradeNotePrefs.UpgradeNotePrefsHelper
import no.calvadex.mobile.preferences.app.prefs
import no.calvadex.mobile.cloudbackup.CloudBackupStore
import no.calvadex.mobile.cloudbackup.EmailPreferences
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.favorites.StatusService
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy as CacheMode
import no.calvadex.mobile.purchase.PickupCodes
import no.calvadex.mobile.purchase.ProductActionAlternativeSource
import no.calvadex.mobile.purchase.ProductActionSource
import no.calvadex.mobile.purchase.NPDSource as PurchaseSource
import no.calvadex.mobile.purchase.PurchaseSync
import no.calvadex.mobile.purchase.PurchaseWrapperSource
import no.calvadex.mobile.purchase.ReceiptEmails
import no.calvadex.mobile.purchase.TicketService
import no.calvadex.mobile.db.dao.TicketDao.TicketQueries as TicketValidity
import no.calvadex.mobile.dialog.ConfirmDialog
import no.calvadex.mobile.dialog.DialogText
import no.calvadex.mobile.dialog.EmailInputDialog
import no.calvadex.mobile.dialog.alert.MaintenanceDialog
import no.calvadex.mobile.pickaction.PickActionBottomSheet
import no.calvadex.mobile.util.ColorFilters
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.analytics.TicketAnalytics.TicketEvents
import no.calvadex.mobile.util.datetime.isReady
import no.calvadex.mobile.util.toolbar
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel
import no.calvadex.mobile.view.module.TicketSummaryPanel
import no.calvadex.mobile.viewmodel.CheckedPurchasesViewModel
import no.calvadex.mobile.viewmodel.PurchasesViewModel

class ListPurchasesFragment : FragmentControllerBase() {

	companion object {
		/**
		 * Log tag for every message this fragment writes; the class name is never null, so the
		 * assertion cannot fail here.
		 */
		val TAG = ListPurchasesFragment::class.java.name!!
		/**
		 * Bundle key under which updateMaintenancePref stores the pending activity intent.
		 */
		private const val ACTIVITY_INTENT = "ai"
		/**
		 * Bundle key for the number of purchases packed into the confirm-delete dialog arguments;
		 * the 3042 result reads it back to know how many indexed entries to unpack.
		 */
		private const val LENGTH = "l"

		/**
		 * Plain intent for MainActivity with no extras.
		 */
		fun createIntent(context: Context): Intent {
			return Intent(context, MainActivity::class.java)
		}

    /**
     * Stamps adapter.lastUpdated, submits the paged list, and attaches the adapter only when the
     * recycler has none, so an existing adapter is never replaced. With forceRedraw the data set
     * is invalidated at once and again in a runnable posted to the view's queue. afterRedraw
     * always runs from a posted runnable, so it runs after the current work on the main thread
     * rather than inline. In both branches afterRedraw runs exactly once.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(recyclerView: RecyclerView, adapter: BasePagedListAdapter<out RecyclerView.ViewHolder>, pagedList: PagedList<PurchaseWrapper>, forceRedraw: Boolean, afterRedraw: () -> Unit) {
      // Save our timestamp
      adapter.lastUpdated = System.currentTimeMillis()
      adapter.submitList(pagedList)
      if (recyclerView.adapter == null) {
        recyclerView.adapter = adapter
      }
      if (forceRedraw) {
        adapter.notifyDataSetChanged()
        recyclerView.post {
          adapter.notifyDataSetChanged()
          afterRedraw()
        }
      } else {
        recyclerView.post {
          afterRedraw()
        }
      }
      Logger.logDebug(TAG, "List has been updated ${if (forceRedraw) {"with"} else {"without"}} force")
		}
	}

	/**
	 * Each UpdateListTask that requestListUpdate has scheduled but that has not yet run, paired
	 * with its request. Entries leave when the task runs or when a later request cancels them.
	 */
	private val _listUpdateRequests = ArrayList<RequestTask>()
	private lateinit var listPurchasesModel: PurchasesViewModel
	/**
	 * Holds the current selection, its source, the list query and the action mode. It is backed by
	 * a fragment-scoped CheckedPurchasesViewModel, so the selection outlives a configuration
	 * change.
	 */
	lateinit var pickPurchasesHandler: PickPurchasesHandler
	internal lateinit var dialogController: ExceptionDialogHelper
	private lateinit var offlineSnackbarController: OfflineSnackbarController
	/**
	 * Created together with the adapter in onListObserverUpdate; swipe-to-delete is switched on
	 * and off by attaching this helper to the recycler or detaching it.
	 */
	private var itemTouchHelper: ItemTouchHelper? = null


	/**
	 * Both controllers are registered before super.onCreate runs; the view models come from
	 * ViewModelProviders scoped to this fragment.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		offlineSnackbarController = addController(OfflineSnackbarController(this))
		dialogController = addController(ExceptionDialogHelper(this, getErrorMessageReader()))
		super.onCreate(savedInstanceState)
		listPurchasesModel = ViewModelProviders.of(this).get(PurchasesViewModel::class.java)
		pickPurchasesHandler = PickPurchasesHandler(ViewModelProviders.of(this).get(CheckedPurchasesViewModel::class.java))
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.list_purchases_fragment, container, false)
		return view
	}

	/**
	 * Runs after the view exists. If the retained selection came from suggestions or invalid
	 * purchases, it reopens the matching action mode and then starts the list load.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Reopen the selection mode that was active before
		when (pickPurchasesHandler.selection.source) {
			PickPurchasesHandler.Source.SUGGESTIONS -> startCABSuggestions()
			PickPurchasesHandler.Source.INVALID -> startCABInvalid()
			else -> {
			}
		}
		loadListSetObserver()

	}

	/**
	 * Starts a load with the WITH_FALLBACK cache mode for the handler's current list query.
	 * Nothing is loaded while the fragment has no context.
	 */
	private fun loadListSetObserver () {
		context?.let {
			listPurchasesModel.getCombinedListSet(pickPurchasesHandler.listQuery, CacheMode.WITH_FALLBACK, PagedListCallback(it, this))
		}
	}

	/**
	 * Shows a loaded list. refreshDelete becomes submitList's forceRedraw. setupUpdateRequest
	 * schedules the next 15 s refresh after the redraw. startIntentFunction runs in both outcomes:
	 * right away for an empty list, and after the redraw otherwise.
	 */
	internal fun onListObserverUpdate(p: PagedList<PurchaseWrapper>, setupSuggestions:Boolean,
                                    refreshDelete : Boolean = true,
                                    setupUpdateRequest : Boolean = true,
                                    startIntentFunction: () -> Unit) {

    // Prevent removed fragments to break something
    if (!isReady()) {
      return
    }
		// no need to update if the list is empty
		// startIntent() will still work
    if (p.isEmpty()) {
      setViewState(ViewState.NO_TICKETS)
      startIntentFunction()
      return
    }

    // A list with rows is shown whichever update brings it: an empty one (the picked suggestions
    // just deleted) may have hidden it after the first observer's last update.
    setViewState(ViewState.TICKET_LIST)

    // Create or display list with items
    val ctx = context ?: return
    // The adapter on the recycler is reused. Only on the first non-empty list are the adapter, its
    // header decoration and the swipe helper created, so the decoration is added once per view.
    var adapter: PurchaseListAdapter? = view!!.purchase_list_grp.adapter as? PurchaseListAdapter
    if (adapter == null) {
      adapter = createListPurchasesAdapter()
      view!!.purchase_list_grp.addItemDecoration(HeaderDecoration(adapter.headerHolder()))
      // Add item touch helper
      itemTouchHelper = ItemTouchHelper(SwipeDeleteCallback(ctx, PurchaseSwipeHandler(adapter, this)))
      // Attaches the swipe helper to the recycler before submitList sets the adapter; the helper
      // does not need an adapter at that point.
      enableSwipeToDelete()
    }
    val adp = adapter
    submitList(view!!.purchase_list_grp, adp, p, refreshDelete) {
      updateHeaderViews(setupSuggestions)
      if (setupUpdateRequest) {
        // 15 * 1000 = 15 000 ms. Because this request is delayed and removes other requests, it
        // cancels every other pending delayed request but no immediate one. From this call site at
        // most one 15 s refresh is pending at a time.
        requestListUpdate(UpdateListRequest(delayMs = 15 * 1000))
      }
      startIntentFunction()
    }

    // Refresh pickup codes when an unused one is listed
    if (p.any { it?.purchaseGroup() == TicketQueries.PurchaseGroup.PICKUP_CODE_UNUSED }) {
      PickupCodes.refresh(PickupCodeRefreshCallback(ctx))
    }
  }

	private fun enableSwipeToDelete() {
		itemTouchHelper?.attachToRecyclerView(view!!.purchase_list_grp)
	}

	/**
	 * Detaches the helper 200 ms later through the recycler's queue. If enableSwipeToDelete runs
	 * within that window, this detach still fires after it.
	 */
	private fun disableSwipeToDelete() {
		// Detach the swipe helper after a short delay
		view!!.purchase_list_grp.postDelayed({
			itemTouchHelper?.attachToRecyclerView(null)
		}, 200)
	}

	/**
	 * While the selection mode is active the header holder loses its target; otherwise it is
	 * attached to the recycler with this fragment.
	 */
	private fun updateHeaderViews(setupSuggestions: Boolean) {

		val adapter = view?.purchase_list_grp?.adapter as? PurchaseListAdapter?
		val holder = adapter?.headerHolder()

		if (pickPurchasesHandler.isActive()) {
			holder?.target = null
		} else {
			holder?.attach(view!!.purchase_list_grp, this)
		}
	}

	/**
	 * The listener routes each adapter event. An inspection tap goes to displayInspectionDialog,
	 * plain taps go to the matching onClick overload, and long presses on tickets, suggestions and
	 * pickup codes go to showCAB, whose result tells the adapter whether the press was consumed.
	 * Without a context no adapter can be built and the method throws IllegalStateException.
	 */
	private fun createListPurchasesAdapter(): PurchaseListAdapter {
    var purchaseListAdapter: PurchaseListAdapter? = null
    val ctx = context
    if (ctx != null) {
      val menuLister = object : SummaryActionListener() {
        override fun onTicketInspectionClick(ticketWrapper: TicketWrapper, ticketSummaryPanel: TicketSummaryPanel) {
          displayInspectionDialog(ticketWrapper)
        }
        override fun onTicketClick(ticketWrapper: TicketWrapper, ticketSummaryPanel: TicketSummaryPanel) {
          onClick(ticketWrapper, ticketSummaryPanel)
        }

        override fun onPurchaseClick(purchaseWrapper: PurchaseWrapper, purchaseSuggestionPanel: PurchaseSuggestionPanel) {
          onClick(purchaseWrapper, purchaseSuggestionPanel)
        }

        override fun onPurchaseLongClick(purchaseWrapper: PurchaseWrapper, purchaseSuggestionPanel: PurchaseSuggestionPanel) : Boolean {
          return showCAB(purchaseWrapper, purchaseSuggestionPanel)
        }

        override fun onPickupCodeClick(pickupCodeWrapper: PickupCodeWrapper, pickupCodeSummaryPanel: PickupCodeSummaryPanel) {
          onClick(pickupCodeWrapper, pickupCodeSummaryPanel)
        }

        override fun onTicketLongClick(ticketWrapper: TicketWrapper, ticketSummaryPanel: TicketSummaryPanel) : Boolean {
          return showCAB(ticketWrapper, ticketSummaryPanel)
        }

        override fun onPickupCodeLongClick(pickupCodeWrapper: PickupCodeWrapper, pickupCodeSummaryPanel: PickupCodeSummaryPanel): Boolean {
          return showCAB(pickupCodeWrapper, pickupCodeSummaryPanel)
        }
      }

      purchaseListAdapter = PurchaseListAdapter(ctx, pickPurchasesHandler, menuLister)
    }

    if (purchaseListAdapter == null) {
      throw IllegalStateException()
    }

		return purchaseListAdapter
	}

	/**
	 * NO_TICKETS shows the status text, hides the spinner and the list, and lets setupNewAppCard
	 * decide the card panel. TICKET_LIST shows only the list and hides the card panel.
	 */
	private fun setViewState(viewState: ViewState) {
		when (viewState) {
			ViewState.NO_TICKETS -> {
				view!!.status_txt.setText(R.string.no_valid_tickets_on_device)
				view!!.status_txt.visibility = View.VISIBLE
				view!!.progress_circular.visibility = View.GONE
				view!!.purchase_list_grp.visibility = View.GONE
				setupNewAppCard()
			}

			ViewState.TICKET_LIST -> {
				view!!.status_txt.visibility = View.GONE
				view!!.progress_circular.visibility = View.GONE
				view!!.purchase_list_grp.visibility = View.VISIBLE
				view!!.card_pnl.visibility = View.GONE
			}
		}
	}

	/**
	 * Every resume asks for an immediate full redraw. Because it is immediate and removes other
	 * requests, it cancels every pending refresh, delayed ones included.
	 */
	override fun onResume() {
		super.onResume()
		requestListUpdate(UpdateListRequest())
	}

	// request and callback wrapper
	data class UpdateListRequest(val completeRedraw: Boolean = true, val delayMs: Long = 0,
                                        val removeOtherRequests: Boolean = true, val startRegularUpdates: Boolean = true,
                                        val callback: () -> Unit = {})

	/**
	 * When run, removes the first recorded entry whose request is equal under data-class equality,
	 * the callback lambda included. It then reloads the list for the handler's current query with
	 * ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE, giving PurchaseLoadCallback this task so that the
	 * request's redraw flag and callback travel with the load.
	 */
	inner class UpdateListTask(val request: UpdateListRequest) : Runnable {
		override fun run() {
			_listUpdateRequests.find { it.request == request }?.let {
				_listUpdateRequests.remove(it)
			}
			if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
				Logger.logDebug(TAG,"State is not resumed. Stopping purchase list refresh.")
			}
			context?.let {
				listPurchasesModel.getCombinedListSet(pickPurchasesHandler.listQuery, CacheMode.ACCEPT_EXPIRED_FALLBACK_ON_LANGUAGE, PurchaseLoadCallback(it, this@ListPurchasesFragment, this), true)
			}
		}

	}

	// Keep references for logic
	class RequestTask(val request: UpdateListRequest, val task: UpdateListTask)

	// Schedules a list update, optionally cancelling the pending ones
	internal fun requestListUpdate(request: UpdateListRequest) {

		/**
		 * Pending tasks are removed from the view's queue and the list. A delayed refresh replaces
		 * only pending refreshes, so an update due now (a tap's, with its callback) still runs.
		 * With no view, tasks are neither posted nor removed but still recorded.
		 */
		if (request.removeOtherRequests) {
			// filter builds a new list, so removing from _listUpdateRequests inside forEach is
			// allowed. Example: with pending A (0 ms) and B (15 000 ms), a new 15 000 ms request
			// removes only B, while a new 0 ms request removes both.
			_listUpdateRequests.filter { request.delayMs == 0L || it.request.delayMs != 0L }.forEach { r ->
				view?.removeCallbacks(r.task)
				_listUpdateRequests.remove(r)
			}
		}

		/**
		 * The task is recorded before it is posted, so a later request can cancel it even while it
		 * is still queued.
		 */
		val task = UpdateListTask(request)
		_listUpdateRequests.add(RequestTask(request, task))

		if (request.delayMs == 0L) {
			view?.post(task)
		} else {
			view?.postDelayed(task, request.delayMs)
		}
	}

  /**
   * While picking, a tap only toggles the ticket's selection. Outside picking, a suggestion ticket
   * starts a purchase through startTicketMachine, and any other ticket logs a view event and opens
   * the ticket screen.
   */
  fun onClick(ticketWrapper: TicketWrapper, ticketSummaryPanel: TicketSummaryPanel) {
    if (pickPurchasesHandler.isActive()){
      pickPurchasesHandler.toggleSelection(ticketWrapper, ticketSummaryPanel)
    } else if (ticketWrapper.groupType == TicketQueries.PurchaseGroup.SUGGESTIONS) {
      startTicketMachine(ticketWrapper)
    } else {
      context?.let {
        TicketEvents.logTicketViewed(it,ticketWrapper)
        startActivity(ViewTicketFragment.createIntent(it, ticketWrapper))
      }
    }
  }

	/**
	 * A suggestion panel either toggles its selection while picking or starts a purchase of the
	 * suggested product.
	 */
	fun onClick(purchaseWrapper: PurchaseWrapper, purchaseSuggestionPanel: PurchaseSuggestionPanel){
    if (pickPurchasesHandler.isActive()){
      pickPurchasesHandler.toggleSelection(purchaseWrapper, purchaseSuggestionPanel)
    } else {
      startTicketMachine(purchaseWrapper)
    }
  }

	/**
	 * A pickup code either toggles its selection while picking or logs a view event and opens the
	 * pickup code screen.
	 */
	fun onClick(pcw: PickupCodeWrapper, pickupCodeSummaryPanel: PickupCodeSummaryPanel) {
		if (pickPurchasesHandler.isActive()){
			pickPurchasesHandler.toggleSelection(pcw, pickupCodeSummaryPanel)
		} else {
			context?.let {
				TicketEvents.logTicketViewed(it, pcw)
				startActivity(ViewPickupCodeFragment.createIntent(it, pcw, null,false))
			}
		}
	}

	/**
	 * Fetches just this ticket by id with NORMAL_UPDATED; the callback gets the ticket as a
	 * bundle. The 4095 result rebuilds a TicketWrapper from its returnPackage and calls this
	 * method again. A fragment that is not ready or has no context does nothing.
	 */
	fun displayInspectionDialog(ticketWrapper: TicketWrapper) {
    // Prevent removed fragments to break something
    if (!isReady()) {
      return
    }
    val ctx = context ?: return
    val q1 = TicketQuery()
    q1.ticketIds = listOf(ticketWrapper.ticket.id)
    TicketService.fetchTickets(q1, CacheMode.NORMAL_UPDATED,
      TicketOpenCallback(ctx, this, ticketWrapper, dialogController, offlineSnackbarController, ticketWrapper.toBundle()).apply {
        handleError(50)
        handleError(1009)
        handleError(904)
      })
	}

	/**
	 * Returns false without changes when picking is already active or when the pressed item is
	 * neither a suggestion nor an invalid purchase, so the adapter does not treat the press as
	 * consumed. Otherwise it records the source and requests an immediate full redraw. That redraw
	 * cancels pending refreshes and carries SuggestionCabAction with the pressed item and row as
	 * its callback.
	 */
	private fun showCAB(purchaseWrapper: PurchaseWrapper, row: PurchaseRow): Boolean {
		if (pickPurchasesHandler.isActive()) {
			// CAB is already showing
			Logger.logDebug(TAG, "CAB is already shown")
			return false
		}
		val source = when (purchaseWrapper.purchaseGroup()) {
			TicketQueries.PurchaseGroup.SUGGESTIONS -> PickPurchasesHandler.Source.SUGGESTIONS
			TicketQueries.PurchaseGroup.PURCHASE_INVALID -> PickPurchasesHandler.Source.INVALID
			else -> {
				return false
			}
		}
    pickPurchasesHandler.setSource(source)

    val cb = SuggestionCabAction(source, this, purchaseWrapper, row)
    requestListUpdate(UpdateListRequest(completeRedraw = true, callback = cb))

    return true
	}

	enum class ViewState {
		NO_TICKETS,
		TICKET_LIST
	}

	/**
	 * Suggestions open with the suggestion menu and invalid purchases open with the invalid menu;
	 * both go through startPickPurchasesMode.
	 */
	internal fun startCABSuggestions() {
		startPickPurchasesMode(PickPurchasesHandler.Source.SUGGESTIONS, R.menu.list_purchases_suggestion_cab_menu)
	}

	internal fun startCABInvalid() {
		startPickPurchasesMode(PickPurchasesHandler.Source.INVALID, R.menu.list_purchases_invalid_cab_menu)
	}

	/**
	 * Does nothing when picking is already active or the fragment has no activity. The action mode
	 * is started on the toolbar, then the source and the mode are stored in pickPurchasesHandler,
	 * and the bottom bar is hidden.
	 */
	private fun startPickPurchasesMode(source: PickPurchasesHandler.Source, menuRes: Int) {
		if (pickPurchasesHandler.isActive()) {
			// CAB is already showing
			return
		}
		val activity = activity ?: return
		val actionMode = activity.toolbar().startActionMode(object : ActionMode.Callback {
			override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
				return when (item.itemId) {
					R.id.menu_delete -> {
						onMenuDeleteClicked()
						true
					}
					R.id.menu_send_receipt -> {
						onMenuSendReceiptClicked()
						true
					}
					R.id.menu_delete_all_expired -> {
						onMenuDeleteAllExpiredClicked()
						true
					}
					else -> false
				}
			}

			// While the action bar is open, swipe-to-delete is detached. The overflow icon is
			// looked up on the decor view 50 ms later and tinted only if it is found.
			override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
				disableSwipeToDelete()
				mode.menuInflater.inflate(menuRes, menu)
				val mainWindow = activity.window
				mainWindow.decorView.postDelayed({
					mainWindow.decorView.findViewById<ImageView>(R.id.toolbar_overflow_icon)?.let {
						ColorFilters.tintImageView(it, R.color.icon_white)
					}
				}, 50)
				ColorFilters.tintMenuIcons(menu, activity)

				Logger.logDebug(TAG, "CAB created")
				return true
			}

			// Sets menu visibility from the current selection. Delete needs at least one item; for
			// INVALID it also needs at least one non-expired ticket, because allExpired is checked
			// at the current time. Example: two invalid items, both expired, hide Delete. Send
			// receipt needs a non-empty selection in which every item has a receipt. Without a
			// context it returns false, so the menu is left as it is.
			override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {

        val now = System.currentTimeMillis()
        val ctx = context ?: return false

				val hasActionableItems = when (pickPurchasesHandler.selection.source) {
					PickPurchasesHandler.Source.INVALID -> {

						if (pickPurchasesHandler.selection.items.isEmpty()) {
							false
						} else {
							!TicketValidity.allExpired(ctx, now, pickPurchasesHandler.selection.items.map { it.ticketId() })
						}
					}
					else -> pickPurchasesHandler.selection.items.isNotEmpty()
				}
				menu.findItem(R.id.menu_delete)?.isVisible = hasActionableItems

				menu.findItem(R.id.menu_send_receipt)?.let { item ->
					item.isVisible = pickPurchasesHandler.selection.items.let {
						if (it.isNotEmpty()) {
							it.all { w -> w.hasReceipt() }
						} else {
							false
						}
					}
				}
				return true
			}

			// Closing the mode re-attaches swipe, clears the source, and requests a full immediate
			// redraw whose callback is CabDismissAction for this activity.
			override fun onDestroyActionMode(mode: ActionMode) {
				enableSwipeToDelete()
				pickPurchasesHandler.setSource(null)
				requestListUpdate(UpdateListRequest(true, callback = CabDismissAction(this@ListPurchasesFragment, activity)))
			}
		})

		pickPurchasesHandler.setSource(source)
		pickPurchasesHandler.actionMode = actionMode
		pickPurchasesHandler.invalidateActionMode()

		(activity as? MainActivity)?.setBottomBarVisibility(false)
	}

	/**
	 * Suggestions are marked deleted at once and can be undone. Invalid purchases first go through
	 * a confirm dialog. Any other source does nothing.
	 */
	fun onMenuDeleteClicked() {
		when(pickPurchasesHandler.selection.source) {
      PickPurchasesHandler.Source.SUGGESTIONS -> {
        // Temporarily remove from view, with undo in CAB
        deleteSuggestionsAndShowUndo(pickPurchasesHandler.selection.items)
      }
      PickPurchasesHandler.Source.INVALID -> {
        displayConfirmDeletePurchasesDialog(pickPurchasesHandler.selection.items)
      }
        else -> {
        }
      }
	  }

    fun onMenuDeleteAllExpiredClicked() {
      displayConfirmDeleteAllExpiredPurchasesDialog()
    }


	/**
	 * With no stored address, the fullscreen email registration opens and its 4078 result sends
	 * the receipts. With an address, the input dialog is prefilled with it and its 3010 result
	 * sends them.
	 */
	private fun onMenuSendReceiptClicked() {
		context?.let {
			var email = EmailPreferences.readEmailAddress(it)
      if (email.isEmpty()) {
        val intent = EmailRegistrationFragment.createFullscreenIntent(it, true)
        startActivityForResult(intent, 4078)
      } else {
        email = EmailPreferences.readEmailAddress(it)
        displayInputEmailDialog(email)
      }
    }
  }

  private fun displayInputEmailDialog(lastKnownEmail: EmailAddress) {
    val dialogText = DialogText().apply {
      setTitle(getString(R.string.send_receipt_singular))
      setMessage(getString(R.string.dialog_enter_email_message_view_ticket))
      positiveText = getString(R.string.send_cap)
      negativeText = getString(R.string.cancel)
    }
    // The prepared text is wrapped in a new DialogText before it is handed to the dialog.
    val dialogn = EmailInputDialog.newInstance(DialogText(dialogText), lastKnownEmail, false)
    dialogn.show(this,
      3010
    )
  }

	/**
	 * Sends receipts for the selected items, so it returns when picking has ended. The spinner
	 * text is singular only when exactly one item is selected.
	 */
	private fun doSendReceipts(toAddress: EmailAddress) {
    if (!pickPurchasesHandler.isActive()) {
      return
    }
    // get the list to send from the cab field
    val ctx = context ?: return
    val items = pickPurchasesHandler.selection.items
    val textSpinner = if (items.size == 1) R.string.sending_receipt_spinner_singular else R.string.sending_receipt_spinner_plural
    ReceiptEmails.sendReceiptEmail(toAddress, items,
      ReceiptSentCallback(ctx, this, items, dialogController, offlineSnackbarController,
      toAddress.toBundle(), textSpinner))
  }

	/**
	 * An empty selection does nothing. toList makes a new list, so later changes to the handler's
	 * selection affect neither what is marked deleted nor the list held by the callback.
	 */
	internal fun deleteSuggestionsAndShowUndo(list: List<PurchaseWrapper>) {
		if (list.isEmpty()) {
			return
		}
    // Work on a copy of the list
    val workingCopy = list.toList()

    // Temporarily remove from view, with undo in CAB
    val ctx = context ?: return
    // Marks the suggestions deleted (true) without removing them for good;
    // undoDeleteSelectedSuggestions marks the same kind of list false.
    PurchaseSync.markSuggestionsDeleted(workingCopy, true,
      DeleteSuggestionsCallback(ctx, this, workingCopy, dialogController, offlineSnackbarController))
	}

	/**
	 * Marks the suggestions as not deleted and, on success, UndoDeleteCallback requests an
	 * immediate list refresh.
	 */
	internal fun undoDeleteSelectedSuggestions(list: List<PurchaseWrapper>) {
		// check to see if CAB is closed
		if (pickPurchasesHandler.isActive()) {
			return
		}
		context?.let {
			PurchaseSync.markSuggestionsDeleted(list, false,
        UndoDeleteCallback(it, this, dialogController, offlineSnackbarController))
		}
	}

	internal fun displayConfirmDeletePurchasesDialog(list: List<PurchaseWrapper>) {
    val confirmDeleteDialog = ConfirmDialog.newInstance(DialogText(DialogText().apply {
      setTitle(getString(R.string.delete))
      setMessage(getString(if (list.size == 1)
        R.string.confirm_delete_ticket_singular
      else
        R.string.confirm_delete_ticket_plural))
      positiveText = getString(R.string.delete)
      negativeText = getString(R.string.cancel)
    }))
    // The selected purchases are passed through the dialog and returned in the result
    val bundle = Bundle()
    // Example: two purchases are stored under bundlePrefix()+"0" and bundlePrefix()+"1" with
    // LENGTH = 2; the 3042 result walks indices 0 until 2 and skips any missing entry.
    list.forEachIndexed { index, ticket ->
      bundle.putBundle(PurchaseWrapper.bundlePrefix() + index, ticket.toBundle())
    }
    bundle.putInt(LENGTH, list.size)
    confirmDeleteDialog.withArguments(bundle).show(this, 3042)
  }

	/**
	 * Only offered while picking. The dialog's 3006 result triggers doDeleteAllExpiredPurchases,
	 * which checks picking again.
	 */
	private fun displayConfirmDeleteAllExpiredPurchasesDialog() {
		if (!pickPurchasesHandler.isActive()) {
			return
		}
		val confirmDeleteDialog = ConfirmDialog.newInstance(DialogText(DialogText().apply {
			setTitle(getString(R.string.delete))
			setMessage(getString(R.string.confirm_delete_expired_tickets))
			positiveText = getString(R.string.delete)
			negativeText = getString(R.string.cancel)
		}))
		confirmDeleteDialog.show(this, 3006)
	}

	private fun doDeletePurchases(list: List<PurchaseWrapper>) {
		val ctx = context ?: return
		PurchaseSync.deletePurchases(list, DeleteConfirmationCallback(ctx, this, list, dialogController, offlineSnackbarController))
	}

	private fun doDeleteAllExpiredPurchases() {
    if (!pickPurchasesHandler.isActive()) {
      return
    }
		val ctx = context ?: return
		PurchaseSync.deleteAllExpired(PickHandlerResetCallback(ctx, this, dialogController, offlineSnackbarController))
	}

	/**
	 * Queries the purchase for a listed suggestion, tagged with LISTED_SUGGESTION as its origin;
	 * the callback gets the suggestion as a bundle.
	 */
	private fun startTicketMachine(purchaseWrapper: PurchaseWrapper) {
		val ctx = context ?: return
		val source = PurchaseWrapperSource(purchaseWrapper, PurchaseSource.LISTED_SUGGESTION)
		PurchaseSync.queryPurchases(source, TicketMachineCallback(ctx, this, dialogController, offlineSnackbarController, purchaseWrapper.toBundle()).apply {
			handleError(50)
			handleError(1009)
			handleError(904)
		})
	}

	/**
	 * A PICKUP_CODE action uses the alternative product source, and every other type uses the
	 * plain one; both are tagged FRONT_BUTTON.
	 */
	private fun startTicketMachine(actionDef: ActionDef, actionType: PickActionBottomSheet.ActionType) {
		val ctx = context ?: return
		val source = if (actionType == PickActionBottomSheet.ActionType.PICKUP_CODE) {
			ProductActionAlternativeSource(actionDef, PurchaseSource.FRONT_BUTTON)
		} else {
			ProductActionSource(actionDef, PurchaseSource.FRONT_BUTTON)
    }

		PurchaseSync.queryPurchases(source, ActionDefTicketMachineCallback(ctx, this, dialogController, offlineSnackbarController, actionDef.toBundle()).apply {
			handleError(50)
			handleError(1009)
			handleError(904)
		})
  }

  // Show update dialog, maintenance dialog or intent
	internal fun startTicketMachine(intent: Intent) {
		context?.let {ctx ->
			if (UpgradeNotePrefsHelper.isUpgradeRequired(ctx)) {
				dialogController.showUpgradeDialog(false)
			} else {
				var expectedMaintenance = MaintenancePrefs.getExpectedWorkingAt(ctx)
				if (expectedMaintenance != 0L && expectedMaintenance > System.currentTimeMillis()) {
					MaintenanceDialog.newInstance(ctx).show(this, 3009)
				} else if (expectedMaintenance != 0L) {
					// Refresh maintenance
					updateMaintenancePref(intent)
				} else {
					startActivity(intent)
				}
			}
		}
	}

	/**
	 * Checks the service status. The pending intent is parcelled into the callback's bundle under
	 * ACTIVITY_INTENT and also kept on the callback, which on success clears maintenance and calls
	 * startTicketMachine again.
	 */
	private fun updateMaintenancePref(intent: Intent) {
		context?.let { ctx ->
			val bundle = Bundle()
			bundle.putParcelable(ACTIVITY_INTENT, intent)
			StatusService.checkStatus(UpdateMaintenanceCallback(ctx, this, bundle, intent, dialogController, offlineSnackbarController).apply {
				handleError(50)
				handleError(1009)
				handleError(904)
			})
		}
	}

	/**
	 * Dispatches on request code. super.onActivityResult is always called afterwards, including
	 * for codes handled here.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		Logger.logDebug(TAG, "Got activityResult requestCode $requestCode and resultCode: $resultCode")

		when (requestCode) {
			3006 -> {
				if (resultCode == Activity.RESULT_OK) {
					doDeleteAllExpiredPurchases()
				}
			}
			// Switches the night mode to follow the system whatever the result.
			3025 -> {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
			}
			// Finishes the host activity whatever the result.
			3030 -> {
				activity?.finish()
			}
			// On OK the purchases packed by displayConfirmDeletePurchasesDialog are unpacked from
			// returnPackage and deleted. On cancel the list is refreshed only when picking is no
			// longer active.
			3042 -> {
				if (resultCode == Activity.RESULT_OK) {
					// delete requested in PurchaseInvalidCab
					val bPackage = data?.getBundleExtra("returnPackage")
					val list = bPackage?.let {
						(0 until it.getInt(LENGTH)).mapNotNull { i ->
							it.getBundle(PurchaseWrapper.bundlePrefix() + i)?.let { wrapper -> PurchaseWrapper.fromBundle(wrapper) }
						}
					}
					list?.let {
						doDeletePurchases(list)
					}
				} else {
					// refresh list
					if (!pickPurchasesHandler.isActive()) {
						requestListUpdate(UpdateListRequest())
					}
				}
			}
			3051 -> {
				if (resultCode == Activity.RESULT_OK) {
					val actionDef = data?.getBundleExtra("ActionDef")?.let { ActionDef(it) } ?: return
					// The action type arrives as an ordinal with 0 as its default and is mapped
					// back through values().
					val typeIndex = data!!.getIntExtra(PickActionBottomSheet.ActionType.extraKey(), 0)
					startTicketMachine(actionDef, PickActionBottomSheet.ActionType.values()[typeIndex])
				}
			}
			4076 -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					data.getBundleExtra("returnPackage")?.let { bundle ->
						startTicketMachine(PurchaseWrapper.fromBundle(bundle))
					}
				}
			}
			4078 -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					doSendReceipts(EmailAddress(data.getBundleExtra(EmailAddress.BUNDLE_KEY)))
				}
			}
			4095 -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					data.getBundleExtra("returnPackage")?.let { bundle ->
						displayInspectionDialog(TicketWrapper(bundle))
					}
				}
			}
			3010 -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					doSendReceipts(EmailAddress(data.getStringExtra("resultEmail")))
				}
			}
			// Restarts the initial list load whatever the result.
			3011 -> {
				loadListSetObserver()
			}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * Chooses the card shown under the no-tickets message. First comes a restore offer, when
	 * restore was never dismissed and a restorable cloud device exists. Next, when the statistics
	 * card is hidden and the cache is accepted, comes an upgrade-required or upgrade-recommended
	 * note, or no card. Otherwise comes the statistics card.
	 */
	private fun setupNewAppCard() {
		context?.let { ctx ->
			view!!.card_pnl.let {
				if (!prefs("restoreChecked", ctx, false) &&
						CloudBackupStore.loadCloudDevices(ctx).hasRestorableDevice(ctx)) {
					with(it) {
						setTitle(getString(R.string.card_display_restore_title))
						setMessage(getString(R.string.card_display_restore_text, getString(R.string.app_name)))
						setButtons(R.string.card_display_restore_posBtn, R.string.do_not_show_again)
						setOnPositiveClick(View.OnClickListener {
							startActivity(ListRestoreFragment.createActivityIntent(ctx))
							view!!.card_pnl.visibility = View.GONE
						})
						setOnNegativeClick(View.OnClickListener {
							// Stores restoreChecked as true, so the read above skips the restore
							// card from then on.
							prefs("restoreChecked", true, ctx)
							view!!.card_pnl.visibility = View.GONE
						})
						visibility = View.VISIBLE
					}
        } else if (StatisticsPreferences.isCardHidden(ctx) && StatisticsPreferences.acceptedCache(ctx)) {
          if (UpgradeNotePrefsHelper.isUpgradeRequired(ctx)) {
            it.setTitle(getString(R.string.dialog_upgrade_required_title))
            it.setMessage(getString(R.string.dialog_upgrade_required, getString(R.string.app_name)))
            it.setButtons(getString(R.string.upgrade_positive), null)
            it.setOnPositiveClick(View.OnClickListener { Locales.openAppStore(ctx) })
            it.visibility = View.VISIBLE
          } else if (UpgradeNotePrefsHelper.isUpgradeRecommended(ctx)) {
            //Warn user to upgrade
            it.setTitle(getString(R.string.dialog_upgrade_title))
            it.setMessage(getString(R.string.dialog_upgrade_recommended, getString(R.string.app_name)))
            it.setButtons(getString(R.string.upgrade_positive), null)
            it.setOnPositiveClick(View.OnClickListener { Locales.openAppStore(ctx) })
            it.visibility = View.VISIBLE
          } else {
            it.visibility = View.GONE
          }
        } else {
          with(it) {
            setTitle(getString(R.string.collect_statistics_card_title))
            setMessage(getString(R.string.collect_statistics_card_text,getString(R.string.app_owner)))
            // Here the positive button is the do-not-show-again action and the negative button
            // opens the statistics settings.
            setButtons(R.string.dont_show_again, R.string.collect_statistics_card_title)
            setOnPositiveClick(View.OnClickListener { v ->
              StatisticsPreferences.hideCardAgain(v.context)
              view!!.card_pnl.visibility = View.GONE
            })
            setOnNegativeClick(View.OnClickListener {
              startActivity(StatisticsSettingsFragment.createActivityIntent(ctx))
              view!!.card_pnl.visibility = View.GONE
            })
            visibility = View.VISIBLE
          }
        }
      }
		}
	}

    /**
     * Passes request code 4029 and the bundle to LoadingCallback. Once the status has loaded, it
     * clears the stored maintenance and retries startTicketMachine with the same intent.
     */
    class UpdateMaintenanceCallback(
            private val context: Context,
            private val fragment: ListPurchasesFragment,
            private val bundle: Bundle?,
            private val intent: Intent,
            dialogHelper: ExceptionDialogHelper,
            offlineSnackbarController: OfflineSnackbarController)
        : LoadingCallback<Unit>(
            context,
            fragment,
            dialogHelper,
            offlineSnackbarController,
            4029,
            bundle
    ) {
        override fun onDataLoaded(data: Unit) {
            MaintenancePrefs.clearMaintenance(fragment.activity)
            fragment.startTicketMachine(intent)
        }
    }

    /**
     * After suggestions are restored, it asks for an immediate full redraw, which cancels any
     * pending refreshes.
     */
    class UndoDeleteCallback(
            private val context: Context,
            private val fragment: ListPurchasesFragment,
            dialogHelper: ExceptionDialogHelper,
            offlineSnackbarController: OfflineSnackbarController)
        : SnackbarLoadingRequest<Unit>(
            context,
            fragment,
            dialogHelper,
            offlineSnackbarController
    ) {
        override fun onData(data: Unit) {
            fragment.requestListUpdate(UpdateListRequest())
        }
    }
}

// The names this fragment uses for callbacks of this package (the classes that stand for them).
internal typealias ActionDefTicketMachineCallback = TicketMachineCallback
internal typealias PickupCodeRefreshCallback = BooleanLoadCallback
