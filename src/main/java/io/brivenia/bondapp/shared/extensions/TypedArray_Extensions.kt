package io.brivenia.bondapp.shared.extensions

import android.content.res.TypedArray

/**
 * Returns a value of an enum type from a TypedArray.
 * Usage:
 * typedArray.getEnum(R.styleable.MyEnum_android_part, SomeEnum.First)
 */
inline fun <reified T : Enum<T>> TypedArray.getEnum(index: Int, default: T) =
    getInt(index, -1).let {
        // A missing attribute reads as -1 and yields the default. Otherwise the value is used as
        // the enum ordinal, so it must match declaration order and be below the number of entries.
        if (it >= 0) enumValues<T>()[it] else default
    }
