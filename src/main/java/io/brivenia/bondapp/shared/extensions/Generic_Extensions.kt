package io.brivenia.bondapp.shared.extensions

/**
 * Cast the given object to the expected type.
 */
fun <T> Any?.cast(): T {
    // This is an unchecked cast of an erased T, so a wrong type fails where the result is used,
    // not here.
    return this as T
}
