/*
 * Copies maps into HashMap or ConcurrentHashMap, serializes them through GsonHelper's Gson
 * instances, groups items under a key in lists or sets, and drains a map through a callback.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonObject

import java.util.concurrent.ConcurrentHashMap

import brivenia.io.bondcommons.helpers.GsonHelper

fun <K, V: Any> Map<K, V?>.filterNotNullValues(): Map<K, V> {
    // Entries with null values are dropped, and the rest keep their keys.
    return entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
}

fun <K, V> Map<K, V>.toHashMap(): HashMap<K, V> {
    return HashMap(this)
}

fun <K, V> Map<K, V>.toConcurrentHashMap(): ConcurrentHashMap<K, V> {
    return ConcurrentHashMap(this)
}

fun <K, V> Map<K, V>.toJsonString(): String {
    return GsonHelper.gson().toJson(this)
}

fun <K, V> Map<K, V>.toJsonStringWithNulls(): String {
    return GsonHelper.gsonWithNulls().toJson(this)
}

fun <K, V> Map<K, V>.toJsonObject(): JsonObject? {
    // Gives null if the serialized tree is not a JSON object.
    return GsonHelper.gson().toJsonTree(this).asJsonObjectOrNull()
}

/**
 * Appends to the key's existing list, or stores a new one-item list when the key is absent or
 * mapped to null.
 */
fun <K, V> HashMap<K, MutableList<V>>.addToList(key: K, item: V) {
    this[key]?.let {
        (it as MutableList<V>).add(item)
        return
    }
    this[key] = mutableListOf(item)
}

fun <K, V> HashMap<K, MutableSet<V>>.addToSet(key: K, item: V) {
    this[key]?.let {
        (it as MutableSet<V>).add(item)
        return
    }
    this[key] = mutableSetOf(item)
}

/**
 * Passes each entry to callback and then removes it. It loops over a copy of the keys so that the
 * removals cannot break iteration. The lock is this map's monitor, so it only excludes code that
 * synchronizes on the same map.
 */
fun <K, V> HashMap<K, V>.removeForEach(callback: (key: K, value: V) -> Unit) {
    synchronized(this) {
        for (key in keys.toList()) {
            this[key]?.let {
                callback(key, it)
            }
            this.remove(key)
        }
    }
}
