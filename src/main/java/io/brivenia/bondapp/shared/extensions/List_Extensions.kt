/*
 * Replaces list items by equality or by predicate: updateItem returns a new list with the first
 * equal element swapped, while updateOrAddItem edits a mutable list in place.
 */
package io.brivenia.bondapp.shared.extensions

// Returns index of element if found, 0 otherwise.
internal fun <T> List<T>.indexOfOrZero(element: T) : Int =
    if(indexOf(element) == -1) 0 else indexOf(element)

internal fun <T> List<T>.updateItem(newItem: T): List<T> {
    val index = indexOf(newItem)
    // No equal element means the same list instance comes back unchanged, not a copy.
    if (index == -1) return this
    val mutableList = this.toMutableList()
    mutableList[index] = newItem
    return mutableList.toList()
}

internal fun <T> MutableList<T>.updateOrAddItem(newItem: T, selector: (T) -> Boolean) {
    val index = indexOfFirst(selector)
    // No match appends newItem at the end; otherwise only the first matching element is
    // overwritten.
    if (index == -1) {
        add(newItem)
    } else {
        set(index, newItem)
    }
}
