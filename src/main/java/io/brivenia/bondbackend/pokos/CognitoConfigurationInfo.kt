/*
 * Holds four user pool settings that Gson fills from the JSON keys named in SerializedName. A
 * field stays null when its key is absent, and Expose marks the fields for a Gson that reads only
 * exposed fields.
 */
package io.brivenia.bondbackend.pokos

import com.amazonaws.regions.Regions
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the Cognito user pool settings that CognitoHelper builds its pool from.
 */
class CognitoConfigurationInfo {
    @Expose
    @SerializedName("user_pool_id")
    var userPoolId: String? = null

    @Expose
    @SerializedName("client_id")
    var clientId: String? = null

    @Expose
    @SerializedName("client_secret")
    var clientSecret: String? = null

    @Expose
    @SerializedName("aws_region")
    var awsRegion: Regions? = null
}
