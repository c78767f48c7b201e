package io.brivenia.bondapp.shared.extensions

import android.os.Bundle

/**
 * Puts a string for Firebase logging; values of 97 characters or more
 * are cut to 97 characters and end in "...".
 */
fun Bundle.putFirebaseStringParam(key: String?, value: String?) {
    putString(
        key,
        if ((value?.length ?: 0) >= 97) {
            // A 150-character value becomes 97 characters plus "...", 100 in all. A null value has
            // length 0 and is stored as null.
            value?.take(97) + "..."
        } else {
            value
        }
    )
}
