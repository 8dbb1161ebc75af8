/*
 * Shows a ticket for inspection: a QR image, an animation, a validity description and a clock line
 * with the animation prefix. The companion's create checks validity, then populate decrypts the
 * ticket's QR and animation into the fragment arguments under short keys, which later drive every
 * view update. createDialog inflates the ScrollView layout and starts a minute-aligned clock.
 * onDialogReady can switch the layout from side by side to stacked once real widths are known.
 * onPause, onDismiss and onDestroyView stop the animation, cancel the clock, unlock orientation
 * and reset brightness.
 */
package no.calvadex.mobile.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import kotlinx.android.synthetic.main.inspection_dialog.view.*
import no.akt.aktbillett.R
import no.calvadex.mobile.environment.Environment
import no.calvadex.mobile.model.room.TicketView
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.validity.ValidityPrefix
import no.calvadex.mobile.model.validity.ZoneLabels
import no.calvadex.mobile.util.AesCipher
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.formatTimeOnly
import no.calvadex.mobile.view.gif.GifPlayer
import java.io.ByteArrayInputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Fragment arguments are the single source of the shown data: "q" QR Base64, "a" animation Base64,
 * "i" description text, "c" animation prefix.
 */
class InspectionDialog: BaseDialogFragment() {

    companion object {
        @JvmField
        val TAG = InspectionDialog::class.java.name

        /**
         * Per-model density divisors used to scale the QR code and animation size.
         */
        private val densityFactors = mapOf(
            "CLT-L29" to 3.0,
            "LYA-L29" to 4.0
        )

        /**
         * Refuses to build a dialog for a ticket that is not valid at now, throwing
         * SecurityException instead of returning.
         */
        fun create(stw: TicketView, now: Long, context: Context): InspectionDialog {
            if (!stw.isValidAt(now))
                throw SecurityException()

            val dialog = InspectionDialog()
            dialog.populate(stw, now, context)
            return dialog
        }

        /** The ticket view's name for [create]. */
        fun newInstance(stw: TicketView, now: Long, context: Context): InspectionDialog = create(stw, now, context)

        /**
         * Finds a shown instance by the tag from BaseDialogFragment.nameOf, or null if none is
         * attached or the fragment has another type.
         */
        fun find(fragmentManager: FragmentManager): InspectionDialog? {
            return fragmentManager.findFragmentByTag(BaseDialogFragment.nameOf(InspectionDialog::class.java)) as? InspectionDialog
        }
    }

    private lateinit var inspectionDialog: ScrollView
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private var clockTask: TimerTask? = null

    /**
     * Returns 1.0 for models not in densityFactors; otherwise display density divided by the
     * model's divisor, e.g. density 3.0 with divisor 4.0 gives 0.75.
     */
    private val densityScale: Double
        get() {
            val density = densityFactors[Build.MODEL] as? Double ?: return 1.0
            return resources.displayMetrics.density / density
        }

    private val qrSize: Size by lazy {
        // 25 mm expressed in inches
        val factor = 0.98425197F
        // Enlarges the QR beyond the base size; e.g. xdpi 400 and densityScale 1.0 give 400 *
        // 0.98425197 * 1.26, about 496 px wide.
        val scale = 1.26F
        val metrics = resources.displayMetrics

        Size(
            (metrics.xdpi * densityScale * factor * scale).toInt(),
            (metrics.ydpi * densityScale * factor * scale).toInt())
    }

    private val animationSize: Size by lazy {
        // 25 mm expressed in inches
        val factor = 0.98425197F
        // Subtracted from each side below, so the animation comes out slightly smaller than the
        // unscaled 25 mm square, e.g. xdpi 400 gives 393 px minus this offset.
        val offset = Locales.dpToPx(context, 8)
        val metrics = resources.displayMetrics

        Size(
            (metrics.xdpi * densityScale * factor).toInt() - offset,
            (metrics.ydpi * densityScale * factor).toInt() - offset
        )
    }

    /** The ticket view's name for [populate]. */
    fun update(stw: TicketView, now: Long, context: Context) = populate(stw, now, context)

    /**
     * Called from create before the fragment is attached, when context is null and updateViews
     * does nothing, and again later to refresh a shown dialog.
     */
    fun populate(stw: TicketView, now: Long, context: Context) {
        // Arguments cannot be replaced once state is saved, so the dialog is closed rather than
        // left showing stale data.
        if (isStateSaved) {
            Logger.logDebug(TAG, "Could not update dialog. State is saved.")
            dismissAllowingStateLoss()
            return
        }

        arguments = Bundle().also {
            // Stores null when the QR is not valid at now; updateQrCode then hides the QR view.
            it.putString("q",
                    if (stw.isQrValidAt(now))
                        AesCipher.decrypt(stw.secureTicket.encryptedQr)
                    else
                        null)
            // Same rule for the animation: null here makes updateAnimation hide the animation
            // view.
            it.putString("a",
                    if (stw.isAnimationValidAt(now))
                        AesCipher.decrypt(stw.secureTicket.encryptedAnimation)
                    else
                        null)
            it.putString("i", "${
                stw.describe(separator = ", ")}, ${
                ZoneLabels.buildZoneLabel(ValidityPrefix.EMPTY, context, stw.zones, false, stw.validity)
            }")
            it.putString("c", stw.animationPrefix)
        }
        updateViews()
    }

    /**
     * Builds the dialog; inspectionDialog is set here, and the other helpers that touch it assume
     * this has already run.
     */
    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException()
        val builder = AlertDialog.Builder(activity, R.style.CompactDialog)

        inspectionDialog = inflateLayout(activity, R.layout.inspection_dialog) as ScrollView
        val dialogView = inspectionDialog

        builder.setView(dialogView)
        builder.setPositiveButton(R.string.close) { d, _ -> onCloseClicked(d, 0) }

        context?.apply { updateTimeText(this) }
        // Cancels any earlier clock task so a recreated dialog does not keep two timers updating
        // the same text.
        clockTask?.also { it.cancel() }
        clockTask = ClockTask()

        // Refresh the clock at the start of every minute
        val remaining = 60 - Calendar.getInstance().get(Calendar.SECOND)
        // The first run waits until the next minute boundary, e.g. at second 45 it fires after 15
        // s, then every 60 s.
        Timer().scheduleAtFixedRate(clockTask,  1000L * remaining, 60000L)

        updateViews()

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, but only in the
        // PROD environment.
        if (Environment.current == Environment.PROD)
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        return dialog
    }

    private fun onCloseClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Reports RESULT_OK with resultIntent() to the target fragment, if one was set.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent())
    }

    private fun updateViews() {

        context?.also { ctx ->
            // Set orientation of qr code and animation
            inspectionDialog.inspection_grp.orientation =
                if (ctx.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
                    // Any non-portrait orientation starts side by side; onDialogReady may fall
                    // back to vertical if it does not fit.
                    LinearLayout.HORIZONTAL
                else
                    LinearLayout.VERTICAL

            // Description of validity period
            inspectionDialog.inspection_txt.text = arguments?.getString("i")

            updateQrCode()
            updateAnimation()
        }
    }

    /**
     * Shows the current time followed by the inspection code.
     */
    private fun updateTimeText(context: Context) {
        val now = System.currentTimeMillis()
        val txt =
            now.formatTimeOnly(context) + " " + arguments?.getString("c")
        // ClockTask calls this each minute, so only the time part changes between calls.
        inspectionDialog.inspection_code_txt.text = txt
    }

    private fun updateQrCode() {
        val view = inspectionDialog.qr_code
        val bitmap = decodeQrBitmap()

        if (bitmap == null) {
            view.visibility = View.GONE
            return
        }

        view.visibility = View.VISIBLE
        view.setImageBitmap(bitmap)
        view.adjustViewBounds = true
    }

    /**
     * Decodes Base64, then the image bytes, and scales them to qrSize without filtering; any
     * exception shows a toast and returns null, which hides the QR.
     */
    private fun decodeQrBitmap(): Bitmap? {
        return try {
            arguments?.getString("q")?.let {
                val data = Base64.decode(it, 0)
                Bitmap.createScaledBitmap(
                    BitmapFactory.decodeByteArray(data, 0, data.size),
                    qrSize.width,
                    qrSize.height,
                    false)
            }
        } catch (e: Exception) {
            Toast.makeText(activity,
                    R.string.exception_reading_qr_code, Toast.LENGTH_LONG).show()
            null
        }
    }

    /**
     * Returns null-typed Unit so the early exit can pass on the hide result; a missing view yields
     * null.
     */
    private fun updateAnimation(): Unit? {
        val animationStream =
                arguments?.getString("a")?.let { ByteArrayInputStream(Base64.decode(it, 0)) } ?:
                return findCachedView(no.calvadex.mobile.R.id.animation_view)?.let {
                    it.visibility = View.GONE
                }

        findCachedView(no.calvadex.mobile.R.id.animation_view)?.visibility = View.VISIBLE

        val animationView = inspectionDialog.findViewById<View>(R.id.animation_view)

        // Size the animation view and center it
        animationView.layoutParams = LinearLayout.LayoutParams(
                animationSize.width,
                animationSize.height).also {
            it.gravity = Gravity.CENTER
        }

        // Margins depend on the new layout params, so this must follow their assignment.
        adjustAnimationMargins()

        return this.animationView()?.let { av ->
            av.setContent(animationStream)

            // If the player reports the content unusable, a toast is shown instead of starting it.
            if (av.isAvailable)
                av.start()
            else
                Toast.makeText(activity,
                        R.string.exception_reading_animation,
                        Toast.LENGTH_LONG).show()
        }
    }

    override fun onDialogReady(dialog: Dialog) {
        Locales.setBrightness(activity, 1.0F)

        // Child widths are only measured once the dialog is shown, which is why the fit check
        // happens here rather than in updateViews.
        if (inspectionDialog.inspection_grp.orientation == LinearLayout.HORIZONTAL) {
            // Switch to a vertical layout if QR code and animation don't fit side by side
            val animationWidth = inspectionDialog.inspection_grp.qr_code.width +
                    inspectionDialog.inspection_grp.animation_view.width
            if (animationWidth > inspectionDialog.inspection_grp.width) {
                inspectionDialog.inspection_grp.orientation = LinearLayout.VERTICAL
                adjustAnimationMargins()
            }
        }
        val isLandscape = context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isLandscape)
            // Posted so the scroll runs after the pending layout pass.
            inspectionDialog.post { scrollToBottom() }

        // Locks orientation while shown; onDismiss restores SCREEN_ORIENTATION_UNSPECIFIED.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    private fun scrollToBottom() {
        inspectionDialog.fullScroll(View.FOCUS_DOWN)
    }

    override fun onDismiss(dialog: DialogInterface) {
        animationView()?.stop()
        clockTask?.cancel()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onDismiss(dialog)
    }

    override fun onPause() {
        animationView()?.stop()
        // Closing on pause leads through onDismiss, which also cancels the clock and unlocks
        // orientation.
        dialog?.dismiss()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the 1.0 set in onDialogReady.
        Locales.setBrightness(activity, -1.0F)
        // Cached views belong to the destroyed hierarchy and must not be reused by a new one.
        viewCache.clear()
    }

    private fun adjustAnimationMargins() {
        // Margin derived from half the animation height scaled by 126%
        val magic = 1.26F

        // height / 2 is integer division; e.g. height 393 gives 196, 196 * 1.26 = 246.96, minus
        // 196 gives 50.
        val offset = (((animationSize.height) / 2) * magic - animationSize.height / 2).toInt()
        val view = inspectionDialog.animation_view
        val animationView = view.layoutParams as LinearLayout.LayoutParams

        // Margins are applied only when a QR is shown: both sides when stacked, only the right
        // side when side by side.
        if (arguments?.getString("q") != null) {
            if (inspectionDialog.inspection_grp.orientation == LinearLayout.VERTICAL)
                animationView.setMargins(offset, 0, offset, 0)
            else
                animationView.setMargins(0, 0, offset, 0)
        }
    }

    private fun animationView() =
            inspectionDialog.findViewById<View>(R.id.animation_view) as? GifPlayer

    private inner class ClockTask: TimerTask() {

        /**
         * Runs on the Timer thread, so the update is posted to the view's UI thread.
         */
        override fun run() {
            inspectionDialog.layout_root.post {
                refreshClock()
            }
        }
        private fun refreshClock() =
                context?.apply { this@InspectionDialog.updateTimeText(this) }
    }

    /**
     * Looks up a view in the dialog's view and caches it by id.
     */
    private fun findCachedView(id: Int): View? {
        // A failed lookup returns null and is not cached, so later calls search again.
        return viewCache[id] ?: run {
            val view = inspectionDialog
            val result = view.findViewById<View>(id) ?: return null
            return result.also {
                viewCache[id] = it
            }
        }
    }

}

/** The description of a ticket on the inspection dialog: its passengers, joined by [separator]. */
private fun TicketWrapper.describe(separator: String): String = translate(separator)
