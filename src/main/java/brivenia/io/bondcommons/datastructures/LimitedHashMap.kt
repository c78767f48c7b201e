/*
 * Bounds a LinkedHashMap through its removeEldestEntry hook.
 */
package brivenia.io.bondcommons.datastructures

/**
 * A map of at most maxSize entries; putting one more evicts the eldest entry (insertion order).
 */
class LimitedHashMap<K, V>(
    private val maxSize: Int
) : LinkedHashMap<K, V>() {

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        // LinkedHashMap asks this after every insert; with maxSize 3, adding a fourth distinct key
        // evicts the first.
        return size > maxSize
    }
}
