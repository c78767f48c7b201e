/*
 * Pairs a date with a business card and reports whether that date is more than one day or more
 * than seven days older than the current time.
 */
package io.brivenia.bondapp.shared.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date
import brivenia.io.bondcommons.dataclasses.BusinessCard

data class MissingReview(
    @Expose
    @SerializedName("date")
    val date: Date,

    @Expose
    @SerializedName("business_card")
    val businessCard: BusinessCard,

    @Expose
    @SerializedName("was_show")
    val wasShow: Boolean = false
) {
    /**
     * The number of milliseconds in 24 hours, so the checks below use fixed-length days.
     */
    private val dayMs = 86400000

    fun isOneDayOld(): Boolean {
        // Uses a strict comparison, so a date exactly one day old is not yet counted.
        return (date.time + dayMs < Date().time)
    }

    fun isAWeekOld(): Boolean {
        return (date.time + dayMs * 7 < Date().time)
    }
}
