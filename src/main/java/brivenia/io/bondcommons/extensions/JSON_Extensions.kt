/*
 * Converts Gson arrays and objects into Kotlin lists and maps, builds an object from a parallel
 * array of keys, and tests whether one JSON tree contains another. The typed conversions write the
 * tree back to text and parse it again with the shared Gson instance from GsonHelper, so they
 * follow that instance's settings.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import brivenia.io.bondcommons.helpers.GsonHelper

fun <T> JsonArray.mapToList(mapper: (JsonElement) -> T): List<T> {
    val result = mutableListOf<T>()
    for (e in this) {
        result.add(mapper(e))
    }
    return result
}

/**
 * Pairs the key at each index of format with the element at the same index of this array, so keys
 * ["a","b"] with values [1,2] give {"a":1,"b":2}. A null format gives an empty object, and format
 * must not be longer than this array.
 */
fun JsonArray.toJsonObject(format: JsonArray?): JsonObject {
    val json = JsonObject()
    format?.let {
        for (i in 0..it.count() - 1) {
            json.add(format[i].asString, this[i])
        }
    }
    return json
}

/**
 * The entry keyed "_" is dropped, and every other key keeps its own JsonElement as the value.
 */
fun JsonObject.toMap(): Map<String, JsonElement>? {
    if (isJsonNull) { return null }
    return entrySet()
        .filter { it.key != "_" }
        .associateBy { it.key }
        .mapValues {
            it.value.value
        }
}

fun JsonObject.toAnyHashMap(): HashMap<String, Any> {
    val json = this.toString()
    return GsonHelper.gson().fromJson(json, object : TypeToken<HashMap<String, Any>>() {}.type)
}

/**
 * Because T is reified, the TypeToken keeps the concrete element type at each call site.
 */
inline fun <reified T> JsonObject.toTypedMap(): HashMap<String, T> {
    val json = this.toString()
    return GsonHelper.gson().fromJson(json, object : TypeToken<HashMap<String, T>>() {}.type)
}

inline fun <reified T> JsonArray.toTypedList(): List<T> {
    val json = this.toString()
    return GsonHelper.gson().fromJson(json, object : TypeToken<List<T>>() {}.type)
}

/**
 * An object contains another when every key but ignoreKey maps to an equal value or to a value
 * that recursively contains it. A missing key fails. For example, {"a":1,"b":{"c":2,"d":3}}
 * contains {"b":{"c":2}}.
 */
fun JsonElement.contains(element: JsonElement, ignoreKey: String): Boolean {
    if (this.isJsonObject &&
        element.isJsonObject) {
        for (keyValue in element.asJsonObject.entrySet()) {
            if (keyValue.key != ignoreKey
                && this.asJsonObject.get(keyValue.key) != keyValue.value
                && this.asJsonObject.get(keyValue.key)?.contains(keyValue.value, ignoreKey) != true
            ) {
                print(keyValue.key)
                return false
            }
        }
        return true
    }
    else if (this.isJsonArray &&
        element.isJsonArray) {
        val jsonElementArray = element.asJsonArray
        // An empty array counts as contained in any array.
        if (jsonElementArray.isEmpty) { return true }
        // Each item must match some item of this array: objects and arrays by recursive
        // containment, primitives by equality. Any other item, such as JSON null, gives false.
        for (item in jsonElementArray) {
            if (item.isJsonObject &&
                this.asJsonArray.any {
                    it.contains(item, ignoreKey)
                }
            ) {
            }
            else if (item.isJsonPrimitive &&
                this.asJsonArray.any {
                    print(item.asJsonPrimitive)
                    return@any it.isJsonPrimitive && it.asJsonPrimitive == item.asJsonPrimitive
                }
            ) {
            }
            else if (item.isJsonArray &&
                this.asJsonArray.any {
                    return@any it.isJsonArray && it.contains(item, ignoreKey)
                }
            ) {
            }
            else {
                return false
            }
        }
        return true
    }
    // Two primitives, or elements of different kinds, are never treated as containing each other
    // here.
    return false
}
