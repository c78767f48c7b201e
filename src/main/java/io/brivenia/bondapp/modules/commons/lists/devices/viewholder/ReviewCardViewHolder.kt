/*
 * Fills the three question cards with texts from remote config, except two questions that are
 * fixed strings for Select Connect users. Every button logs its answer to analytics. The enjoying
 * buttons only swap the visible card. The review and feedback buttons record the answer through
 * UserReviewHelper and report it to the listener as (review path, positive answer). unbind clears
 * all texts and click listeners.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemReviewCardBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.AnimationHelper
import io.brivenia.bondapp.shared.helpers.UserReviewHelper
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper

/**
 * Renders an inline review prompt as a card in the dashboard list: an "enjoying" question, and a
 * follow-up question (review or feedback) depending on the user's answer, with positive/negative buttons.
 */
class ReviewCardViewHolder(
    val binding: ItemReviewCardBinding,
    val listener: DashboardClickListener
) : CommonBaseViewHolder(binding.root) {

    // Inflates the binding through its generated static inflate method.
    constructor(
        parent: ViewGroup,
        listener: DashboardClickListener
    ) : this(
        ItemReviewCardBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemReviewCardBinding,
        listener
    )

    override fun setup(listItem: CommonListItem) {
        // Fetched once per setup and captured by every click lambda, so analytics receives the
        // same message set that was displayed.
        val messages = RemoteConfigsHelper.getReviewFlowMessages()

        binding.enjoyingQuestionTextView.text = if (UserReviewHelper.isSelectConnectUser)
            "Are you enjoying the Select Connect Bridge?" else messages.enjoyingQuestion
        binding.enjoyingPositiveButton.text = messages.enjoyingPositive
        binding.enjoyingNegativeButton.text = messages.enjoyingNegative

        binding.reviewQuestionTextView.text = messages.writeReviewQuestion
        binding.reviewPositiveButton.text = messages.writeReviewPositive
        binding.reviewNegativeButton.text = messages.writeReviewNegative

        binding.feedbackQuestionTextView.text = if (UserReviewHelper.isSelectConnectUser)
            "Could you take a moment to write a feedback comment so we can improve the bridge?" else messages.writeFeedbackQuestion
        binding.feedbackPositiveButton.text = messages.writeFeedbackPositive
        binding.feedbackNegativeButton.text = messages.writeFeedbackNegative

        // The first answer only crossfades to a follow-up card; nothing is recorded or sent to the
        // listener yet.
        binding.enjoyingPositiveButton.setOnClickListener {
            AnalyticsHelper.logUserEnjoyingApp(true, messages)
            showReviewDialog()
        }

        binding.enjoyingNegativeButton.setOnClickListener {
            AnalyticsHelper.logUserEnjoyingApp(false, messages)
            showFeedbackDialog()
        }

        binding.reviewPositiveButton.setOnClickListener {
            AnalyticsHelper.logUserWillingToWriteReview(true, messages)
            // The first flag marks the review path (true) against the feedback path (false), and
            // the second is the answer; the listener receives the same pair.
            UserReviewHelper.trackUserResponse(true, true)
            listener.onReviewResponse(true, true)
        }

        binding.reviewNegativeButton.setOnClickListener {
            AnalyticsHelper.logUserWillingToWriteReview(false, messages)
            UserReviewHelper.trackUserResponse(true, false)
            listener.onReviewResponse(true, false)
        }

        binding.feedbackPositiveButton.setOnClickListener {
            AnalyticsHelper.logUserWillingToWriteFeedback(true, messages)
            // The feedback path passes false as the first flag to both the tracker and the
            // listener.
            UserReviewHelper.trackUserResponse(false, true)
            listener.onReviewResponse(false, true)
        }

        binding.feedbackNegativeButton.setOnClickListener {
            AnalyticsHelper.logUserWillingToWriteFeedback(false, messages)
            UserReviewHelper.trackUserResponse(false, false)
            listener.onReviewResponse(false, false)
        }
    }

    /**
     * Dropping the click listeners releases lambdas that hold the message set and the dashboard
     * listener while the holder is recycled.
     */
    override fun unbind() {
        binding.enjoyingQuestionTextView.text = null
        binding.enjoyingPositiveButton.text = null
        binding.enjoyingNegativeButton.text = null
        binding.reviewQuestionTextView.text = null
        binding.reviewPositiveButton.text = null
        binding.reviewNegativeButton.text = null
        binding.feedbackQuestionTextView.text = null
        binding.feedbackPositiveButton.text = null
        binding.feedbackNegativeButton.text = null
        binding.enjoyingPositiveButton.setOnClickListener(null)
        binding.enjoyingNegativeButton.setOnClickListener(null)
        binding.reviewPositiveButton.setOnClickListener(null)
        binding.reviewNegativeButton.setOnClickListener(null)
        binding.feedbackPositiveButton.setOnClickListener(null)
        binding.feedbackNegativeButton.setOnClickListener(null)
    }

    /**
     * Hides the enjoying card and shows the review question card in its place.
     */
    private fun showReviewDialog() {
        AnimationHelper.crossfade(
            binding.enjoyingCardView,
            binding.reviewCardView,
            0.8f
        )
    }

    /**
     * Same swap as showReviewDialog, but leads to the feedback question card.
     */
    private fun showFeedbackDialog() {
        AnimationHelper.crossfade(
            binding.enjoyingCardView,
            binding.feedbackCardView,
            0.8f
        )
    }
}
