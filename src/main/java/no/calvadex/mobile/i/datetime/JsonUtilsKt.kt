@file:JvmName("JsonUtilsKt")

package no.calvadex.mobile.i.datetime

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns a non blank string for the given [name] if both [name] can be mapped to a string
 * and that string is not blank.
 */
fun JSONObject.getStringOrNull(name: String): String? {
    // isNull is true both for a missing key and for a JSON null, so getString below is never
    // reached for either.
    if (isNull(name))
        return null

    val string = getString(name)
    // A blank value such as "  " is treated like a missing one and gives null.
    if (string.isNullOrBlank())
        return null

    return string
}

/**
 * Returns a long for the given [name] if mapping [name] to a long is possible.
 */
fun JSONObject.getLongOrNull(name: String): Long? {
    // Only a missing key or JSON null gives null; a present value that getLong cannot read as a
    // number still throws.
    if (isNull(name))
        return null

    return getLong(name)
}

/**
 * Returns a non blank string for the given [name] if both [name] can be mapped to a string
 * and that string is not blank.
 * Otherwise an empty string is returned.
 */
fun JSONObject.getStringOrEmpty(name: String): String {
    return getStringOrNull(name) ?: ""
}

/**
 * Converts this JSONArray to a list of strings, skipping items that cannot be read as a string.
 */
fun JSONArray.toStringList(): List<String> {
    val list = ArrayList<String>()

    // For an empty array the range is 0..-1, so the loop body never runs.
    for (i in 0 .. length() - 1) {
        // Any item getString rejects is dropped, so the result can be shorter than the array.
        try {
            val item = getString(i)
            list.add(item)
        } catch (e: Exception) {
        }
    }

    return list
}

/**
 * Tries to map the given [name] to a JSONArray and then convert it to a list of strings.
 * If the mapping of [name] to a JSONArray fails an empty list is returned.
 */
fun JSONObject.getStringListOrEmpty(name: String): List<String> {
    // optJSONArray returns null when the value is not an array, so a non-array value also yields
    // an empty list.
    return if (isNull(name))
        emptyList()
    else
        optJSONArray(name)?.toStringList() ?: emptyList()
}

/**
 * Returns this JSONObject with an set to [name] key with a JSONArray containing the items provided
 * in [value].
 */
fun JSONObject.putStringList(name: String, value: Collection<String>): JSONObject {
    // Items are added in the collection's iteration order.
    val array = JSONArray()
    value.forEach {
        array.put(it)
    }

    // put returns this object, so the call can be chained.
    return put(name, array)
}

/**
 * Uses the given [task] to transform items of this JSONArray into a map of [K]s to [T]s.
 */
fun <K, T> JSONArray.toMap(task: (JSONObject) -> Pair<K, T>): Map<K, T> {
    // getJSONObject throws for an item that is not an object. With duplicate keys the later pair
    // wins.
    return (0..length() - 1)
            .map { index -> task(getJSONObject(index)) }
            .toMap()
}

/**
 * Uses the given [task] to transform items of this JSONArray into a list of [T]s.
 */
fun <T> JSONArray.mapToList(task: (JSONObject) -> T): List<T> {
    // Any item that is not a JSONObject throws, and the whole mapping fails.
    return (0..length() - 1)
            .map { index -> task(getJSONObject(index)) }
}

/**
 * Uses the given [task] to transform items of this JSONArray into a list of [T]s.
 * If the transformation task throws a JSONException for any given item it is skipped and not
 * part of the resulting list.
 */
fun <T> JSONArray.mapToListNotNull(task: (JSONObject) -> T): List<T> {
    // Only JSONException is swallowed; other exceptions from task propagate. Null results from
    // task are dropped too.
    val resultList = ArrayList<T>()
    (0..length() - 1)
            .map {
                try {
                    task(getJSONObject(it))
                } catch (ex: JSONException) {
                    null
                }
            }
            .forEach {
                if (it != null)
                    resultList.add(it)
            }
    return resultList
}
