/*
 * A mutable holder for one purchase row, carrying either a ticket or a pickup code together with
 * its group and the profile list matching each kind. resolve turns it into a PurchaseWrapper using
 * catalog data, and it prefers the ticket when both are set.
 */
package no.calvadex.mobile.model.room

import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup
import no.calvadex.mobile.model.cache.data.products.CatalogData

/**
 * Holds either a ticket or a pickup code together with its group and profiles.
 */
class Purchase {
    @JvmField var ticket: Ticket? = null
    @JvmField var pickupCode: PickupCode? = null
    /**
     * Stays PURCHASE_INVALID until the loader sets a group.
     */
    var groupSortKey = PurchaseGroup.PURCHASE_INVALID
    var ticketProfiles = listOf<TicketProfile>()
    var profiles = listOf<PickupCodeProfile>()

    /**
     * Wraps the ticket, or else the pickup code, with data resolved from [actionsAndProducts].
     */
    fun resolve(actionsAndProducts: CatalogData): PurchaseWrapper {
        // When ticket is set, its wrapper is returned, and toTicketInfo throws rather than falling
        // through if the product template is missing. Otherwise the pickup code is wrapped with
        // profiles, and if neither is set an IllegalStateException is thrown.
        return ticket?.toTicketInfo(actionsAndProducts, groupSortKey, ticketProfiles)
                ?: pickupCode?.createWrapper(actionsAndProducts, groupSortKey, profiles)
                ?: throw IllegalStateException()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Purchase

        if (ticket != other.ticket) return false
        if (pickupCode != other.pickupCode) return false
        // The group is compared by identity, while the other fields use equals.
        if (groupSortKey !== other.groupSortKey) return false
        if (ticketProfiles != other.ticketProfiles) return false
        if (profiles != other.profiles) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ticket?.hashCode() ?: 0
        result = 31 * result + (pickupCode?.hashCode() ?: 0)
        result = 31 * result + groupSortKey.hashCode()
        result = 31 * result + ticketProfiles.hashCode()
        result = 31 * result + profiles.hashCode()
        return result
    }

}
