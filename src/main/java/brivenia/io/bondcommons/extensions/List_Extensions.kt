/*
 * Finds the keys shared by every map in the list. A key keeps its value when all maps agree on it
 * and maps to null when they differ. intersectToJsonObject then serializes that result.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonObject

fun <T> List<Map<String, T>>.intersectMaps(): HashMap<String, T?> {
    val result = HashMap<String, T?>()
    val keys = mutableListOf<String>()
    for (map in this) {
        keys.addAll(map.keys.toList())
    }
    for (key in keys.distinct()) {
        val subKeys = mutableListOf<T?>()
        for (map in this) {
            subKeys.add(map[key])
        }
        if (subKeys.isEmpty()) { continue }
        // A key that is missing from any map is skipped, so [{a:1,b:2},{a:1,b:3},{a:1}] gives
        // {a:1}.
        if (subKeys.any { it == null }) { continue }
        if (subKeys.distinct().size == 1) {
            result[key] = subKeys.first()
        } else {
            result[key] = null
        }
    }
    return result
}

fun <T> List<Map<String, T>>.intersectToJsonObject(): JsonObject? {
    return this.intersectMaps().toJsonObject()
}
