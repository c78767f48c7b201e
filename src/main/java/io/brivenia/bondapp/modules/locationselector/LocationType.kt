/*
 * Names the two sections of the location list, each with an index and a string resource for its
 * header title.
 */
package io.brivenia.bondapp.modules.locationselector

import androidx.annotation.StringRes

import io.brivenia.bondapp.R

enum class LocationType(val index: Int) {
    EXISTING(0) {
        @get:StringRes
        override val titleRes: Int?
            get() = R.string.my_locations
    },
    SUGGESTED(1) {
        @get:StringRes
        override val titleRes: Int?
            get() = R.string.suggested
    };

    @get:StringRes
    open val titleRes: Int? = null
}
