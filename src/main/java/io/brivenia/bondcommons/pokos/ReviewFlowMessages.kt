/*
 * Holds the texts for a review prompt as three sets: enjoying, write review and write feedback.
 * Each set has a question, a positive answer and a negative answer. Gson fills the fields from
 * snake_case keys and leaves a field null when its key is missing. getDefault builds a full set in
 * code.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReviewFlowMessages {

    @Expose
    @SerializedName("enjoying_question")
    var enjoyingQuestion: String? = null

    @Expose
    @SerializedName("enjoying_positive")
    var enjoyingPositive: String? = null

    @Expose
    @SerializedName("enjoying_negative")
    var enjoyingNegative: String? = null

    @Expose
    @SerializedName("write_review_question")
    var writeReviewQuestion: String? = null

    @Expose
    @SerializedName("write_review_positive")
    var writeReviewPositive: String? = null

    @Expose
    @SerializedName("write_review_negative")
    var writeReviewNegative: String? = null

    @Expose
    @SerializedName("write_feedback_question")
    var writeFeedbackQuestion: String? = null

    @Expose
    @SerializedName("write_feedback_positive")
    var writeFeedbackPositive: String? = null

    @Expose
    @SerializedName("write_feedback_negative")
    var writeFeedbackNegative: String? = null

    companion object {
        /**
         * Returns a new instance on each call with all nine fields set, so a caller that changes
         * it affects no other caller.
         */
        fun getDefault(): ReviewFlowMessages {
            return ReviewFlowMessages().apply {
                enjoyingQuestion = "Are you enjoying the Bond Home app?"
                enjoyingPositive = "Yes!"
                enjoyingNegative = "Not really"
                writeReviewQuestion = "Could you take a moment to share your experience with others?"
                writeReviewPositive = "Sure!"
                writeReviewNegative = "No thanks"
                writeFeedbackQuestion =
                    "Could you take a moment to write a feedback comment so we can improve the app?"
                writeFeedbackPositive = "Sure!"
                writeFeedbackNegative = "No thanks"
            }
        }
    }

}
