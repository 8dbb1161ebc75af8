/*
 * A collapsible block of purchase details. setup stores the hosting content layout, scroll view,
 * activity and receipt callback. render then fills the product, validity, purchase time, price,
 * payment and order id rows from a PurchaseWrapper, and shows or hides the details group from the
 * expanded flag kept in TicketDetailsPreferences. A click on the toggle button reaches the
 * companion's onDetailsClick, which flips that stored flag, updates the button, shows or hides the
 * group without layout transitions and scrolls the surrounding scroll view. Child views are looked
 * up once and kept in the views map.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import no.akt.aktbillett.R
import no.calvadex.mobile.analytics.Analytics
import no.calvadex.mobile.analytics.TicketAnalytics
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.cloudbackup.StatisticsPreferences
import no.calvadex.mobile.cloudbackup.TicketDetailsPreferences
import no.calvadex.mobile.util.datetime.withoutLayoutTransition
import no.calvadex.mobile.model.pickup.PickupCodeStatus
import no.calvadex.mobile.model.room.PickupCodeWrapper
import no.calvadex.mobile.model.room.PurchaseWrapper
import no.calvadex.mobile.model.room.TicketWrapper
import no.calvadex.mobile.model.ticket2.ValidStatus
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.ScrollPositionProvider
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.view.ScrollViewExt

class PurchaseDetailsView : LinearLayout {
  /**
   * Inflates purchase_details_view into this layout so every id looked up later resolves inside
   * it; detailsGroup is captured here, so the layout must contain details_grp.
   */
  constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
    val inflater = LayoutInflater.from(ctx)
    inflater.inflate(R.layout.purchase_details_view, this, true)
    orientation = LinearLayout.VERTICAL
    detailsGroup = findViewById(R.id.details_grp)
  }

  /**
   * Id-to-view cache that findCachedView fills lazily; it holds only views that were found.
   */
  var views = mutableMapOf<Int, View>()
  private val detailsGroup: LinearLayout
  private var onReceiptClick: (() -> Unit)? = null
  private var contentLayout: ViewGroup? = null
  private var scrollView: ScrollViewExt? = null
  private var act: FragmentActivity? = null

  /**
   * Must run before render, which returns without changing anything while any of these four values
   * is still null.
   */
  fun setup(
    onReceiptClick: () -> Unit,
    contentLayout: ViewGroup,
    scrollView: ScrollViewExt,
    act: FragmentActivity
  ) {
    this.contentLayout = contentLayout
    this.scrollView = scrollView
    this.act = act
    this.onReceiptClick = onReceiptClick
  }

  /** The ticket view's names for [setup] and [render]. */
  fun bindToView(onReceiptClick: () -> Unit, contentLayout: ViewGroup, scrollView: ScrollViewExt, act: FragmentActivity) =
    setup(onReceiptClick, contentLayout, scrollView, act)

  fun display(purchase: PurchaseWrapper, now: Long) = render(purchase, now)

  /** The pickup code view's name for the companion's [bindPurchase] of this view. */
  fun bindPurchase(purchase: PurchaseWrapper) = bindPurchase(this, purchase)

  /**
   * now is only passed to TicketWrapper.getStatus; the companion's bindPurchase calls this with 0.
   */
  fun render(purchase: PurchaseWrapper, now: Long) {
    if (this.contentLayout == null || this.scrollView == null || this.act == null || this.onReceiptClick == null) return
    (findCachedView(ViewIds.show_details_btn) as Button).also {
      it.setCompoundDrawablesWithIntrinsicBounds(
          null,
          null,
          Locales.getDrawable(R.drawable.ic_expand_more, it.context),
          null
      )
      it.setOnClickListener { view -> onDetailsClick(this, purchase, view) }
      // Measures the button with each label and fixes its width at the larger one, so toggling
      // never resizes it; the current text is saved first and restored afterwards. If "show"
      // measures 120 and "hide" 130, the width becomes 130.
      val txt = it.findViewById<Button>(ViewIds.show_details_btn).text
      it.findViewById<Button>(ViewIds.show_details_btn).text =
          act?.getString(R.string.show_details)
      val showDetailsSize = ViewUtils.measureViewWidth(it.findViewById(ViewIds.show_details_btn), act)
      it.findViewById<Button>(ViewIds.show_details_btn).text =
          act?.getString(R.string.hide_details)
      val hideDetailsSize = ViewUtils.measureViewWidth(it.findViewById(ViewIds.show_details_btn), act)
      it.findViewById<Button>(ViewIds.show_details_btn).text = txt
      it.width = Math.max(showDetailsSize, hideDetailsSize)
    }
    if (purchase is TicketWrapper) {
      val status = purchase.getStatus(now)
      (findCachedView(ViewIds.product_name) as TextView).text = purchase.getDescription()
      val validInfo = findCachedView(ViewIds.valid_info_txt) as TextView
      validInfo.text = when (act) {
        null -> ""
        else -> when (status) {
          ValidStatus.VALID -> {
            when (purchase.getExpiryMs() == 0L) {
              true -> act?.getString(R.string.validates_cap_colon, DateFormats.formatDateTime(purchase.getCreatedMs(), false))
              else -> act?.getString(R.string.expires_cap_colon, DateFormats.formatDateTime(purchase.getExpiryMs(), true))
            }
          }
          else -> ""
        }
      }
      validInfo.visibility = if (validInfo.text.isBlank()) View.GONE else View.VISIBLE
      val purchasedTime = findCachedView(ViewIds.purchased_time_txt) as TextView
      purchasedTime.text = when (act) {
        null -> ""
        else -> when {
          // Valid, with active validation and an expiry set, gives the validates label with the
          // created time. Inactive validation with an expiry set gives the purchased label with
          // the cancelled time. Any other case leaves the row blank and hidden.
          status == ValidStatus.VALID && purchase.ticket.validation.isActive() && purchase.getExpiryMs() != 0L -> act?.getString(R.string.validates_cap_colon, DateFormats.formatDateTime(purchase.getCreatedMs(), false))
          !purchase.ticket.validation.isActive() && purchase.getExpiryMs() != 0L -> act?.getString(R.string.purchased_cap_color, DateFormats.formatDateTime(purchase.getCancelledMs(), false))
          else -> ""
        }
      }
      purchasedTime.visibility =
        if (purchasedTime.text.isBlank()) View.GONE else View.VISIBLE
    }
    // For pickup codes the valid info row is shown only when the code is cancelled; both texts use
    // startMillis as their time.
    if (purchase is PickupCodeWrapper) {
      (findCachedView(ViewIds.product_name) as TextView).visibility = View.GONE
      val validInfo = findCachedView(ViewIds.valid_info_txt) as TextView
      val isCancelled = purchase.status() == PickupCodeStatus.CANCELLED
      validInfo.visibility = if (isCancelled) View.VISIBLE else View.GONE
      if (isCancelled) {
        validInfo.text =
            "${act?.getString(R.string.cancelled_cap_colon)} ${DateFormats.formatDateTime(purchase.startMillis, false)}"
      }
      (findCachedView(ViewIds.purchased_time_txt) as TextView).text = act?.getString(
          R.string.purchased_cap_color,
          DateFormats.formatDateTime(purchase.startMillis, false))
    }
    (findCachedView(ViewIds.price_txt) as TextView).let {
      // A blank price or payment text hides its row.
      it.text = purchase.priceText
      it.visibility =
          if (it.text.isBlank()) View.GONE else View.VISIBLE
    }
    (findCachedView(ViewIds.payment_txt) as TextView).let {
      it.text = purchase.paymentText
      it.visibility =
          if (it.text.isBlank()) View.GONE else View.VISIBLE
    }
    //Order id
    (findCachedView(ViewIds.order_id_txt) as TextView).let {
      it.text=act?.getString(R.string.order_id,PurchaseWrapper.formatOrderId(purchase.orderId))
    }

    // Shown only when hasReceipt is true; the click goes through handleReceiptClick to the
    // callback stored by setup.
    val receiptBtn = findCachedView(ViewIds.receipt_btn) as Button
    receiptBtn.visibility = if (purchase.hasReceipt()) View.VISIBLE else View.GONE
    receiptBtn.setOnClickListener { handleReceiptClick(this, it) }

    // The expanded state is one shared preference rather than a per-view value, so every details
    // view rendered afterwards opens in the same state.
    val arePurchaseDetailsExpanded =
        context?.let { TicketDetailsPreferences.isExpanded(it) } ?: return
    val detailsGroup = findCachedView(ViewIds.details_grp) as LinearLayout
    detailsGroup.visibility =
        if (arePurchaseDetailsExpanded) View.VISIBLE else View.GONE
    updateToggleButton(arePurchaseDetailsExpanded)
  }

  /**
   * Sets the label and the right-hand drawable to match the state: hide_details with
   * ic_expand_less when expanded, show_details with ic_expand_more otherwise.
   */
  private fun updateToggleButton(expanded: Boolean) {
    (findCachedView(ViewIds.show_details_btn) as Button).also {
      it.setText(when (expanded) {
        true -> R.string.hide_details
        else -> R.string.show_details
      })
    }.also {
      val drawable = Locales.getDrawable(
        when (expanded) {
          true -> R.drawable.ic_expand_less
          else -> R.drawable.ic_expand_more
        }, context
      )
      (findCachedView(ViewIds.show_details_btn) as Button).setCompoundDrawablesWithIntrinsicBounds(
          null,
          null,
          drawable,
          null)
    }

  }

  /**
   * On a miss it calls findViewById and stores only a non-null result, so a missing id returns
   * null and is looked up again on the next call. Callers cast with `as`, which throws on null.
   */
  private fun findCachedView(id: Int): View? {
    return when (val view = views[id]) {
      null -> {
        views[id] = findViewById(id) ?: return null
        views[id]
      }
      else -> view
    }
  }

  companion object {
    fun bindPurchase(ds: PurchaseDetailsView, purchase: PurchaseWrapper) {
      ds.render(purchase, 0L)
    }

    /**
     * Reads the stored flag rather than the group's visibility and inverts it, so the stored flag
     * decides which way a click toggles.
     */
    private fun onDetailsClick(
      detailsView: PurchaseDetailsView,
      purchase: PurchaseWrapper,
      v: View
    ) {
      val isNowExpanding = !TicketDetailsPreferences.isExpanded(v.context)
      detailsView.updateToggleButton(isNowExpanding)
      if (isNowExpanding) {
        // Nothing is shown if contentLayout is null.
        detailsView.contentLayout?.withoutLayoutTransition {
          getDetailsGroup(detailsView).visibility = View.VISIBLE
        }
        // Waits 250 ms before adjusting the scroll position for the newly shown group.
        Handler().postDelayed({ scrollIntoView(detailsView) }, 250)
      } else {
        // When collapsing, it first scrolls so the button's bottom lines up with the bottom of the
        // scroll hole, using target = childBottom minus the hole height. With childBottom 1500 and
        // a hole from 300 to 1100, it scrolls to 700. The group is hidden 200 ms later.
        val location = ViewUtils.ViewInScrollLocation(
            detailsView.act,
                ScrollPositionProvider(detailsView.scrollView as ScrollViewExt),
            v.findViewById(ViewIds.show_details_btn)
        )
        (detailsView.scrollView as ScrollViewExt).smoothScrollTo(
            0,
            location.childBottom - (location.scrollHoleBottom - location.scrollHoleTop)
        )
        Handler().postDelayed({ hideDetailsGroup(detailsView) }, 200)
      }
      // Saved after the UI change; the next render of any details view reads it.
      TicketDetailsPreferences.setExpanded(isNowExpanding, v.context)

      val analytics = Analytics.companion
      // Sent only after statistics are accepted, with the action, the template name and id, and
      // zoneCount under product_id.
      if (StatisticsPreferences.isStatisticsAccepted(v.context)) {
        val action = if (isNowExpanding) "show" else "hide"
        val params = Bundle().apply {
          putString("action", action)
          putString("product_template_name", purchase.productTemplate.displayName)
          putInt("product_template_id", purchase.productTemplate.productTypeId)
          putInt("product_id", purchase.zoneCount)
        }
        Analytics.AnalyticsEvents.sendEvent(v.context, "ticket_details_btn", params)

      }
      if (isNowExpanding) {
        try {
          // Only the statistics setting is read here; no event is sent
          if (StatisticsPreferences.isStatisticsAccepted(v.context)) return
        } catch (e: Exception) {
          // Logs any exception thrown while reading the setting, under TicketAnalytics.tag.
          Logger.logException(TicketAnalytics.tag, "Ticket: viewed details Amplitude event failed with: ", e)
        }
      }
    }

    private fun scrollIntoView(detailsView: PurchaseDetailsView) {
      val isOutsideScrollHole = ViewUtils.isOutsideScrollHole(
          detailsView.act,
          ScrollPositionProvider(detailsView.scrollView),
          detailsView.detailsGroup
      )
      if (!isOutsideScrollHole)
        ViewUtils.scrollToView(
            detailsView.act,
            detailsView.scrollView,
            detailsView.detailsGroup
        )
    }

    private fun getDetailsGroup(detailsView: PurchaseDetailsView): LinearLayout {
      return detailsView.detailsGroup
    }

    private fun hideDetailsGroup(detailsView: PurchaseDetailsView) {
      detailsView.contentLayout?.withoutLayoutTransition {
        getDetailsGroup(detailsView).visibility = View.GONE
      }
    }

    /**
     * The clicked view is not used; nothing happens until setup has stored a callback.
     */
    private fun handleReceiptClick(
      detailsView: PurchaseDetailsView,
      v: View
    ) {
      detailsView.onReceiptClick?.invoke()
    }
  }
}
