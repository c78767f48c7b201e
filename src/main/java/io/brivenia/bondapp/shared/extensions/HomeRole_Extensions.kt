package io.brivenia.bondapp.shared.extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.views.BadgeContent
import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * A resource id for the string representation of a role
 */
val HomeRole.displayNameResource: Int
    /**
     * These whens are exhaustive, so a new role also needs entries in the colors and in
     * sortPriority.
     */
    @StringRes
    get() = when (this) {
        HomeRole.OWNER -> R.string.owner
        HomeRole.MEMBER -> R.string.member
        HomeRole.DEALER -> R.string.dealer
    }

/**
 * A resource id for the pill background color of a role
 */
val HomeRole.pillBackgroundColorResource: Int
    @ColorRes
    get() = when (this) {
        HomeRole.OWNER -> R.color.light_green
        HomeRole.MEMBER -> R.color.light_pink
        HomeRole.DEALER -> R.color.light_yellow
    }

/**
 * A resource id for the pill text color of a role
 */
val HomeRole.pillTextColorResource: Int
    /**
     * Every role shares one text color, and only the background differs.
     */
    @ColorRes
    get() = R.color.abbey


/**
 * Returns a `BadgeContent` with all information needed to display a `HomeRole` in a `DetailBadge`
 */
fun HomeRole.badgeContent(context: Context): BadgeContent {
    return BadgeContent(
        text = context.getString(displayNameResource),
        backgroundColorRes = pillBackgroundColorResource,
        textColorRes = pillTextColorResource
    )
}

/**
 * A sorted priority for role
 */
val HomeRole.sortPriority: Int
    get() = when(this) {
        // Lower values sort first: owners, then members, then dealers.
        HomeRole.OWNER -> 0
        HomeRole.MEMBER -> 1
        HomeRole.DEALER -> 2
    }
