/*
 * Holds one catalog profile definition: an id, an oid supplied by the caller, and description
 * texts keyed by action id. It is built either from server JSON through fromJson or from a Bundle
 * through the secondary constructor, and both paths fill the same SparseArray. Equality and
 * hashing use only id and oid, so two definitions that differ only in their descriptions compare
 * equal.
 */
package no.calvadex.mobile.model.cache.data.products

import android.os.Bundle
import android.util.SparseArray
import no.calvadex.mobile.model.BundleSerializable
import org.json.JSONException
import org.json.JSONObject

/**
 * A cache model for a single profile definition.
 */
class ProfileDef private constructor(@JvmField val id: Int,
                                     val oid: Int,
                                     private val descriptions: SparseArray<String>) : BundleSerializable {
    constructor(bundle: Bundle) : this(bundle.getInt("id"), bundle.getInt("oid"), readDescriptions(bundle))

    /**
     * Falls back to an empty string when no description is stored for actionId.
     */
    fun getDescription(actionId: Int): String = descriptions.get(actionId, "")!!

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProfileDef

        if (id != other.id) return false
        if (oid != other.oid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + oid
        return result
    }

    override fun toBundle(): Bundle = Bundle().apply {
        putInt("oid", oid)
        putInt("id", id)
        // The Bundle layout is "dl" for the entry count, then for entry i the action id under
        // "da<i>" and the text under "dt<i>". readDescriptions reads the same keys, so the two
        // must change together. For example, {7:"A", 9:"B"} is written as dl=2, da0=7, dt0="A",
        // da1=9, dt1="B".
        putInt("dl", descriptions.size())
        for (i in 0 until descriptions.size()) {
            val actionId = descriptions.keyAt(i)
            putInt("da$i", actionId)
            putString("dt$i", descriptions.get(actionId))
        }
    }

    companion object {
        @JvmField
        val CLASS_NAME = ProfileDef::class.java.name

        @Throws(JSONException::class)
        fun fromJson(oid: Int, json: JSONObject) = ProfileDef(json.getInt("ID"), oid, SparseArray<String>().apply {
            val descriptions = json.getJSONArray("Descriptions")
            for (idx in 0 until descriptions.length()) {
                val description = descriptions.getJSONObject(idx)
                put(description.getInt("ActionId"), description.getString("Description"))
            }
        })

        fun readDescriptions(bundle: Bundle): SparseArray<String> = SparseArray<String>().also {
            // A bundle without "dl" reads as 0 entries and yields an empty array.
            val descLen = bundle.getInt("dl")
            for (i in 0 until descLen) {
                it.put(bundle.getInt("da$i"), bundle.getString("dt$i"))
            }
        }
    }
}
