package brivenia.io.bondcommons.datastructures

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

class SlidingWindow<K : Any, V>(
    private val capacity: Int = 30
) {

    val buckets = ConcurrentHashMap<K, ConcurrentLinkedDeque<V>>()

    // Moves the value to the newest end of the key's deque, evicting the oldest past capacity
    fun add(key: K, value: V) {
        // compute runs atomically per key, so concurrent adds to one key never interleave.
        buckets.compute(key) { _, d ->
            val deque = d ?: ConcurrentLinkedDeque()
            // Removing first keeps each value at most once per key.
            if (deque.contains(value)) {
                deque.remove(value)
            }
            deque.addLast(value)
            // Each call adds one element, so a single poll keeps the deque within capacity.
            if (deque.size > capacity) {
                deque.pollFirst()
            }
            deque
        }
    }

    fun contains(key: K, value: V): Boolean {
        return buckets[key]?.contains(value) ?: false
    }
}
