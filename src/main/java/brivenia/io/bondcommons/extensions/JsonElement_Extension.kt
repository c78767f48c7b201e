/*
 * Reads a Gson element as a Kotlin value or gets null instead. JSON null returns null at once. A
 * conversion that throws is logged through BondLogger and gives null rather than propagating.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.BondLogger

fun JsonElement.asStringOrNull(): String? {
    if (isJsonNull) { return null }
    return try { this.asString } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

fun JsonElement.asIntOrNull(): Int? {
    if (isJsonNull) { return null }
    // A non-numeric string such as "abc" throws NumberFormatException, which is logged and turned
    // into null.
    return try { this.asInt } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

fun JsonElement.asLongOrNull(): Long? {
    if (isJsonNull) { return null }
    return try { this.asLong } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

fun JsonElement.asDoubleOrNull(): Double? {
    if (isJsonNull) { return null }
    return try { this.asDouble } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

fun JsonElement.asJsonArrayOrNull(): JsonArray? {
    if (isJsonNull) { return null }
    // Reading an object or a primitive as an array throws, so it is logged and gives null.
    return try { this.asJsonArray } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

/**
 * Gson parses the text of a non-boolean primitive, so the string "true" gives true, and the number
 * 1 gives false rather than null.
 */
fun JsonElement.asBooleanOrNull(): Boolean? {
    if (isJsonNull) { return null }
    return try { this.asBoolean } catch (e: Exception) {
        BondLogger.logError(e)
        return null
    }
}

/**
 * For numbers, or when the boolean read yields null, 1 reads as true and any other integer as false.
 */
val JsonElement.asBooleanOrNullIniOS: Boolean? get() = (if (isJsonPrimitive && asJsonPrimitive.isNumber) null else asBooleanOrNull()) ?: asIntOrNull()?.let { it == 1 }

/**
 * Any non-object, JSON null included, gives null without logging.
 */
fun JsonElement.asJsonObjectOrNull(): JsonObject? {
    if (isJsonObject) { return asJsonObject } else { return null }
}
