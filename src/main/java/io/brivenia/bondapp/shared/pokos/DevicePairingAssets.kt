/*
 * Gson fills these nullable properties from a JSON object whose snake_case keys are named by
 * @SerializedName; a missing key leaves its property null.
 */
package io.brivenia.bondapp.shared.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Texts and image a pairing or unpairing screen shows for one transmitter. Every field may be
 * missing from the payload. The help article id is a string; only numeric ids open an article.
 */
class DevicePairingAssets {

    @SerializedName("pairing_image_url")
    @Expose
    var pairingImageUrl: String? = null

    @SerializedName("pairing_text")
    @Expose
    var pairingText: String? = null

    @SerializedName("pairing_question")
    @Expose
    var pairingQuestion: String? = null

    @SerializedName("pairing_positive_answer")
    @Expose
    var pairingPositiveAnswer: String? = null

    @SerializedName("pairing_help_text")
    @Expose
    var pairingHelpText: String? = null

    @SerializedName("pairing_help_article_id")
    @Expose
    var pairingHelpArticleId: String? = null
}
