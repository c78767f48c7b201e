/*
 * Keeps a list of business cards awaiting a review in shared preferences and decides which one to
 * prompt for. Cards without a Google URL are never stored and are filtered out when checking. New
 * entries are appended at the end. checkMissingReviews returns the first unshown entry once it is
 * a day old, or a shown one once it is a week old. The other removals drop the last entry or every
 * entry for an email.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.pokos.MissingReview
import brivenia.io.bondcommons.dataclasses.BusinessCard
import java.util.Date

object MissingReviewsHelper {

    fun checkMissingReviews(): BusinessCard? {
        val missingReviews = SharedPreferencesHelper.missingReviews.filter { it.businessCard.hasGoogleUrl }
        if (missingReviews.isEmpty()) return null
        // Unshown entries take priority; the first entry is used only when all have been shown.
        val first = missingReviews.firstOrNull { !it.wasShow } ?: missingReviews.first()
        // After one day, an unshown card is added again at the end marked as shown, and the chosen
        // entry is removed.
        if (first.isOneDayOld() && !first.wasShow) {
            // The shown copy gets a fresh date, so its week is counted from now.
            businessCardAdded(first.businessCard, true)
            // Removes only the first entry equal to this one, leaving the copy just appended.
            deleteCard(first)
            return first.businessCard
        } else if (first.isAWeekOld()) {
            val businessCard = first.businessCard
            deleteCard(first)
            return businessCard
        }
        // An entry that is too young returns null and leaves the list unchanged.
        return null
    }

    fun businessCardAdded(businessCard: BusinessCard, wasShow: Boolean = false) {
        if (!businessCard.hasGoogleUrl) return
        val value =  SharedPreferencesHelper.missingReviews.toMutableList()
        value.add(MissingReview(Date(), businessCard, wasShow))
        SharedPreferencesHelper.missingReviews = value
    }

    fun serviceNotProvided() {
        deleteLastCard()
    }

    fun businessCardDeleted(email: String) {
        val cards = SharedPreferencesHelper.missingReviews.toMutableList()
        // Removes every entry whose card has this email, not just one.
        cards.removeAll { it.businessCard.email == email }
        SharedPreferencesHelper.missingReviews = cards
    }

    fun markAsReviewed() {
        deleteLastCard()
    }

    /**
     * Drops the most recently appended entry, whichever card it holds; an empty list stays empty.
     */
    private fun deleteLastCard() {
        SharedPreferencesHelper.missingReviews = SharedPreferencesHelper.missingReviews.dropLast(1)
    }

    private fun deleteCard(missingReview: MissingReview) {
        SharedPreferencesHelper.missingReviews = SharedPreferencesHelper.missingReviews - missingReview
    }
}
