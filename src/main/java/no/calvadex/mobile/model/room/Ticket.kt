/*
 * A stored ticket with its order, product, validity times, zone route, texts and permissions,
 * passable between Android components as a Parcelable and exposed as PickupInfo. toTicketInfo
 * resolves its action and product template from CatalogData, attaches profile texts to the given
 * profiles and returns a TicketWrapper. Read-only aliases expose the same fields under the names
 * other views use. Equality and hashing rely only on id and orderId, and writeToParcel and
 * createFromParcel must keep an identical field order.
 */
package no.calvadex.mobile.model.room

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup
import no.calvadex.mobile.error.MessageRuntimeException
import no.calvadex.mobile.model.cache.data.products.CatalogData
import no.calvadex.mobile.model.ticket2.TicketOrderType
import no.calvadex.mobile.model.ticket2.ZoneType

/**
 * Time fields are in seconds; Validation, for one, multiplies validStart by 1000 before comparing
 * it with the current time in milliseconds.
 */
open class Ticket constructor(
        @JvmField var id: Int,
        val orderId: Long,
        val associatedOrderId: Long,
        val orderType: TicketOrderType,
        val name: String,
        val productId: Int,
        val productTemplateId: Int,
        val actionId: Int,
        val excludeSuggestion: Boolean,
        val validStart: Long,
        var validEnd: Long,
        val purchased: Long,
        var cancelled: Long,
        var reconstructed: Long,
        val qrCodeStart: Long,
        val qrCodeEnd: Long,
        val animationStart: Long,
        val animationEnd: Long,
        val latestStartDate: Long,
        var refreshDate: Long,
        val zoneType: ZoneType,
        val fromZone: String,
        val viaZone: String,
        val toZone: String,
        val adjacentZones: Boolean,
        val quantity: Int,
        val validAllZones: Boolean,
        val zones: List<String>,
        val neededAssociatedZones: List<String>,
        val validArea: String,
        val priceText: String,
        val paymentText: String,
        val validRestrictions: String,
        val ownerName: String,
        val birthDate: Long?,
        val allowCancel: Boolean,
        val allowChangeStartDate: Boolean,
        val allowPurchaseSimilar: Boolean,
        val lastDateToStopRenewal: Long?) : Parcelable, PickupInfo {
    /**
     * Tracks id, which is mutable, so the primary key follows any later change to id.
     */
    final override val primaryKey: Int
        get() = id

    /**
     * The zone count reported through PickupInfo is the quantity field.
     */
    final override fun getNumberOfZones(): Int = quantity

    // The route under the field names ChangeZonesFragment reads.
    @JvmField val fromZoneName: String = fromZone
    @JvmField val toZoneName: String = toZone
    @JvmField val via: String = viaZone
    @JvmField val zoneCount: Int = quantity

    /** The order this ticket belongs to (the menu's delete check looks up the orders associated with it). */
    @JvmField val owner: Long = orderId

    /**
     * Resolves the action and product template of this ticket from [actionsAndProducts] and wraps it together with
     * its profiles. Throws when the product template is missing.
     */
    fun toTicketInfo(actionsAndProducts: CatalogData, groupSortKey: PurchaseGroup,
                     ticketProfiles: List<TicketProfile>): TicketWrapper {
        val actionDef = actionsAndProducts.actions.findById(actionId)
        // A missing product template throws MessageRuntimeException naming the ptId, the ticket
        // name and the product ids that are available.
        val productTemplate = actionsAndProducts.products.getProduct(productTemplateId)
                ?: throw MessageRuntimeException("Missing product template for ptId $productTemplateId. Name is $name. "
                        + "PTs avail: ${actionsAndProducts.products.getProductIds()}")

        // Mutates each given TicketProfile in place, so the caller's profile objects carry the
        // resolved text afterwards.
        ticketProfiles.forEach {
            it.productProfile = actionsAndProducts.products.getProfileText(productTemplateId, it.productId)
        }

        // True whenever the catalog holds an action with id 3, whatever this ticket's own actionId
        // is.
        val atpgaEnabled = actionsAndProducts.actions.findById(3) != null

        return TicketWrapper(this, actionDef, productTemplate, ticketProfiles, groupSortKey, atpgaEnabled)
    }

    // The ticket view's names for the times (in seconds) at which the ticket's display changes.
    val accessGivenAt: Long get() = qrCodeStart
    val accessEndAt: Long get() = qrCodeEnd
    val usedAt: Long get() = animationStart
    val usedEndAt: Long get() = animationEnd
    val validFrom: Long get() = validStart
    val validTo: Long get() = validEnd
    val boardingEndAt: Long get() = latestStartDate

    /** The ticket's sequence number, which is its id (as EncryptedTicket.sequence). */
    val sequence: Int get() = id

    /** The ticket's activation: active once its validity has started. */
    val validation: Validation get() = Validation(validStart)

    class Validation(private val validStart: Long) {
        // Compares in milliseconds and is re-evaluated on each call. For example, a validStart of
        // 100 becomes active once currentTimeMillis reaches 100000.
        fun isActive(): Boolean = validStart * 1000 <= System.currentTimeMillis()
    }

    /** Orders bought together with this ticket (its associated order, if any). */
    val additionalTickets: List<Long> get() = if (associatedOrderId != 0L) listOf(associatedOrderId) else emptyList()

    /* Just check for collisions in ticket PK and orderId. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Ticket

        // Two tickets with the same id and orderId are equal even when every other field differs,
        // so a set of tickets keeps only one of them.
        if (id != other.id) return false
        if (orderId != other.orderId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + orderId.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    /**
     * Booleans are written as 1 or 0 and enums by name. The write order here is the read order in
     * createFromParcel, so adding, removing or reordering a field means changing both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeLong(orderId)
        out.writeLong(associatedOrderId)
        out.writeString(orderType.name)
        out.writeString(name)
        out.writeInt(productId)
        out.writeInt(productTemplateId)
        out.writeInt(actionId)
        out.writeInt(if (excludeSuggestion) 1 else 0)
        out.writeLong(validStart)
        out.writeLong(validEnd)
        out.writeLong(purchased)
        out.writeLong(cancelled)
        out.writeLong(reconstructed)
        out.writeLong(qrCodeStart)
        out.writeLong(qrCodeEnd)
        out.writeLong(animationStart)
        out.writeLong(animationEnd)
        out.writeLong(latestStartDate)
        out.writeLong(refreshDate)
        out.writeString(zoneType.name)
        out.writeString(fromZone)
        out.writeString(viaZone)
        out.writeString(toZone)
        out.writeInt(if (adjacentZones) 1 else 0)
        out.writeInt(quantity)
        out.writeInt(if (validAllZones) 1 else 0)
        out.writeStringList(zones)
        out.writeStringList(neededAssociatedZones)
        out.writeString(validArea)
        out.writeString(priceText)
        out.writeString(paymentText)
        out.writeString(validRestrictions)
        out.writeString(ownerName)

        // A nullable long is written as a presence flag followed by the value only when present:
        // null writes just 0, while 5 writes 1 and then 5.
        if (birthDate == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeLong(birthDate)
        }

        out.writeInt(if (allowCancel) 1 else 0)
        out.writeInt(if (allowChangeStartDate) 1 else 0)
        out.writeInt(if (allowPurchaseSimilar) 1 else 0)

        if (lastDateToStopRenewal == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeLong(lastDateToStopRenewal)
        }
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Android
     * Parcelable framework looks up.
     */
    companion object CREATOR : Parcelable.Creator<Ticket> {
        val className: String = Ticket::class.java.name

        /**
         * Reads the order_id column of the cursor's current row.
         */
        fun readOrderId(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex("order_id"))

        override fun createFromParcel(parcel: Parcel): Ticket {

            // Arguments are read in the exact order writeToParcel writes them. valueOf throws for
            // an enum name it does not know, and a null string fails the !! checks.
            return Ticket(
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                    TicketOrderType.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readLong(),
                    ZoneType.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.createStringArrayList()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (0 == parcel.readInt()) null else parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    if (0 == parcel.readInt()) null else parcel.readLong()
            )
        }

        /**
         * Returns an array of the requested size filled with nulls.
         */
        override fun newArray(size: Int): Array<Ticket?> = arrayOfNulls(size)
    }
}
