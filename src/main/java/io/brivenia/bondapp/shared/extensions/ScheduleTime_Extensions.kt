/*
 * Every mark except MIDNIGHT counts as needing the device location.
 */
package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.ScheduleTime

val ScheduleTime.Mark.requiresLocation: Boolean
    get() = when (this) {
        ScheduleTime.Mark.MIDNIGHT -> false
        else -> true
    }
