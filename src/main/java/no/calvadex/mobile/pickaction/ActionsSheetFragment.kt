/*
 * Loads a set of purchasable actions into a bottom sheet, shows the first two as large buttons in
 * a grid and the rest as rows below, and starts a purchase when one is tapped. On resume it either
 * shows a maintenance or upgrade error through a lazily created progress controller, or asks
 * ActionsCache for actions. ProductsCallback then hands the result to showActions, which clears
 * old views, builds buttons and rows, calls the subclass hook and sets the peek height. A tap goes
 * through openProductAction, PurchaseSync and TicketMachineCallback to launchIntent, which checks
 * upgrade and maintenance state again, possibly via IntentLaunchCallback, before starting the
 * activity and dismissing the sheet. Views are looked up through viewCache, which is emptied when
 * the view is destroyed.
 */
package no.calvadex.mobile.pickaction

import kotlin.Unit
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.gridlayout.widget.GridLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import no.akt.aktbillett.R
import no.calvadex.mobile.R as MobileR
import no.calvadex.mobile.activity.fragment.TicketMachineFragment
import no.calvadex.mobile.base.MaintenancePrefs
import no.calvadex.mobile.base.UpgradeNotePrefs
import no.calvadex.mobile.controller.fragment.ControllerFragment
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.NetworkRequiredController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.data.callback.AbstractCallback
import no.calvadex.mobile.data.callback.FragmentLoadingRequest
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.favorites.ActionsCache
import no.calvadex.mobile.favorites.StatusService
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.purchase.ProductActionAlternativeSource
import no.calvadex.mobile.purchase.ProductActionSource
import no.calvadex.mobile.purchase.NPDSource
import no.calvadex.mobile.purchase.PurchaseSourceBase
import no.calvadex.mobile.purchase.PurchaseSync
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.ActionFilter
import no.calvadex.mobile.model.cache.data.products.ActionsData
import no.calvadex.mobile.model.Holder
import no.calvadex.mobile.util.ColorFilters
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.i.datetime.FragmentUtilsKt
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.view.SameHeightLinearLayout
import no.calvadex.mobile.view.module.ClickableRow
import no.calvadex.mobile.view.module.ProgressStatusView

/**
 * Subclasses must supply primaryQuery, secondaryQuery and getResultListener, and may add rows
 * through createExtraRows or react through onActionsLoaded.
 */
abstract class ActionsSheetFragment : ControllerFragment() {

    /**
     * Both lateinit controllers are assigned in onCreate, so any use before onCreate throws.
     */
    private lateinit var dialogController: ExceptionDialogHelper

    private lateinit var offlineSnackbarController: OfflineSnackbarController

    /**
     * Stays null until getProgressController(true) first succeeds, then the same instance is
     * reused for the life of the fragment.
     */
    private var progressController: NetworkRequiredController? = null

    /**
     * Maps a view id to the view found for it; it is tied to the current view hierarchy and is
     * emptied by clearViews in onDestroyView.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * With load false this only returns an existing controller and never creates one, so
     * clearTicketViews can dismiss progress without building a progress view. With load true and
     * no context it returns null. Creation needs progress_status_view_grp in the current view,
     * since the cast fails when the lookup returns null.
     */
    private fun getProgressController(load: Boolean): NetworkRequiredController? {
        if (progressController == null && load) {
            val context = context ?: return progressController
            val progressView = ProgressStatusView(context)
            // A generated id lets NetworkRequiredController be given the progress view by id
            // rather than by reference.
            progressView.id = View.generateViewId()
            (findCachedView(MobileR.id.progress_status_view_grp) as FrameLayout).addView(progressView)

            progressController = addController(NetworkRequiredController(this, errorMessageReader, progressView.id))
            // The network receiver is registered once, right after the controller is created.
            progressController?.registerNetworkReceiver()
        }
        return progressController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both controllers are added before super.onCreate runs.
        dialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
        offlineSnackbarController = addController(OfflineSnackbarController(this))
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so actions are reloaded each time the sheet comes back. An active
        // maintenance window (expected working time still in the future) takes precedence over an
        // upgrade request; actions load only when neither applies.
        if (context?.let { MaintenancePrefs.getExpectedWorkingAt(it) > System.currentTimeMillis() } == true) {
            showOfflineError()
        } else if (context?.let { UpgradeNotePrefs.UpgradeNotePrefsHelper.isUpgradeRequested(it) } == true) {
            showServerError()
        } else {
            showUpdateDialog()
        }
    }

    /**
     * Getting the progress controller with load true also inserts the progress view; without a
     * context or controller nothing is loaded.
     */
    private fun showUpdateDialog() {
        val context = context ?: return
        val progressController = getProgressController(true) ?: return
        ActionsCache.Companion.loadActions(FetchPolicy.NORMAL_UPDATED,
            ProductsCallback(context, this, progressController, dialogController) as AbstractCallback<Holder<ActionsData>>)
    }

    /**
     * Only acts when the rows group has children and touch exploration is off; with touch
     * exploration on, the peek height is left unchanged.
     */
    protected fun adjustBottomSheetHeight() {
        val accessibilityService =
            context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val talkbackEnabled = accessibilityService?.isTouchExplorationEnabled ?: false
        if ((findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).childCount > 0 && !talkbackEnabled) {
            // Peek far enough to show the main buttons and about one and a half of the extra rows
            (findCachedView(MobileR.id.layout_root) as ConstraintLayout).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // The listener removes itself first, so it runs once, on the first layout
                    // after it is added.
                    override fun onGlobalLayout() {
                        (findCachedView(MobileR.id.layout_root) as ConstraintLayout).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                        val totalHeight = (findCachedView(MobileR.id.layout_root) as ConstraintLayout).measuredHeight
                        val extraHeight =
                            (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).measuredHeight
                        val itemHeight =
                            (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).getChildAt(0).measuredHeight
                        val bottomSheetBehavior = getBottomSheet(this@ActionsSheetFragment) ?: return
                        // Peek hides the rows group but adds back 1.55 row heights. Example: root
                        // 800px, rows group 300px, first row 100px gives 800 - 300 + 155 = 655px.
                        bottomSheetBehavior.setPeekHeight(
                            totalHeight - extraHeight + (itemHeight * 1.55).toInt())
                    }
                })
        }
    }

    /**
     * Rows are appended, not replaced, so callers must clear the group first, as showActions does
     * through clearTicketViews.
     */
    private fun populateActions(actionsData: ActionsData) {
        context?.let { context ->
            val primaryList = actionsData.getActions(primaryQuery)
            // The first two primary actions are the grid buttons built in showActions; every
            // primary action after them becomes a row here. Five primary actions give three rows.
            val secondaryList = primaryList.drop(2)
            if (secondaryList.isNotEmpty()) {
                // Row icons are rendered at 24dp converted to pixels for this context.
                val iconSize = Locales.dpToPx(context, 24)

                for (action in secondaryList) {
                    val clickableRow = ClickableRow(context).apply {
                        label = action.name
                        subLabel = action.description
                        setLeftIcon(BitmapDrawable(resources, action.renderIcon(iconSize, context)))
                        setBottomBorderVisible(false)
                        setTopBorderVisible(false)
                        setOnClickListener {
                            // Records whether the sheet was fully expanded at the moment of the
                            // tap.
                            val bottomSheetBehavior = getBottomSheetBehavior()
                            val expanded = bottomSheetBehavior != null &&
                                bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
                            Analytics.AnalyticsEvents.logBottomSheet(context, action, expanded)
                            openProductAction(action)
                        }
                    }
                    (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).addView(clickableRow)
                }
            }
        }

        // At most one row is added for secondaryQuery, and only when it yields at least one
        // action.
        context?.let { context ->
            val secondaryList = actionsData.getActions(secondaryQuery)
            if (secondaryList.isNotEmpty()) {
                val clickableRow = ClickableRow(context).apply {
                    setLabelResource(R.string.other_ticket_types)
                    setLeftIcon(Locales.loadDrawable(R.drawable.ic_more_horiz_24dp, context))
                    setBottomBorderVisible(false)
                    setTopBorderVisible(false)
                    setOnClickListener {
                        // The picker is shown for list_purchases_fragment and this sheet is
                        // dismissed. If that fragment or the activity is missing, the tap does
                        // nothing.
                        activity?.supportFragmentManager?.findFragmentById(R.id.list_purchases_fragment)?.let {
                            PickActionBottomSheet.Companion.newInstance(secondaryList, getResultListener())
                                .showFor(it)
                            dismissAllowingStateLoss()
                        }
                    }
                }
                (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).addView(clickableRow)
            }
        }
        // Subclass rows always come after the built-in rows.
        for (extra in createExtraRows(actionsData)) {
            (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).addView(extra)
        }

        (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).visibility =
            if ((findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).childCount > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Default adds no rows; overrides return rows to append below the built-in ones.
     */
    open fun createExtraRows(actionsData: ActionsData): Collection<ClickableRow> {
        return emptyList()
    }

    /**
     * Returns null when the fragment has no dialog or the dialog has no design_bottom_sheet frame.
     */
    private fun getBottomSheetBehavior(): BottomSheetBehavior<FrameLayout>? {
        val dialog: Dialog = dialog ?: return null
        val frameLayout: FrameLayout =
            dialog.findViewById(R.id.design_bottom_sheet) ?: return null
        return BottomSheetBehavior.from(frameLayout)
    }

    /**
     * The button is inflated with the parent only for layout params and is not attached; the
     * caller adds it. showActions also calls this once just to measure width.
     */
    private fun createActionButton(action: ActionDef, parentView: ViewGroup): ViewGroup {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(
            R.layout.new_ticket_tall_button,
            parentView, false) as ViewGroup

        val textView = view.findViewById<TextView>(R.id.text_txt)
        textView.text = action.name
        val imageView = view.findViewById<ImageView>(R.id.icon)

        // The icon is rendered at the ImageView's layout width in pixels; when renderIcon returns
        // null the image view is hidden and left untinted.
        val icon = action.renderIcon(imageView.layoutParams.width, context)
        if (icon != null) {
            imageView.setImageBitmap(icon)
            ColorFilters.tintImageView(imageView, R.color.black_56_solid)
        }
        imageView.visibility = if (icon == null) View.GONE else View.VISIBLE

        view.setOnClickListener {
            val bottomSheetBehavior = getBottomSheetBehavior()
            val expanded = bottomSheetBehavior != null &&
                bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
            Analytics.AnalyticsEvents.logBottomSheet(parentView.context, action, expanded)
            openProductAction(action)
        }
        return view
    }

    private fun openProductAction(action: ActionDef) {
        val context = context ?: return
        // PickupCodeBottomSheet uses the alternative source and every other subclass uses
        // ProductActionSource; both are tagged FRONT_BUTTON.
        val source: PurchaseSourceBase = if (this is PickupCodeBottomSheet) {
            ProductActionAlternativeSource(action, NPDSource.FRONT_BUTTON)
        } else {
            ProductActionSource(action, NPDSource.FRONT_BUTTON)
        }
        PurchaseSync.buildPurchase(source,
            TicketMachineCallback(
                context, this@ActionsSheetFragment, dialogController, offlineSnackbarController,
                action.toBundle()
            )
        )
    }

    /**
     * Reached from onResume and launchIntent when an upgrade is requested.
     */
    private fun showServerError() {
        handleError(CodeException(null, 904))
    }

    /**
     * Reached from onResume and launchIntent while the maintenance window is still in the future.
     */
    private fun showOfflineError() {
        handleError(CodeException(null, 50))
    }

    /**
     * Does nothing unless FragmentUtilsKt.isReady holds. Otherwise it removes buttons and rows,
     * expands the sheet with skipCollapsed set so the error is not hidden, then creates the
     * progress controller if needed and reports the error to it.
     */
    private fun handleError(ex: AppException) {
        if (!FragmentUtilsKt.isReady(this)) return

        clearTicketViews()

        val bottomSheetBehavior = getBottomSheetBehavior()
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.skipCollapsed = true
        }

        val progressController = getProgressController(true) ?: return
        progressController.onError(ex, 0, null)
    }

    /**
     * Empties both button groups and hides ticket_options_grp. Progress is dismissed only if a
     * controller already exists.
     */
    private fun clearTicketViews() {
        (findCachedView(MobileR.id.new_ticket_grp) as GridLayout).removeAllViews()
        (findCachedView(MobileR.id.bottom_options_grp) as SameHeightLinearLayout).removeAllViews()
        (findCachedView(MobileR.id.ticket_options_grp) as Group).visibility = View.GONE

        val progressController = getProgressController(false) ?: return
        progressController.onDismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode $requestCode and resultCode: $resultCode")
        // 4075 is the value given to TicketMachineCallback and 4082 the value given to
        // ProductsCallback; an OK result for 4082 reloads the actions. super is called for every
        // request code.
        if (requestCode == 4075) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.getBundleExtra("returnPackage")?.let {
                    openProductAction(ActionDef(it))
                }
            }
        } else if (requestCode == 4082 &&
            resultCode == Activity.RESULT_OK) {
            showUpdateDialog()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Misses fall back to findViewById on the current view. Null results are not cached, so later
     * lookups try again once the view exists.
     */
    override fun findCachedView(id: Int): View? {
        var found = viewCache[id]
        if (found == null) {
            found = view?.findViewById(id)
            if (found == null) return null
            viewCache[id] = found
        }
        return found
    }

    /**
     * Called by showActions after the rows are populated and before the peek height is adjusted.
     */
    open fun onActionsLoaded(actionsData: ActionsData) {
    }

    override fun clearViews() {
        viewCache.clear()
    }

    protected abstract fun getResultListener(): PickActionBottomSheet.ActionType

    abstract val primaryQuery: ActionFilter?

    abstract val secondaryQuery: ActionFilter?

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    companion object {

        private val TAG = ActionsSheetFragment::class.java.name

        /**
         * Lets the nested callbacks and Java callers reach the private getBottomSheetBehavior.
         */
        @JvmStatic
        fun getBottomSheet(fragment: ActionsSheetFragment): BottomSheetBehavior<FrameLayout>? {
            return fragment.getBottomSheetBehavior()
        }

        /**
         * Needs the fragment's view to exist, because every cached lookup is cast to a non-null
         * type. Order: clear, show the options group and logo, pick at most two primary actions,
         * choose the column count, add the buttons, populate rows, call the hook, set the peek
         * height.
         */
        @JvmStatic
        fun showActions(fragment: ActionsSheetFragment, data: ActionsData) {
            fragment.clearTicketViews()

            (fragment.findCachedView(MobileR.id.ticket_options_grp) as Group).visibility = View.VISIBLE
            (fragment.findCachedView(MobileR.id.app_icon_img) as ImageView).setImageResource(R.drawable.ic_logo_akt)

            // take(2) caps the grid at two buttons, and populateActions drops the same two.
            val maxMainActions = data.getActions(fragment.primaryQuery).take(2)

            // Two columns only when two of the widest buttons fit side by side on the screen
            val twoColumns = fragment.activity?.let {
                // Zero or one action, or no activity, counts as two columns.
                if (maxMainActions.size <= 1) {
                    true
                } else {
                    val maxWidthPx = ActionsData.measureMaxWidth(
                        it, maxMainActions,
                        fragment.createActionButton(maxMainActions[0],
                            fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout)
                    )
                    val padding = (fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout)
                        .run { paddingLeft + paddingRight }
                    val margin = (fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout).layoutParams
                        .let { it as ConstraintLayout.LayoutParams }
                        .run { leftMargin + rightMargin }
                    // Row padding plus margin counts three times, for the two sides and the gap.
                    // Example: widest button 300px, padding 16+16, margins 8+8 gives 48; 600 + 144
                    // = 744 fits a 1080px screen, so two columns, but not a 720px screen, so one.
                    val rowWidth = padding + margin
                    val metrics = DisplayMetrics()
                    it.windowManager.defaultDisplay.getMetrics(metrics)
                    val screenWidth = metrics.widthPixels
                    ((maxWidthPx * 2) + (rowWidth * 3)) < screenWidth
                }
            } ?: true

            (fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout).columnCount = if (twoColumns) 2 else 1
            for (action in maxMainActions) {
                (fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout)
                    .addView(fragment.createActionButton(action,
                        fragment.findCachedView(MobileR.id.new_ticket_grp) as GridLayout))
            }

            fragment.populateActions(data)
            fragment.onActionsLoaded(data)
            fragment.adjustBottomSheetHeight()
        }

        /**
         * An upgrade request wins over everything. A stored time of zero launches right away and
         * dismisses the sheet. A future time shows the offline error. A past non-zero time first
         * checks status; IntentLaunchCallback then calls clearMaintenance and comes back here.
         */
        @JvmStatic
        fun launchIntent(fragment: ActionsSheetFragment, launchIntent: Intent) {
            val context = fragment.context ?: return

            if (UpgradeNotePrefs.UpgradeNotePrefsHelper.isUpgradeRequested(context)) {
                fragment.showServerError()
            } else {
                val expectedWorkingAt = MaintenancePrefs.getExpectedWorkingAt(context)
                if (expectedWorkingAt != 0.toLong()) {
                    if (expectedWorkingAt > System.currentTimeMillis()) {
                        fragment.showOfflineError()
                    } else {
                        val context = fragment.context ?: return
                        StatusService.StatusCompanion.checkStatus(
                            IntentLaunchCallback(
                                context, fragment, launchIntent,
                                fragment.dialogController, fragment.offlineSnackbarController
                            ) as AbstractCallback<Holder<Unit>>
                        )
                    }
                } else {
                    fragment.startActivity(launchIntent)
                    fragment.dismissAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Turns the loaded purchase details into a TicketMachineFragment intent and sends it through
     * launchIntent, so the upgrade and maintenance checks apply before launching.
     */
    class TicketMachineCallback(
        private val context: Context,
        private val fragment: ActionsSheetFragment,
        dialogController: ExceptionDialogHelper,
        offlineSnackbarController: OfflineSnackbarController,
        actionData: Bundle?) :
        LoadingCallback<NewPurchaseDetails>(context, fragment, dialogController, offlineSnackbarController,
            4075, actionData, 0, 0x40) {

        override fun onDataLoaded(data: NewPurchaseDetails) {
            val launchIntent = TicketMachineFragment.createIntent(context, data, false)
            ActionsSheetFragment.launchIntent(fragment, launchIntent)
        }

        /**
         * Expands the sheet with skipCollapsed set before the base class shows loading, so the
         * loading state is visible.
         */
        override fun showLoading() {
            val bottomSheetBehavior = getBottomSheet(fragment)
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior.skipCollapsed = true
            }
            super.showLoading()
        }
    }

    /**
     * Requested with 4082, which onActivityResult uses to reload after an OK result.
     */
    class ProductsCallback(
        private val context: Context,
        private val fragment: ActionsSheetFragment,
        private val progressController: NetworkRequiredController,
        dialogController: ExceptionDialogHelper) : FragmentLoadingRequest<ActionsData>(context, fragment,
        dialogController, progressController, 4082) {

        override fun onLoaded(data: ActionsData) {
            // The result may arrive after the view is gone, so actions are shown only while the
            // fragment is ready.
            if (FragmentUtilsKt.isReady(fragment)) {
                showActions(fragment, data)
            }
        }

        override fun onSystemError(systemException: AppServerException) {
            fragment.handleError(systemException)
        }
    }

    /**
     * Runs after a status check; on success it clears the stored maintenance state and retries
     * launchIntent.
     */
    class IntentLaunchCallback(
        private val context: Context,
        private val fragment: ActionsSheetFragment,
        private val launchIntent: Intent,
        dialogController: ExceptionDialogHelper,
        offlineSnackbarController: OfflineSnackbarController) :
        LoadingCallback<Unit>(context, fragment, dialogController, offlineSnackbarController, 0, null, 0, 0x60) {

        override fun onDataLoaded(data: Unit) {
            MaintenancePrefs.clearMaintenance(fragment.activity)
            ActionsSheetFragment.launchIntent(fragment, launchIntent)
        }

        override fun onError(e: AppException) {
            // Errors are shown only while the fragment is still added; later errors are dropped.
            if (fragment.isAdded) {
                fragment.handleError(e)
            }
        }

        override fun onSystemError(systemException: AppServerException) {
            if (fragment.isAdded) {
                fragment.handleError(systemException)
            }
        }
    }

}
