/*
 * Gson model holding an optional Cognito configuration block under the key
 * cognito_configuration_info.
 */
package io.brivenia.bondbackend.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AwsConfiguration {
    @Expose

    @SerializedName("cognito_configuration_info")
    var cognitoConfigurationInfo: CognitoConfigurationInfo? = null
}
