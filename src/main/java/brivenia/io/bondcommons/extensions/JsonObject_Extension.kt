/*
 * Removes a key only when present, returning its old value or null.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonObject.removeIfExisting(key: String): JsonElement? {
    return if (this.has(key)) this.remove(key) else null
}
