package no.calvadex.mobile.model.room

import android.content.Context
import android.os.Bundle
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.Product
import no.calvadex.mobile.model.validity.ZoneLabel
import no.calvadex.mobile.model.validity.ZoneSelection

/**
 * A stored purchase shown in the lists: a [TicketWrapper] or a [PickupCodeWrapper].
 */
interface PurchaseWrapper {
    val productTemplate: Product
    val profiles: List<ProfileInfo>
    val groupSortKey: PurchaseGroup
    val info: PickupInfo
    val action: ActionDef?
    val details: ZoneSelection
    val zoneCount: Int
    val orderId: Long
    val priceText: String
    val paymentText: String
    val pickupUrl: String
    val validityMessage: String

    fun getAdjacentZones(): Boolean

    fun toBundle(): Bundle

    fun translate(splitter: String): String

    fun setStatus(status: Int)

    fun isExpired(date: Long): Boolean

    fun getZoneInfo(context: Context, lessWords: Boolean): ZoneLabel

    fun ticketId(): Long = orderId

    /** The list group of this purchase (the ticket list's name for [groupSortKey]). */
    fun purchaseGroup(): PurchaseGroup = groupSortKey

    /** A purchase with an order behind it has a receipt that can be e-mailed. */
    fun hasReceipt(): Boolean = orderId > 0

    /** Reads back a purchase written by [toBundle], under [getClassName]'s key. */
    object UsePurchase {
        @JvmStatic
        fun getClassName(): String = PurchaseWrapper::class.java.name

        @JvmStatic
        fun fromBundle(bundle: Bundle?): PurchaseWrapper? = bundle?.let { PurchaseWrapper.fromBundle(it) }
    }

    companion object {
        @JvmStatic
        fun formatOrderId(orderId: Long): String = orderId.toString()

        @JvmStatic
        fun bundlePrefix(): String = PurchaseWrapper::class.java.name

        /** The key callers store a wrapper's bundle under. */
        @JvmStatic
        fun getClassName(): String = PurchaseWrapper::class.java.name

        /** A bundle holding a pickup code is a pickup code wrapper; any other is a ticket. */
        @JvmStatic
        fun fromBundle(bundle: Bundle): PurchaseWrapper =
                if (bundle.containsKey(PickupCode.className)) PickupCodeWrapper(bundle) else TicketWrapper(bundle)
    }
}
