/*
 * Shows a summary of a ticket about to be bought or picked up: a headline, a zone label, the valid
 * time, passenger rows, a divider, a total price and a single-passenger description. The
 * constructor inflates the layout into this view, and either `setup` overload then fills it. Both
 * overloads pass their data to `bindSummary`, which runs each section in turn and calls
 * `addPassengerViews` and `updateTotalPrice`. Every child view is looked up through
 * `findCachedView`, whose map keeps found views so later lookups skip `findViewById`.
 */
package no.calvadex.mobile.view.module.ticketMachine

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import no.akt.aktbillett.R
import no.akt.aktbillett.R.id as ViewIds
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.purchase.NewPurchaseDetails
import no.calvadex.mobile.util.DateFormats
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.PriceFormatter
import no.calvadex.mobile.util.ViewUtils
import no.calvadex.mobile.model.action.ProfileCounter
import no.calvadex.mobile.model.action.TicketAction
import no.calvadex.mobile.model.action.association.ActionState
import no.calvadex.mobile.model.action.distance.DistanceProfile
import no.calvadex.mobile.model.action.distance.TicketSelection
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.Product
import no.calvadex.mobile.model.pickup.TicketSummary
import no.calvadex.mobile.model.price.Price
import no.calvadex.mobile.model.validity.ValidityPrefix
import no.calvadex.mobile.model.validity.ZoneLabels
import no.calvadex.mobile.model.validity.ZoneSelection

class ConfirmPurchaseSummaryView : LinearLayout {
    /**
     * Maps a view id to a view found under this layout; `findCachedView` stores only non-null
     * results, so an id with no view is searched again on each call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Only the XML constructor exists, so this view is built from a layout file that supplies
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs) {
        
        // The inflate call attaches the layout's children directly to this `LinearLayout`, so
        // `findViewById` can reach them straight after construction.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.confirm_purchase_summary_view, this, true)
        
        orientation = VERTICAL
        // 16 dp is converted to pixels so the padding is the same physical size on every screen
        // density.
        val padding = Locales.dpToPx(context, 16)
        setPadding(padding, padding, padding, padding)
    }
    
    fun setup(newPurchaseDetails: NewPurchaseDetails) {
        // Details without a discount are rejected with code 5013; the message includes the product
        // type id, or "-" when there is no template.
        if (!newPurchaseDetails.hasDiscount()) {
            throw CodeException(
                IllegalArgumentException("NewPurchaseDetails are not complete. " +
                        "PtId: ${newPurchaseDetails.productTemplate?.productTypeId ?: "-"}"),
                5013
            )
        }

        // If any of these four fields is null, the method returns quietly and the views keep
        // whatever they showed before.
        val productTemplate = newPurchaseDetails.productTemplate ?: return
        val route = newPurchaseDetails.route ?: return
        val zones = newPurchaseDetails.routeZones ?: return
        val profiles = newPurchaseDetails.profiles ?: return

        // A new purchase has no owner name, and its associated ticket is passed on so its quantity
        // is added to the zone count used for the valid-time lookup.
        bindSummary(
            action = newPurchaseDetails.action,
            name = productTemplate.displayName,
            validityPrefix = ValidityPrefix.forTicket(newPurchaseDetails),
            zones = zones,
            product = productTemplate,
            profiles = profiles,
            ownerName = null,
            isNewPurchase = true,
            route = route,
            actionState = newPurchaseDetails.associatedTicket,
        )
    }

    /** The confirm-use screen's name for [setup] of a pickup code. */
    fun setPickupCodeSummary(pickupCodeSummary: TicketSummary) = setup(pickupCodeSummary)

    /**
     * A pickup code always uses the `VALID_IN` prefix and has no route or action state, so the
     * valid-time key is just the zone count and no route profile can supply a description.
     */
    fun setup(pickupCodeSummary: TicketSummary) {
        bindSummary(
            action = pickupCodeSummary.action,
            name = pickupCodeSummary.name,
            validityPrefix = ValidityPrefix.VALID_IN,
            zones = pickupCodeSummary.zones,
            product = pickupCodeSummary.product,
            profiles = pickupCodeSummary.passengers,
            ownerName = pickupCodeSummary.ownerName,
            isNewPurchase = false,
            route = null,
            actionState = null
        )
    }

    private fun bindSummary(
        action: ActionDef?,
        name: String,
        validityPrefix: ValidityPrefix,
        zones: ZoneSelection,
        product: Product,
        profiles: ProfileCounter,
        ownerName: String?,
        isNewPurchase: Boolean,
        route: TicketAction?,
        actionState: ActionState?
    ) {
        // The passenger list is skipped when an owner name is shown or there is a single profile
        val hidePassengerList = !ownerName.isNullOrBlank() || profiles.profileCounts.size == 1

        // Name
        (findCachedView(ViewIds.headline_txt) as TextView).text = name

        // Zone label
        val zoneLabel = ZoneLabels.buildZoneLabel(
            validityPrefix,
            context,
            zones,
            false,
            product
        )
        // Calling `toString` turns the label into plain text, so any spans it held are dropped.
        ViewUtils.setTextOrHide(findCachedView(ViewIds.zone_info1_txt) as TextView, zoneLabel.toString())

        // Valid time
        val zoneQuantity = actionState?.state?.ticket?.quantity ?: 0
        val validSeconds =
            product.validMinutesPerZone.zoneToMinutes[zones.numberOfZones + zoneQuantity]
        // When the map has no entry for that key, the text view's visibility is not changed.
        if (validSeconds != null) {
            (findCachedView(ViewIds.valid_minutes_txt) as TextView).apply {
                visibility = View.VISIBLE

                // The value is split into whole minutes and leftover seconds, e.g. 3725 gives
                // seconds 5 and 3720, which becomes 62 minutes.
                val seconds = validSeconds % 60
                val minutes = validSeconds - seconds
                this.text = DateFormats.formatDuration(this@ConfirmPurchaseSummaryView.context, minutes / 60, seconds)
            }
        }

        // Add view for each profile/amount
        if (!hidePassengerList) {
            // Passenger rows are built only when there are several profiles and no owner name.
            addPassengerViews(action,
                profiles,
                product,
                zones,
                isNewPurchase,
            )
        }

        // Line
        findCachedView(ViewIds.line)!!.apply {
            // A new purchase always shows the divider. Otherwise it keeps its space but stays
            // hidden when there is no passenger list, and it is removed when passenger rows are
            // shown.
            visibility = when {
                isNewPurchase -> View.VISIBLE
                hidePassengerList -> View.INVISIBLE
                else -> View.GONE
            }
        }

        // Total price group container
        updateTotalPrice(zones, product, profiles, ownerName, isNewPurchase)

        // Description
        if (profiles.profileCounts.size == 1 && ownerName == null) {
            (findCachedView(ViewIds.passenger_desc_txt) as TextView).apply {
                // This branch runs only for exactly one profile and a null owner name; a blank
                // owner name still reaches it.
                visibility = View.VISIBLE

                // This is the only entry, because the map has size 1 here.
                val purchaser = profiles.profileCounts.entries.first().key
                val purchaserProfile = purchaser.profile
                val purchaserPtPrice = purchaser.findProductById(product.productTypeId)
                // The product's price entry for this profile may name a different profile id;
                // without one, the purchaser's own id is used.
                val validProfileId = purchaserPtPrice?.correctProfileId ?: purchaserProfile.id

                // Without an action, the description is empty.
                val description = action?.let {
                    validProfileId.let {
                        // When the ids match, the purchaser's own profile supplies the text.
                        // Otherwise the matching profile is searched for in the route's distance
                        // info, which exists only when the route is a `TicketSelection`.
                        if (purchaserProfile.id == validProfileId) {
                            purchaserProfile.getDescription(action.actionId)
                        } else {
                            (route as? TicketSelection)?.distanceInfo?.profiles?.let {
                                it.firstOrNull { it.profile.id == validProfileId }?.profile
                                    ?.getDescription(action.actionId)
                            }
                        }
                    }
                } ?: ""
                this.text = description ?: ""
            }
        }
    }

    /**
     * Builds the row text as profile, then the discount marker, then ", " and the description,
     * e.g. "A" with description "B" gives "A, B", with gray applied to the final "B".
     */
    private fun buildProfileText(action: ActionDef?, entry: Map.Entry<out DistanceProfile, Int>, price: Price?): SpannableString {
        val profileDescription = ProfileCounter.describeEntry(entry).toString()
        val pricePostfix = if (price?.isDiscounted == true) context.getString(R.string.discounted_parentheses) else ""

        val description = action?.let { entry.key.profile.getDescription(action.actionId) } ?: ""
        // The separator is added for any non-empty description, but the color span below applies
        // only to non-blank ones, so a whitespace-only description gets a comma and no gray.
        val descriptionPrefix = if (description.isEmpty()) "" else ", "

        val spannable = SpannableString("$profileDescription$pricePostfix$descriptionPrefix$description")
        if (description.isNotBlank()) {
            spannable.setSpan(
                ForegroundColorSpan(context.getColor(R.color.font_gray_medium)),
                spannable.length - description.length,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    private fun addPassengerViews(
        action: ActionDef?,
        profiles: ProfileCounter,
        product: Product,
        zones: ZoneSelection,
        isPurchase: Boolean,
    ) {
        // Ensure group is empty
        (findCachedView(ViewIds.passengers_grp) as LinearLayout).apply {
            // Old rows are removed first, so calling `setup` again does not add a second set of
            // rows.
            this.removeAllViews()
            this.visibility = View.VISIBLE
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Create and add views
        val zoneQuantity = zones.numberOfZones

        // The minimum-count check is made once for the whole passenger set and passed to each
        // profile's price calculation.
        val minimumPassengerCountFound = NewPurchaseDetails.Companion.meetsMinimumCount(profiles, product)

        for (profileToCountEntry in profiles.profileCounts.entries) {
            // The row is inflated with this view as parent only to get layout params; it is
            // attached to the passengers group further down.
            val view = inflater.inflate(
                R.layout.confirm_purchase_summary_profile_item,
                this,
                false
            ) as ViewGroup

            // Prices exist only for new purchases, so pickup rows show no price and no discounted
            // marker.
            val price = if (isPurchase) {
                    NewPurchaseDetails.Companion.calculateProfilePrice(
                        profileToCountEntry.key,
                        product,
                        profileToCountEntry.value,
                        zoneQuantity,
                        minimumPassengerCountFound
                    )
                } else null

            price?.let {
                view.findViewById<TextView>(ViewIds.price_txt)
                    .apply {
                        visibility = View.VISIBLE
                        text = PriceFormatter.formatPrice(it.priceCent, context)
                    }
            }

            view.findViewById<TextView>(ViewIds.profile_txt)
                .apply { text = buildProfileText(action, profileToCountEntry, price) }

            (findCachedView(ViewIds.passengers_grp) as LinearLayout)
                .addView(view)
        }
    }

    private fun updateTotalPrice(
        zones: ZoneSelection,
        product: Product,
        profiles: ProfileCounter,
        ownerName: String?,
        isPurchase: Boolean
    ) {
        // The total section appears for new purchases, for a named owner, or for a single profile;
        // a pickup with several profiles and no owner hides it.
        val containsPrice = isPurchase ||
                !ownerName.isNullOrBlank() ||
                profiles.profileCounts.size == 1

        (findCachedView(ViewIds.total_price_grp) as LinearLayout)
            .apply { visibility = if (containsPrice) View.VISIBLE else View.GONE }

        (findCachedView(ViewIds.total_price_label_txt) as TextView)
            .apply { visibility = if (containsPrice) View.VISIBLE else View.GONE }

        if (containsPrice) {
            // Total price text
            val totalPriceTextView = findCachedView(ViewIds.total_price_txt) as TextView
            // The amount itself appears only for purchases; for a pickup only the label is shown.
            totalPriceTextView.visibility = if (isPurchase) View.VISIBLE else View.GONE

            var price = if (isPurchase) {
                    NewPurchaseDetails.Companion.calculatePrice(
                        profiles,
                        product,
                        zones.numberOfZones
                    )
                } else null

            // The price is non-null only on the purchase path.
            if (price != null) {
                price = NewPurchaseDetails.Companion.calculatePrice(
                    profiles,
                    product,
                    zones.numberOfZones
                )
                totalPriceTextView.text = PriceFormatter.formatPrice(price.priceCent, context)
            }

            // Total price label
            (findCachedView(ViewIds.total_price_label_txt) as TextView)
                .apply {
                    // The label uses the first case that applies: the owner name, then the single
                    // profile's description (with the discounted marker when the price is
                    // discounted), then the generic total-price caption.
                    if (!ownerName.isNullOrBlank()) {
                        text = ownerName
                    } else if (profiles.profileCounts.size == 1) {
                        val entry = profiles.profileCounts.entries.first()
                        text = if (price?.isDiscounted == true) {
                            ProfileCounter.describeEntry(entry).toString() +
                                    this@ConfirmPurchaseSummaryView.context.getString(R.string.discounted_parentheses)
                        } else {
                            ProfileCounter.describeEntry(entry)
                        }
                    } else {
                        setText(R.string.total_price_colon)
                    }
                }
        }
    }

    /**
     * Returns the stored view when there is one; otherwise it searches with `findViewById` and
     * stores the result only when a view is found.
     */
    private fun findCachedView(viewId: Int): View? {
        val cachedView = viewCache[viewId]
        if (cachedView == null) {
            val view = findViewById<View>(viewId) ?: return null
            viewCache[viewId] = view
            return view
        }
        return cachedView
    }
}
