/*
 * Holds one screen of a pairing flow, read by Gson from snake_case keys. A screen can carry a
 * question with positive and negative answers, text, an image, ordered buttons, bullet
 * instructions and scan settings. Every field is mutable and nullable except order.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.brivenia.bondcommons.enums.PairScreenType
import java.io.Serializable

class PairScreen : Serializable {

    @Expose
    @SerializedName("action_buttons")
    var actionButtons: List<PairScreenButton>? = null

    @Expose
    @SerializedName("bullet_instructions")
    var bulletInstructions: List<BulletInstruction>? = null

    @Expose
    @SerializedName("image_url")
    var imageUrl: String? = null

    @Expose
    @SerializedName("negative_answer")
    var negativeAnswer: String? = null

    /**
     * Stays 0 when the JSON has no order key, because Gson builds this class through its
     * no-argument constructor, which runs this initializer.
     */
    @Expose
    @SerializedName("order")
    var order: Int = 0

    @Expose
    @SerializedName("positive_answer")
    var positiveAnswer: String? = null

    @Expose
    @SerializedName("question")
    var question: String? = null

    @Expose
    @SerializedName("scan_info")
    var scanInfo: ScanInfo? = null

    @Expose
    @SerializedName("screen_type")
    var screenType: PairScreenType? = null

    @Expose
    @SerializedName("text")
    var text: String? = null

    @Expose
    @SerializedName("zendesk_help_article_id")
    var zendeskHelpArticleId: Int? = null

    companion object

}
