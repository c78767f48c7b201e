/*
 * Keeps an ArrayList capped at bufferSize: each add or addAll inserts through ArrayList first,
 * then removes index 0 until the size fits, so the lowest-positioned entries are dropped first.
 */
package brivenia.io.bondcommons.datastructures

class CircularBufferList<E>(
    var bufferSize: Int,
): ArrayList<E>() {

    override val size: Int
        get() = super.size


    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }


    /**
     * True once size reaches bufferSize; shrinking bufferSize trims nothing until the next add.
     */
    val isFull
        get() = size >= bufferSize

    // Drops the oldest elements until the list fits the buffer size
    private fun removeExcess() {
        while (size > bufferSize) removeAt(0)
    }

    override fun add(element: E): Boolean {
        val outcome = super.add(element)
        removeExcess()
        return outcome
    }

    override fun add(index: Int, element: E) {
        // An insert at index 0 into a full list is removed again at once by removeExcess.
        super.add(index, element)
        removeExcess()
    }

    override fun addAll(elements: Collection<E>): Boolean {
        val outcome = super.addAll(elements)
        removeExcess()
        return outcome
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        val outcome = super.addAll(index, elements)
        removeExcess()
        return outcome
    }

}
