/*
 * Wraps a stored PickupCode together with its resolved ActionDef, Product template, profiles and
 * purchase group, so it can be handled as a PurchaseWrapper. Most wrapper properties forward to
 * fields of raw. The zone fields are gathered once into validArea, which serves details,
 * getZoneInfo and equality. The wrapper round-trips through a Bundle: toBundle writes the pickup
 * code as a Parcelable, the action and product as nested bundles, the group key and an indexed
 * list of profile bundles, and the Bundle constructor reads the same keys back. Status and expiry
 * are derived from the wrapper by PickupCodeStatusFactory.
 */
package no.calvadex.mobile.model.room

import android.content.Context
import android.os.Bundle
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup
import no.calvadex.mobile.model.cache.data.products.ActionDef
import no.calvadex.mobile.model.cache.data.products.Product
import no.calvadex.mobile.model.cache.data.products.ProfileText
import no.calvadex.mobile.model.pickup.PickupCodeStatus
import no.calvadex.mobile.model.validity.ValidityPrefix
import no.calvadex.mobile.model.validity.ZoneLabel
import no.calvadex.mobile.model.validity.ZoneLabels.buildZoneLabel
import no.calvadex.mobile.model.validity.ZoneSelection
import org.json.JSONException
import org.json.JSONObject

/**
 * Presents a [PickupCode] together with its resolved catalog data as a [PurchaseWrapper].
 */
class PickupCodeWrapper(@JvmField val raw: PickupCode,
                        private val actionDef: ActionDef?,
                        override val productTemplate: Product,
                        override val profiles: List<PickupCodeProfile>,
                        override val groupSortKey: PurchaseGroup) : PurchaseWrapper {
    /**
     * Built once at construction, so it reflects raw's zone fields as they were at that moment.
     */
    val validArea = ZoneSelection(raw.zoneType, raw.fromZone, raw.viaZone, raw.toZone,
            raw.zones.toTypedArray(), raw.validAllZones, raw.numberOfZones, raw.adjacentZones, raw.validArea)

    /**
     * Throws IllegalStateException when the bundle lacks the pickup code or the product entry. The
     * ActionDef is restored only when the "ActionDef" key is present, which mirrors toBundle
     * writing it only when non-null.
     */
    constructor(bundle: Bundle) : this(
            bundle.getParcelable(PickupCode.className) ?: throw IllegalStateException(),
            if (bundle.containsKey("ActionDef")) ActionDef(bundle.getBundle("ActionDef")) else null,
            Product(bundle.getBundle(Product.TAG) ?: throw IllegalStateException()),
            readProfiles(bundle),
            PurchaseGroup.Companion.fromKey(bundle.getInt(PurchaseGroup.getClassName())))

    /**
     * Refers to the same object as raw.
     */
    @JvmField val pickupCode: PickupCode = raw

    override val info: PickupInfo
            get() = raw
    override val action: ActionDef?
            get() = actionDef
    override val details: ZoneSelection
            get() = validArea
    override val zoneCount: Int
        get() = raw.productId
    override val orderId: Long
            get() = raw.orderId
    override val priceText: String
            get() = raw.paymentText
    override val paymentText: String
            get() = PurchaseWrapper.formatOrderId(raw.orderId)
    override val pickupUrl: String
            get() = productTemplate.displayName
    override val validityMessage: String
            get() = raw.priceText
    /**
     * cancelled and purchased are in seconds and are multiplied by 1000 to give milliseconds, so
     * 90 becomes 90000. A cancelled value of 0 means hasEndTime is false.
     */
    val durationMillis: Long
            get() = raw.cancelled * 1000L
    val startMillis: Long
            get() = raw.purchased * 1000L
    @get:JvmName("hasEndTime")
    val hasEndTime: Boolean
            get() = raw.cancelled != 0L

    /** The pickup code's name, followed by the product category name unless the category id is 109. */
    fun title(): String = if (109 != productTemplate.owner.ownerId) "${raw.name} ${productTemplate.owner.name}" else raw.name

    /**
     * Returns true regardless of raw.adjacentZones.
     */
    override fun getAdjacentZones(): Boolean = true

    override fun toBundle(): Bundle = Bundle().apply {
        putParcelable(PickupCode.className, raw)
        if (null != actionDef) putBundle("ActionDef", actionDef.toBundle())
        putBundle(Product.TAG, productTemplate.toBundle())
        putInt(PurchaseGroup.getClassName(), groupSortKey.key)
        // Profiles are stored as a count under "profileLength" plus one bundle per index, keyed by
        // PickupCodeProfile.className followed by the index. Two profiles therefore give
        // profileLength=2 and the keys className0 and className1, which readProfiles reads back.
        putInt("profileLength", profiles.size)
        profiles.forEachIndexed { i, profile -> putBundle("${PickupCodeProfile.className}$i", profile.toBundle()) }
    }

    /**
     * An empty profile list yields an empty string.
     */
    override fun translate(splitter: String): String = profiles.map {
        it.displayText
    }.joinToString(separator = splitter)

    /**
     * Writes the status into the pickup code's id field. This mutates raw, which is the same
     * object exposed as pickupCode.
     */
    override fun setStatus(status: Int) {
        raw.id = status
    }

    /**
     * Recomputed from this wrapper on every call, including through the status property and
     * isExpired.
     */
    fun status(): PickupCodeStatus = PickupCodeStatus.PickupCodeStatusFactory.fromRecord(this)

    /** The pickup code view's names for [status] and [title]. */
    val status: PickupCodeStatus get() = status()

    val title: String get() = title()

    /**
     * Expired exactly when the derived status is terminal.
     */
    override fun isExpired(date: Long): Boolean {
        val status = status()

        return (status.terminal)
    }

    override fun getZoneInfo(context: Context, lessWords: Boolean): ZoneLabel = buildZoneLabel(
            ValidityPrefix.VALID_IN, context, validArea, lessWords, productTemplate)

    /**
     * Compares all constructor data plus validArea. groupSortKey is compared by identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PickupCodeWrapper

        if (raw != other.raw) return false
        if (actionDef != other.actionDef) return false
        if (productTemplate != other.productTemplate) return false
        if (profiles != other.profiles) return false
        if (groupSortKey !== other.groupSortKey) return false
        if (validArea != other.validArea) return false

        return true
    }

    override fun hashCode(): Int {
        var result = raw.hashCode()
        result = 31 * result + (actionDef?.hashCode() ?: 0)
        result = 31 * result + productTemplate.hashCode()
        result = 31 * result + profiles.hashCode()
        result = 31 * result + groupSortKey.hashCode()
        result = 31 * result + validArea.hashCode()
        return result
    }

    companion object {
        val className: String = TicketWrapper::class.java.name

        /** The extra the pickup code view reads its wrapper from: the same key as className, which the activity reads. */
        @JvmField val CLASS_NAME: String = className

        @Throws(JSONException::class)
        fun getPtId(serverJson: JSONObject): Int = serverJson.getInt("PtID")

        /**
         * A bundle without "profileLength" yields an empty list. Any index below the count whose
         * bundle is missing throws IllegalStateException.
         */
        fun readProfiles(bundle: Bundle): MutableList<PickupCodeProfile> = mutableListOf<PickupCodeProfile>().also { profiles ->
            val profileLen = bundle.getInt("profileLength")

            repeat(profileLen) {
                val profileBundle = bundle.getBundle("${PickupCodeProfile.className}$it")
                        ?: throw IllegalStateException()

                // The constructor receives the values stored under keys "0", "4", "1", "2", "3" in
                // that argument order, so its second argument is the one under key "4".
                profiles.add(PickupCodeProfile(profileBundle.getInt("0"),
                        profileBundle.getInt("4"), profileBundle.getInt("1"),
                        profileBundle.getInt("2"), profileBundle.getInt("3")).also { profile ->
                    if (profileBundle.containsKey("ProfileText"))
                        // The ProfileText is attached only when the profile bundle contains it;
                        // otherwise product is left as the constructor set it.
                        profile.product = ProfileText(profileBundle.getBundle("ProfileText"))
                })
            }
        }
    }
}
