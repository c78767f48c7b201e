/*
 * Turns string-keyed maps into Android Bundles by checking each value's runtime type and calling
 * the matching Bundle put method. toFirebaseBundle first shortens long strings and then hands off
 * to toBundle. toBundle writes into the Bundle it is given, or a new one, and returns it. Values
 * whose type matches no branch are left out without error.
 */
package io.brivenia.bondapp.shared.extensions

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import java.io.Serializable

/**
 * Converts the Map to a Bundle for Firebase event logging.
 * String values of 97 chars or more are cut to 97 chars followed by "...".
 */
internal fun Map<String, Any?>.toFirebaseBundle(): Bundle {
    return mapValues { (_, value) ->
        if (value !is String) return@mapValues value
        // Cut-off example: a 96-char string passes through, while a 97-char string becomes those
        // same 97 chars plus "...", 100 in all.
        if (value.length < 97) return@mapValues value
        return@mapValues value.take(97) + "..."
    }.toBundle()
}

/**
 * Helper function maps Builtin datatypes (Long, String, ...) into the given [Bundle].
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.toBundle(bundle: Bundle = Bundle()): Bundle {
    for ((key, value) in this) {
        // Branches are tried top to bottom, so order decides the put. String is caught before
        // CharSequence, and boxed numbers and Strings, which are also Serializable, are caught
        // before the Serializable branch.
        when (value) {
            // Null is stored as a null String so the key is still present.
            null -> bundle.putString(key, null)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Size -> bundle.putSize(key, value)
            is SizeF -> bundle.putSizeF(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Binder -> bundle.putBinder(key, value)
            is IBinder -> bundle.putBinder(key, value)

            is ByteArray -> bundle.putByteArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)

            is Array<*> -> when {
                // isArrayOf checks the array's declared element class, not its contents. An
                // Array<Any> holding strings matches none of these three and is skipped.
                value.isArrayOf<String>() -> bundle.putStringArray(key, value as Array<String>)
                value.isArrayOf<CharSequence>() -> bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                value.isArrayOf<Parcelable>() -> bundle.putParcelableArray(key, value as Array<Parcelable>)
            }

            is ArrayList<*> -> {
                bundle.putParcelableArrayList(key, value as ArrayList<Parcelable>)
                bundle.putIntegerArrayList(key, value as ArrayList<Int>)
                bundle.putStringArrayList(key, value as ArrayList<String>)
                bundle.putCharSequenceArrayList(key, value as ArrayList<CharSequence>)
            }

            is SparseArray<*> -> {
                bundle.putSparseParcelableArray(key, value as SparseArray<Parcelable>)
            }
        }
    }
    return bundle
}
