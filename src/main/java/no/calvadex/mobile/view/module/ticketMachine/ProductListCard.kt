package no.calvadex.mobile.view.module.ticketMachine

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.model.action.ProfileCounter
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.ProductOffer
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.model.cache.data.products.Product
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.util.CollectionUtils
import no.calvadex.mobile.util.Logger
import no.calvadex.mobile.util.PriceFormatter
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.analytics.TicketAnalytics

/**
 * View containing a product selector for displaying available product for given profile and zones
 */
class ProductListCard(context: Context, private val newPurchaseDetails: NewPurchaseDetails, private val onChange: () -> Unit) : LinearLayout(context) {
    private var selectedTemplateId: Int = 0
    val viewCache = LinkedHashMap<Int, View>()

    // Mapping of product to view
    private val productViews = LinkedHashMap<ProductOffer, ViewGroup>()

    /**
     * A single listener is shared by every product row; the clicked row is matched back to its
     * offer by view lookup.
     */
    private val clickListener by lazy {
        OnClickListener { clickedProductView ->
            // Look up what product was selected
            val selectedOption = productViews.entries.find { it.value == clickedProductView }?.key ?: return@OnClickListener

            // Log analytics event
            TicketAnalytics.selectedTicket(context, selectedOption.template)

            // The purchase details are updated before the radio buttons and before onChange, so
            // listeners read the new selection.
            setSelectedProduct(selectedOption)
            setSelectedView(clickedProductView)
            onChange()
        }
    }

    init {
        // Load layout
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)?.inflate(R.layout.product_list_card, this, true)
        // Assumes the inflated layout contains the card view; the cast fails otherwise.
        ViewUtils.applyCardMargins(findCachedView(ViewIds.product_list_card) as CardView, 0)
        orientation = VERTICAL
        // Hidden until updateProducts finds a route and at least one product.
        visibility = View.GONE
    }

    /**
     * Update list of products shown
     * @param selectableProducts The products to show
     */
    fun updateProducts(selectableProducts: Map<ProductOffer, DistanceProfile>, enteredRoute: TicketSelection) {
        // Without a route, several products are not offered for selection
        var selectableProductCopy = selectableProducts
        // Without route distance info only a single offer may stay selectable, so a larger set is
        // dropped and the card ends up with no product rows.
        if (enteredRoute.distanceInfo == null && selectableProductCopy.size > 1) {
            selectableProductCopy = emptyMap()
        }

        // If the view is out of sync
        if (!CollectionUtils.collectionsEqual(selectableProductCopy.keys, productViews.keys)) {
            // Views are rebuilt only when the set of offers changes; an unchanged set keeps the
            // existing rows and their checked state.
            val startTime = System.currentTimeMillis()
            redrawProducts(selectableProductCopy, enteredRoute)
            val time = System.currentTimeMillis() - startTime

            Logger.logInfo(TAG, "All options redrawn in $time ms")
        } else {
            Logger.logInfo(TAG, "No changes, not redrawing")
        }

        // Update prices
        if (newPurchaseDetails.canUseZone(3)) {
            setPrices(enteredRoute)
        }

        // Show the section if able to select something
        visibility = if (enteredRoute.distanceInfo != null && productViews.isNotEmpty() && newPurchaseDetails.canUseZone(3)) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the list of selectable products, and marks correct one
     */
    private fun redrawProducts(products: Map<ProductOffer, DistanceProfile>, enteredRoute: TicketSelection) {
        // Select the same product as last time, if possible
        var selectable = products.keys.find { offer -> offer.template.productTypeId == selectedTemplateId }

        // Was not able to use last selected product
        if (selectable == null) {
            // Fallback order: last template picked here, then the template already in the purchase
            // details, then the route's default product, then the sole offer if only one exists.
            val defaultId = newPurchaseDetails.productTemplate?.productTypeId
            selectable = products.keys.find { offer -> defaultId != null && offer.template.productTypeId == defaultId }
            if (selectable == null) {
                val productId = enteredRoute.distanceInfo?.defaultProductId
                selectable = products.keys.find { offer -> productId != null && productId == offer.template.productTypeId }

                // Could not select product, defaults to the only product
                if (selectable == null && products.size == 1) {
                    selectable = products.keys.first()
                }
            }
        }

        rebuildProductViews(products, selectable?.template)
    }

    /**
     * Rebuild the view containing the products
     * @param selectableProducts Products we can choose from
     * @param prevProduct Template of the product to mark as selected
     */
    private fun rebuildProductViews(selectableProducts: Map<ProductOffer, DistanceProfile>, prevProduct: Product?) {
        // Clear previously added views
        (findCachedView(ViewIds.product_list_grp) as LinearLayout).removeAllViews()
        productViews.clear()
        // Zero means no earlier row yet, so no profile-change separator is added before the first
        // row.
        var previousCorrectProfileId = 0

        // Inflater for the separators
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Iterate over the products
        val profiles = selectableProducts.entries.iterator()
        while (profiles.hasNext()) {
            val item = profiles.next()
            val product = item.key
            val productTemplate = product.template
            val view = ProductCardView(context)
            (view.findCachedView(ViewIds.title_txt) as TextView).text = productTemplate.displayName
            val subText = StringBuilder()
            if (productTemplate.productDesc.isNotBlank()) {
                subText.append(productTemplate.productDesc)
            }

            // If you don't have correct profile
            if (!product.correctProfile) {
                if (subText.isNotEmpty()) subText.append(", ")
                subText.append(product.profileText.getName(true, 1))
            }
            view.setSubText(subText)

            // If the item matches product selected
            if (product.template == prevProduct) {
                (view.findCachedView(ViewIds.radio_btn) as RadioButton).isChecked = true
                setSelectedProduct(product)
            }

            // Deactivated rows are disabled and get no click listener, so they can only appear
            // checked when preselected; pending deactivation stays clickable and only swaps the
            // sub text.
            if (productTemplate.isDeactivated) {
                view.isEnabled = false
                val text = view.context.getString(R.string.product_deactivated, view.context.getString(R.string.app_name))
                view.setSubText(text)
            } else if (productTemplate.isDeactivationPending) {
                val date = productTemplate.getDeactivationText(view.context)
                val text = view.context.getString(R.string.product_deactivated_soon, view.context.getString(R.string.app_name), date)
                view.setSubText(text)
                view.setOnClickListener(clickListener)
            } else {
                view.setOnClickListener(clickListener)
            }

            // If the previous profile was set and different
            if (previousCorrectProfileId != 0 && previousCorrectProfileId != product.correctProfileId) {
                (findCachedView(ViewIds.product_list_grp) as LinearLayout).addView(layoutInflater.inflate(R.layout.listview_separator, this, false))
            }
            (findCachedView(ViewIds.product_list_grp) as LinearLayout).addView(view)
            productViews[product] = view

            // Add break in table
            if (profiles.hasNext()) {
                (findCachedView(ViewIds.product_list_grp) as LinearLayout).addView(layoutInflater.inflate(R.layout.listview_separator, this, false))
                // Only updated when another row follows, so the next row compares its profile
                // against the row just added.
                previousCorrectProfileId = product.correctProfileId
            }
        }

        // Update text depending on if one product to show or multiple
        (findCachedView(ViewIds.headline_txt) as TextView).setText(if (productViews.size == 1) R.string.ticket_cap else R.string.choose_product)

        // Clear the selected product when no radio button is checked
        val checkedProduct = productViews.values.find { v -> v.findViewById<RadioButton>(ViewIds.radio_btn).isChecked }
        // No row was checked, so the purchase details must not keep a template from the previous
        // list.
        if (checkedProduct == null) {
            setSelectedProduct(null)
        }
        // Listeners are told after every rebuild, even when the selection did not change.
        onChange()
    }

    private fun setSelectedProduct(product: ProductOffer?) {
        newPurchaseDetails.productTemplate = product?.template
        // Clearing the selection resets this count to 0.
        newPurchaseDetails.passengerCount = product?.productId ?: 0
        // A null product leaves selectedTemplateId untouched, so a cleared selection can be
        // restored on the next redraw if that template is offered again.
        product?.template?.let { selectedTemplateId = it.productTypeId }
        Logger.logInfo(TAG, "Selected PT ${newPurchaseDetails.productTemplate?.productTypeId}, P ${newPurchaseDetails.passengerCount}")
    }

    private fun setSelectedView(view: View) {
        productViews.values.forEach { v ->
            v.findViewById<RadioButton>(ViewIds.radio_btn).isChecked = v == view
        }
    }

    /**
     * Update prices for variants in ProductListCard
     * @param enteredRoute Entered route
     */
    private fun setPrices(enteredRoute: TicketSelection) {
        // With no profiles set, prices are calculated against an empty ProfileCounter.
        val profiles = newPurchaseDetails.profiles ?: ProfileCounter()
        productViews.forEach { (product, v) ->
            val tariff = NewPurchaseDetails.Companion.calculatePrice(profiles, product.template, enteredRoute.getTariffIndex())
            val price = tariff.priceCent
            v.findViewById<TextView>(ViewIds.price_txt).text = PriceFormatter.formatPrice(price, context)
        }
    }

    /**
     * Found views are cached by id; a missing view is not cached and is searched for again on the
     * next call.
     */
    private fun findCachedView(id: Int) = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    companion object {
        @JvmField
        val TAG: String = ProductListCard::class.java.name
    }
}
