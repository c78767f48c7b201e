/*
 * Holds the Zendesk and Android channel keys read from JSON; every field is nullable, so a key
 * missing from the JSON leaves that field null.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.SerializedName

data class ZendeskKeys(
    @SerializedName("zendesk_url")
    val zendeskUrl: String?,

    @SerializedName("zendesk_app_id")
    val zendeskAppID: String?,

    @SerializedName("zendesk_client_id")
    val zendeskClientID: String?,

    @SerializedName("zendesk_chat_key")
    val zendeskChatKey: String?,

    @SerializedName("zendesk_chat_app_id")
    val zendeskChatAppID: String?,

    @SerializedName("android_channel_key")
    val androidChannelKey: String?
)
