/*
 * Holds a mutable set of filter, sort and lookup settings for purchase queries, compared by value.
 * Callers set the public properties and then pass the object on. equals and hashCode compare
 * arrays by content and collections by their own equality, so two separately built queries with
 * the same settings are equal and hash alike.
 */
package no.calvadex.mobile.db.query

import no.calvadex.mobile.model.pickup.PickupCodeFilter
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus
import no.calvadex.mobile.model.ticket2.ValidStatus

class PurchaseQuery {
    var activeOnly: Boolean = false
    var purchaseKind: PurchaseKind? = null
    var includeExpired: Boolean = false
    var quantity: Int? = null
    var purchaseId: Long? = null
    var showHidden: Boolean = false
    var ticketTypes: Array<TicketDisplayStatus> = emptyArray()
    var zones: Array<PickupCodeFilter> = emptyArray()
    var products: Array<ValidStatus> = emptyArray()
    var purchaseIds: Collection<Long> = emptySet()
    var statuses: Collection<Int> = emptySet()
    var sortOrder: SortOrder = SortOrder.NEWEST_PURCHASE_FIRST
    var searchTerms: Array<String> = emptyArray()

    /**
     * Only these two flags count here; setting zones, statuses, search terms or any other field
     * alone still gives false.
     */
    fun isFiltered(): Boolean = activeOnly || includeExpired

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PurchaseQuery
        if (activeOnly != other.activeOnly) return false
        // contentEquals compares arrays element by element; plain != on arrays would compare
        // references, so equal filters held in different arrays would not match.
        if (!ticketTypes.contentEquals(other.ticketTypes)) return false
        if (!zones.contentEquals(other.zones)) return false
        if (!products.contentEquals(other.products)) return false
        if (purchaseIds != other.purchaseIds) return false
        if (statuses != other.statuses) return false
        if (purchaseKind != other.purchaseKind) return false
        if (includeExpired != other.includeExpired) return false
        if (quantity != other.quantity) return false
        if (sortOrder != other.sortOrder) return false
        if (showHidden != other.showHidden) return false
        if (!searchTerms.contentEquals(other.searchTerms)) return false
        if (purchaseId != other.purchaseId) return false
        return true
    }

    /**
     * Covers the same fields as equals, so equal queries get equal hashes; null fields add 0. All
     * fields are var, so changing one after the query is stored as a hash key changes its hash.
     */
    override fun hashCode(): Int {
        var result = activeOnly.hashCode()
        result = 31 * result + ticketTypes.contentHashCode()
        result = 31 * result + zones.contentHashCode()
        result = 31 * result + products.contentHashCode()
        result = 31 * result + purchaseIds.hashCode()
        result = 31 * result + statuses.hashCode()
        result = 31 * result + (purchaseKind?.hashCode() ?: 0)
        result = 31 * result + includeExpired.hashCode()
        // An Int's hash is its own value, so the quantity is added directly; for example, 3 adds 3
        // and null adds 0.
        result = 31 * result + (quantity ?: 0)
        result = 31 * result + sortOrder.hashCode()
        result = 31 * result + showHidden.hashCode()
        result = 31 * result + searchTerms.contentHashCode()
        result = 31 * result + (purchaseId?.hashCode() ?: 0)
        return result
    }

    enum class SortOrder {
        NEWEST_PURCHASE_FIRST,

        LATEST_EXPIRATION_FIRST
    }

    enum class PurchaseKind {
        TICKETS,
        PICKUP_CODES
    }
}
