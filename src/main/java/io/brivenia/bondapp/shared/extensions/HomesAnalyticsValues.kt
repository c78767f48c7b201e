package io.brivenia.bondapp.shared.extensions

import java.util.Locale
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.ReceivedInvite

/**
 * Returns the value as recorded in analytics
 */
val HomeRole.analyticsValue: String
    get() = name.lowercase(Locale.ROOT)

/**
 * Returns the value as recorded in analytics
 */
val HomeMember.Status.analyticsValue: String
    get() = name.lowercase(Locale.ROOT)

/**
 * Returns the value as recorded in analytics
 */
val ReceivedInvite.Status.analyticsValue: String
    get() = name.lowercase(Locale.ROOT)
