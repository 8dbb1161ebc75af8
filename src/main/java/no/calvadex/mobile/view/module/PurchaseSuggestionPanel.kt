/*
 * A selectable suggestion row for one purchase, implementing PurchaseRow. The purchase is held in
 * a field and also stored as a Bundle in the panel_grp view's tag, so getPurchase can rebuild it
 * from the tag when the field is empty. setChecked switches between a checked circle, an unchecked
 * circle and a price text, inflating each circle into right_pnl only when first needed. It then
 * calls updateBackground, which picks a selector drawable from rowPlacement and the current
 * checked state. The companion sums per-profile prices into one Price.
 */
package no.calvadex.mobile.view.module

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.model.PurchaseRow
import no.calvadex.mobile.model.price.Price
import no.calvadex.mobile.model.room.PurchaseWrapper

class PurchaseSuggestionPanel : LinearLayout, PurchaseRow {
  /**
   * self is set here so that getPanel and getViewInstance return this panel.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.purchase_suggestion_panel, this, true)
    orientation = LinearLayout.VERTICAL
    self = this

  }
  companion object {
    /**
     * Checks only the direct parent, so a view nested deeper inside the panel gives null.
     */
    fun findPanel(view: View): PurchaseSuggestionPanel? {
      return view.parent as? PurchaseSuggestionPanel
    }

    /**
     * The discount flag is true when the template's minCountDiscount is above zero and at least
     * one profile's product prices have includeForDiscount set. That same flag goes into every
     * getPrice call. Two profiles at 3000 and 1500 cents sum to 4500, and the result is discounted
     * if either price is. With no profiles the result is Price(0, false).
     */
    fun summarize(purchase: PurchaseWrapper): Price {
      val discountMinDeparture = (purchase.productTemplate.minCountDiscount > 0) &&
          purchase.profiles.any { pi -> purchase.productTemplate.getProductPrices(pi.getProductId())?.includeForDiscount ?: false }
      val prices: List<Price> = purchase.profiles.map { profile ->
        purchase.productTemplate.getPrice(profile.getProductId(), purchase.info.getNumberOfZones(), profile.getCount(), discountMinDeparture)
      }
      val priceCent = prices.fold(0) { acc, e -> acc + e.priceCent }
      val isDiscounted = prices.any { it.isDiscounted }
      return Price(priceCent, isDiscounted)
    }
  }

  enum class RowPlacement {
    TOP, CENTER, BOTTOM, SINGLE
  }

  /**
   * Together with the checked state, this chooses the background in updateBackground, so set it
   * before calling setChecked.
   */
  var rowPlacement: RowPlacement = RowPlacement.SINGLE

  var views = mutableMapOf<Int, View>()
  private var checkedImg: ImageView? = null
  private var uncheckedImg: ImageView? = null
  private var purchase: PurchaseWrapper? = null
  private val self: PurchaseSuggestionPanel

  override fun getViewInstance(): View = getPanel()

  /**
   * Inflates row_circle_checked into right_pnl once and caches the result. The `as ImageView` cast
   * throws if the lookup fails, so the `!!` never meets null.
   */
  private fun getCheckedImg(): ImageView {
    if (checkedImg == null) {
      View.inflate(context, R.layout.row_circle_checked, findCachedView(ViewIds.right_pnl) as ViewGroup?)
      checkedImg = findCachedView(ViewIds.ic_circle_checked) as ImageView
    }
    return checkedImg!!
  }

  /**
   * The has-checks let setChecked hide a circle without inflating it.
   */
  private fun hasCheckedImg(): Boolean {
    return checkedImg != null
  }


  private fun getUncheckedImg(): ImageView {
    if (uncheckedImg == null) {
      View.inflate(context, R.layout.row_circle_unchecked, findCachedView(ViewIds.right_pnl) as ViewGroup?)
      uncheckedImg = findCachedView(ViewIds.ic_circle_unchecked) as ImageView
    }
    return uncheckedImg!!
  }

  private fun hasUncheckedImg(): Boolean {
    return uncheckedImg != null
  }

  /**
   * The field comes first; otherwise the tag's Bundle is converted back, and null is returned when
   * neither is set.
   */
  override fun getPurchase(): PurchaseWrapper? {
    return purchase ?: bundle?.let { PurchaseWrapper.fromBundle(it) }
  }

  /**
   * Keeps the field and the tag in step; null clears both.
   */
  fun setPurchase(purchase: PurchaseWrapper?) {
    this.purchase = purchase
    bundle = purchase?.toBundle()
  }

  /**
   * `as? Bundle` gives null when the tag holds anything else.
   */
  var bundle: Bundle?
    get() = (findCachedView(ViewIds.panel_grp) as RelativeLayout).tag as? Bundle
    set(bundle) {
      (findCachedView(ViewIds.panel_grp) as RelativeLayout).tag = bundle
    }

  /**
   * Maps the four placements times checked or unchecked to eight drawables; for example BOTTOM and
   * checked gives panel_bottom_item_selector_selected.
   */
  fun updateBackground() {
    val isChecked: Boolean = isChecked()
    val background: Int = if (rowPlacement == RowPlacement.TOP && !isChecked) {
      R.drawable.panel_top_item_selector
    } else if (rowPlacement == RowPlacement.TOP && isChecked) {
      R.drawable.panel_top_item_selector_selected
    } else if (rowPlacement == RowPlacement.CENTER && !isChecked) {
      R.drawable.panel_center_item_selector
    } else if (rowPlacement == RowPlacement.CENTER && isChecked) {
      R.drawable.panel_center_item_selector_selected
    } else if (rowPlacement == RowPlacement.BOTTOM && !isChecked) {
      R.drawable.panel_bottom_item_selector
    } else if (rowPlacement == RowPlacement.BOTTOM && isChecked) {
      R.drawable.panel_bottom_item_selector_selected
    } else if (rowPlacement == RowPlacement.SINGLE && !isChecked) {
      R.drawable.panel_single_item_selector
    } else if (rowPlacement == RowPlacement.SINGLE && isChecked) {
      R.drawable.panel_single_item_selector_selected
    } else {
      throw IllegalStateException()
    }
    (findCachedView(ViewIds.panel_grp) as RelativeLayout).setBackgroundResource(background)
  }

  /**
   * Listeners are attached to the inner panel_grp, so that layout is what receives clicks and long
   * clicks.
   */
  override fun setOnClickListener(l: View.OnClickListener?) {
    (findCachedView(ViewIds.panel_grp) as RelativeLayout).setOnClickListener(l)
  }

  override fun setOnLongClickListener(l: View.OnLongClickListener?) {
    (findCachedView(ViewIds.panel_grp) as RelativeLayout).setOnLongClickListener(l)
  }

  /**
   * The price text shows only in HIDDEN; CHECKED and UNCHECKED hide it and show the matching
   * circle, inflating it if needed.
   */
  override fun setChecked(checkState: PurchaseRow.CheckState) {
    when (checkState) {
      PurchaseRow.CheckState.CHECKED -> {
        if (this.hasUncheckedImg()) {
          this.getUncheckedImg().visibility = View.GONE
        }
        (findCachedView(ViewIds.suggestion_price_txt) as TextView).visibility = View.GONE
        this.getCheckedImg().visibility = View.VISIBLE
      }
      PurchaseRow.CheckState.UNCHECKED -> {
        if (this.hasCheckedImg()) {
          this.getCheckedImg().visibility = View.GONE
        }
        (findCachedView(ViewIds.suggestion_price_txt) as TextView).visibility = View.GONE
        this.getUncheckedImg().visibility = View.VISIBLE
      }
      PurchaseRow.CheckState.HIDDEN -> {
        if (this.hasUncheckedImg()) {
          this.getUncheckedImg().visibility = View.GONE
        }
        if (this.hasCheckedImg()) {
          this.getCheckedImg().visibility = View.GONE
        }
        (findCachedView(ViewIds.suggestion_price_txt) as TextView).visibility = View.VISIBLE
      }
    }
    updateBackground()
  }


  /**
   * No separate flag exists: the state is read from the checked circle's visibility and stays
   * false until that circle has been inflated.
   */
  private fun isChecked(): Boolean {
    return this.hasCheckedImg() && this.getCheckedImg().visibility == View.VISIBLE
  }

  fun getPanel(): PurchaseSuggestionPanel {
    return self
  }

  /**
   * Same lazy lookup as in PurchaseDetailsView: only found views are cached, and a missing id
   * returns null and is looked up again later.
   */
  fun findCachedView(id: Int): View? {
    return when (val view = views[id]) {
      null -> {
        views[id] = findViewById(id) ?: return null
        views[id]
      }
      else -> view
    }
  }
}
