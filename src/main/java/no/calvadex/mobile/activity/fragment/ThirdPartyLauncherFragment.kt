/*
 * Shows a journey handed over by another app and lets the user start buying a ticket for it. On
 * each resume the fragment picks a source. If the launching intent carries a JourneyRequest
 * bundle, it loads the cached actions data. Otherwise it parses the intent's URI query and loads
 * ticket details by stop and zone. Either load ends in setAndDrawDetails, which stores the result,
 * fills the stop and time texts and builds rows for main and secondary actions. Tapping a row
 * checks upgrade and maintenance state, then PurchaseSync builds a purchase and the ticket machine
 * screen opens.
 */
package no.calvadex.mobile.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import no.akt.aktbillett.R
import no.calvadex.mobile.activity.ThirdPartyLauncherActivity
import no.calvadex.mobile.application.DataApplication
import no.calvadex.mobile.base.MaintenancePrefs
import no.calvadex.mobile.base.UpgradeNotePrefs
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper
import no.calvadex.mobile.controller.fragment.FragmentControllerBase
import no.calvadex.mobile.controller.fragment.OfflinePageController
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController
import no.calvadex.mobile.dialog.MessageDialog
import no.calvadex.mobile.pickaction.PickActionBottomSheet
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.model.ContextManagerProvider
import no.calvadex.mobile.model.JourneyRequest
import no.calvadex.mobile.model.SelectionPair as ThirdPartyLauncherDetails
import no.calvadex.mobile.model.cache.CacheKey
import no.calvadex.mobile.model.cache.CachedData
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.ActionFilter
import no.calvadex.mobile.model.cache.data.products.ActionsData
import no.calvadex.mobile.model.validity.ZoneText
import no.calvadex.mobile.data.callback.LoadingCallback
import no.calvadex.mobile.request.callback.ViewRequestCallback
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.favorites.CacheService
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.purchase.NPDSource as PurchaseOrigin
import no.calvadex.mobile.purchase.PurchaseSync
import no.calvadex.mobile.purchase.ThirdPartyLaunchSource
import no.calvadex.mobile.purchase.TicketDetailsLoader
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy as UpdateMode
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.view.SameHeightLinearLayout
import no.calvadex.mobile.view.module.ClickableRow

class ThirdPartyLauncherFragment : FragmentControllerBase() {
    /**
     * Null until a load succeeds. startTicketMachine does nothing while it is null, so rows cannot
     * start a purchase before data is drawn.
     */
    private var mThirdPartyLauncherDetails: ThirdPartyLauncherDetails?=null
    private lateinit var mDialogController: ExceptionDialogHelper
    /**
     * Internal so the nested callbacks can send their errors to the offline page through the
     * fragment they hold.
     */
    internal lateinit var mOfflinePageController: OfflinePageController
    private lateinit var mOfflineSnackbarController: OfflineSnackbarController

    override fun onCreate(savedState: Bundle?){ //final
        // addController hands back the controller it registers, so each field refers to the
        // instance the base class manages.
        mDialogController = addController(ExceptionDialogHelper(this, errorMessageReader))
        mOfflinePageController = addController(OfflinePageController(this as TicketFragment, R.id.layout_root))
        mOfflineSnackbarController = addController(OfflineSnackbarController(this))
        super.onCreate(savedState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View { //final
        return inflater.inflate(R.layout.third_party_launcher_fragment, container, false)
    }

    /**
     * Reads the journey from query parameters of the launching URI. It sets the application's
     * thirdPartLaunched flag even when no URI is present. Content stays hidden until
     * DetailsCallback succeeds or an error page is shown.
     */
    private fun fetchUrlLaunchDetails() { //final
        DataApplication.get(context).thirdPartLaunched = true
        setContentVisible(false)
        val uri = activity?.intent?.data ?: return
        val from: String
        val to: String
        val zones: List<String>
        val time: Long?
        val version: Int
        try {
            // A missing from or to throws here, and the catch below turns it into error 5023.
            from = uri.getQueryParameter("from") ?: throw IllegalStateException()
            to = uri.getQueryParameter("to") ?: throw IllegalStateException()
            val zoneList = uri.getQueryParameter("zones")

            // The time is optional. A blank value counts as absent, but text that is not a number
            // throws NumberFormatException and also ends in 5023.
            time = uri.getQueryParameter("time")?.takeIf { it.isNotBlank() }?.toLong() //optional parameter

            // A missing version becomes 0, which the check below rejects with 5024. A version that
            // is not a number throws and gives 5023 instead.
            version = uri.getQueryParameter("version")?.toInt() ?: 0 //optional parameter
            // zones is required: a null value throws at the !! and is reported as 5023. Trailing
            // empty entries are dropped, and each entry is trimmed and uppercased. For example,
            // "a, b ," becomes [A, B], but "a,,b" keeps an empty middle entry.
            zones = zoneList!!.split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .map { zone -> zone.trim().uppercase(Locales.NO_LOCALE) }

        } catch (e: Exception) {
            mOfflinePageController.onError(CodeException(e, 5023), 0, null)
            return
        }

        // Only version 1 of the URI format is accepted.
        if (version != 1) {
            mOfflinePageController.onError(CodeException(null, 5024), 0, null)
            return
        }
        TicketDetailsLoader.loadTicketDetails(this as ContextManagerProvider, from, to, zones.toTypedArray<String>(), DetailsCallback(this, time, mOfflinePageController, mDialogController))
    }

    /**
     * Request code 4041 passed to the base callback is the one onActivityResult handles by
     * rerunning fetchUrlLaunchDetails.
     */
    class DetailsCallback(private val targetFragment: ThirdPartyLauncherFragment, private val time: Long?, offlinePageController: OfflinePageController, exceptionDialogHelper: ExceptionDialogHelper) :
            ViewRequestCallback(offlinePageController, exceptionDialogHelper, R.string.dialog_loading_spinner, 4041, null) {
        override fun <T> onSuccess(data: T) {
            targetFragment.setContentVisible(true)
            val details = data as ThirdPartyLauncherDetails
            // The URI time is in seconds while the request holds milliseconds, so 90 becomes
            // 90000.
            if (time != null) details.request.timeMs = time * 1000
            targetFragment.setAndDrawDetails(details)
        }

        override fun onError(e: AppException) {
            if (e is CodeException) {
                val code = e.code
                // codes 200-202 are reported as error 5023
                if (code == 200 || code == 201 || code == 202) {
                    targetFragment.mOfflinePageController.onError(CodeException(e, 5023), 0, null)
                    return
                }
            }
            // Every other error, including CodeExceptions with other codes, goes to the offline
            // page unchanged.
            targetFragment.mOfflinePageController.onError(e, 0, null)
        }
    }

    /**
     * Used when createIntent built the intent. It rebuilds the JourneyRequest from the TPL_REQUEST
     * bundle and pairs it with the actions data loaded from cache.
     */
    private fun fetchIntentLaunchDetails() { //final
        setContentVisible(false)
        val intent = activity?.intent ?: return

        val bundle = intent.getBundleExtra(TPL_REQUEST) ?: return

        val request = JourneyRequest(bundle)

        CacheService.CacheActions.loadCache(this as ContextManagerProvider, CacheKey(CachedData.DataType.ACTIONS, UpdateMode.NORMAL_UPDATED), ActionsDataCallback(this, request, mOfflinePageController, mDialogController))
    }

    /**
     * Shares request code 4037 with the onActivityResult branch that reruns
     * fetchIntentLaunchDetails.
     */
    class ActionsDataCallback(
            private val targetFragment: ThirdPartyLauncherFragment,
            private val journeyRequest: JourneyRequest,
            offlinePageController: OfflinePageController,
            exceptionDialogHelper: ExceptionDialogHelper
    ) : ViewRequestCallback(
            offlinePageController,
            exceptionDialogHelper,
            R.string.dialog_loading_spinner,
            4037,
            null
    ) {
        override fun <T> onSuccess(actionsData: T) {
            targetFragment.setContentVisible(true)
            targetFragment.setAndDrawDetails(ThirdPartyLauncherDetails(journeyRequest, actionsData as ActionsData))
        }
    }

    /**
     * requireView throws if the view has not been created, so callers must run after onCreateView.
     */
    internal fun setContentVisible(visible: Boolean) {
        val grp = requireView().findViewById<LinearLayout>(ViewIds.content_grp) ?: return
        grp.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The zone prefix built here is put in front of both the from and the to zone.
     */
    internal fun setAndDrawDetails(selection: ThirdPartyLauncherDetails) { //final
        val context = context ?: return
        mThirdPartyLauncherDetails = selection
        val request = selection.request
        val zone = ZoneText.ZoneTextFormatter.formatZone(109, context, true, true, false, true)

        (requireView().findViewById<View>(ViewIds.from_stop_txt) as TextView).text = request.from.name
        (requireView().findViewById<View>(ViewIds.from_zone_txt) as TextView).text = zone + request.from.zone

        (requireView().findViewById<View>(ViewIds.to_stop_txt) as TextView).text = request.to.name
        (requireView().findViewById<View>(ViewIds.to_zone_txt) as TextView).text = zone + request.to.zone
        // When no time is set, the start time view keeps the visibility it has in the layout.
        if (request.timeMs != null) {
            (requireView().findViewById<View>(ViewIds.start_time_txt) as TextView).visibility = View.VISIBLE
            (requireView().findViewById<View>(ViewIds.start_time_txt) as TextView).text = DateFormats.formatDateAndTime(request.timeMs!!, context)
        }

        drawProductGroupList(selection.actionsData)
        setupSecondaryProductGroupButton(selection.actionsData)
    }

    /**
     * Lists actions of level MAIN that pass the purchaseExt filter, one ClickableRow each.
     */
    private fun drawProductGroupList(actionsData: ActionsData) { //final
        val context = context ?: return
        val filter = ActionFilter()
        filter.type = ActionDef.Level.MAIN
        filter.purchaseExt = true
        val groups = actionsData.getActions(filter)

        (requireView().findViewById<View>(ViewIds.product_types_grp) as SameHeightLinearLayout)
                .removeAllViews()

        // Only the first row draws a top border and every row draws a bottom one, so neighbouring
        // rows share a single line.
        var firstRow = true
        groups.forEach {
            val rowView = ClickableRow(context)
                    .setLabel(it.name)
                    .setTopBorderVisible(firstRow)
                    .setBottomBorderVisible(true)
            firstRow = false
            // The icon size is 24 run through Locales.toPx. A null bitmap leaves the row without
            // an icon.
            it.renderIcon(Locales.toPx(context, 24), context)?.let { icon ->
                rowView.setLeftIcon(BitmapDrawable(resources, icon))
            }

            (requireView().findViewById<View>(ViewIds.product_types_grp) as SameHeightLinearLayout).addView(rowView)
            rowView.setOnClickListener { v -> startTicketMachine(it) }
        }
    }

    /**
     * The button shows only when SECONDARY actions exist. It opens a bottom sheet that lists those
     * actions.
     */
    private fun setupSecondaryProductGroupButton(actions: ActionsData) { //final
        val filter = ActionFilter()
        filter.type = ActionDef.Level.SECONDARY
        filter.purchaseExt = true
        val groups = actions.getActions(filter)

        (requireView().findViewById<View>(ViewIds.secondary_tickets_btn) as ClickableRow)
                .visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE

        if (groups.isNotEmpty()) {
            (requireView().findViewById<View>(ViewIds.secondary_tickets_btn) as ClickableRow)
                    .setOnClickListener { v -> PickActionBottomSheet.Companion.newInstance(groups, PickActionBottomSheet.ActionType.TICKET).showFor(this) }
        }
    }

    /**
     * The checks run in order and each returns early. An upgrade request shows the upgrade dialog;
     * a maintenance time still in the future shows a message dialog. A stored time of 0 means no
     * maintenance.
     */
    private fun startTicketMachine(actionDef: ActionDef) { //final
        val context = context ?: return
        if (mThirdPartyLauncherDetails == null) return

        if (UpgradeNotePrefs.UpgradeNotePrefsHelper.isUpgradeRequested(context)) {
            mDialogController.showUpgradeRequired(false)
            return
        }
        val messageEpoch = MaintenancePrefs.getExpectedWorkingAt(context)
        if (messageEpoch != 0L && messageEpoch > System.currentTimeMillis()) {
            MessageDialog.newInstanceFromContext(context).showFor(this, 3009)
            return
        }

        val request = mThirdPartyLauncherDetails?.let { it.request } ?: return

        PurchaseSync.buildPurchase(
                ThirdPartyLaunchSource(actionDef, request, PurchaseOrigin.THIRD_PARTY),
                TicketMachineCallback(context, this, mDialogController, mOfflineSnackbarController))
    }


    /**
     * Request code 4075 links to the onActivityResult branch that restarts a purchase from the
     * returned "returnPackage" bundle.
     */
    class TicketMachineCallback(
            private val context: Context,
            private val targetFragment: ThirdPartyLauncherFragment,
            exceptionDialogHelper: ExceptionDialogHelper,
            offlineSnackbarController: OfflineSnackbarController
    ) : LoadingCallback<NewPurchaseDetails>(context, targetFragment, exceptionDialogHelper, offlineSnackbarController, 4075) {
        override fun onDataLoaded(data: NewPurchaseDetails) {
            targetFragment.startActivity(TicketMachineFragment.createIntent(context, data, false))
        }
    }

    /**
     * Content is fetched again on every resume, so returning to the screen reloads it.
     */
    override fun onResume() {
        super.onResume()
        setupRoute()
    }

    private fun setupRoute() {
        val thirdPartyLaunchRequest: Bundle? = activity?.intent?.getBundleExtra(TPL_REQUEST)

        // Whether the TPL_REQUEST extra is present decides the source: the bundle path if it is
        // there, the URI path if it is not.
        if (thirdPartyLaunchRequest != null) fetchIntentLaunchDetails()
        else fetchUrlLaunchDetails()
    }

    companion object {

        private val TAG = ThirdPartyLauncherFragment::class.java.name
        private const val TPL_REQUEST = "TPLRequest"

        /**
         * Stores the request as a bundle under TPL_REQUEST, which makes setupRoute take the intent
         * path.
         */
        fun createIntent(context: Context, thirdPartyLauncherRequest: JourneyRequest): Intent { //final
            val intent = Intent(context, ThirdPartyLauncherActivity::class.java)
            intent.putExtra(TPL_REQUEST, thirdPartyLauncherRequest.toBundle())
            return intent
        }
    }

    /**
     * For the four codes below, a result other than RESULT_OK does nothing and does not reach
     * super. Other codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.logInfo(TAG, "Got activityResult requestCode $requestCode/ resultCode: $resultCode")
        when (requestCode) {
            4037 -> if (resultCode == Activity.RESULT_OK) {
                fetchIntentLaunchDetails()
                return
            }
            4041 -> if (resultCode == Activity.RESULT_OK) {
                fetchUrlLaunchDetails()
                return
            }
            // The returned "ActionDef" bundle is rebuilt into an ActionDef and goes through the
            // same checks as a row tap.
            3051 -> if (resultCode == Activity.RESULT_OK) {
                val actionExtra = data!!.getBundleExtra("ActionDef")
                startTicketMachine(ActionDef(actionExtra))
                return
            }
            4075 -> if (resultCode == Activity.RESULT_OK) {
                val actionExtra = data!!.getBundleExtra("returnPackage")
                startTicketMachine(ActionDef(actionExtra))
                return
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
