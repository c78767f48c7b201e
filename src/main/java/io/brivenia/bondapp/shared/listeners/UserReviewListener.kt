/*
 * A single no-argument callback named for prompting a user review. Implementers define its effect.
 */
package io.brivenia.bondapp.shared.listeners

interface UserReviewListener {
    fun shouldAskForUserReview()
}
