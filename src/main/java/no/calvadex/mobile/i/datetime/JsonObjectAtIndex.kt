package no.calvadex.mobile.i.datetime

import org.json.JSONArray
import org.json.JSONObject

/**
 * Function returning the JSONObject found at the given index of [array].
 */
class JsonObjectAtIndex(private val array: JSONArray): Function1<Int, JSONObject>  {
    /**
     * Throws for an index outside the array, and ClassCastException if the item is not a
     * JSONObject.
     */
    override fun invoke(index: Int): JSONObject {
        return this.array[index] as JSONObject
    }
}
