package no.calvadex.mobile.model.room

/**
 * A stored purchase (ticket or pickup code) seen through its row key and number of zones.
 */
interface PickupInfo {
    val primaryKey: Int

    fun getNumberOfZones(): Int
}
