/*
 * Records a user's answers to a review prompt as an app event of type REVIEW_RESPONSE, keeping
 * both answers in the inherited properties map. Each answer reads back only a Boolean, and setting
 * null removes its key rather than storing null. newEntry fills both answers and an optional date.
 */
package brivenia.io.bondcommons.dataclasses

import java.util.Date

import brivenia.io.bondcommons.enums.AppEventType

class ReviewResponseEntry(): AppEventEntry(AppEventType.REVIEW_RESPONSE) {

    /**
     * The safe cast makes any stored value that is not a Boolean read as null.
     */
    var isEnjoying: Boolean?
        get() = properties["is_enjoying"] as? Boolean
        set(value) {
            if (value != null) {
                properties["is_enjoying"] = value
            } else {
                properties.remove("is_enjoying")
            }
        }

    var isWillingToReview: Boolean?
        get() = properties["is_willing_to_review"] as? Boolean
        set(value) {
            if (value != null) {
                properties["is_willing_to_review"] = value
            } else {
                properties.remove("is_willing_to_review")
            }
        }

    companion object {
        fun newEntry(isEnjoying: Boolean, isWillingToReview: Boolean? = null, date: Date? = null): ReviewResponseEntry {
            val e = ReviewResponseEntry()
            e.isEnjoying = isEnjoying
            // With the default null, the "is_willing_to_review" key is left out of properties.
            e.isWillingToReview = isWillingToReview
            // A null date keeps whatever date AppEventEntry already holds.
            date?.let { e.date = it }
            return e
        }
    }
}
