/*
 * Answers feature-availability questions. The business card flag comes from remote config flags,
 * which are read once when the object is first initialized. Groups, scenes and schedules read and
 * write stored preferences, and schedulesInDashboard mirrors the stored schedules feature.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import brivenia.io.bondsdk.BondSDK

object FeatureFlagsHelper {

    private const val BUSINESS_CARD = "business_card"

    private val featureFlags = RemoteConfigsHelper.getFeatureFlags()

    val isBusinessCardAvailable: Boolean
        get() {
            // Without a business_card entry the feature is off. Otherwise build types are checked
            // in the order debug, alpha, beta, release, and the first one whose value equals
            // "release" chooses which field of the flag is returned; if none matches, the result
            // is false.
            val flag = featureFlags[BUSINESS_CARD] ?: return false
            if (BuildTypes.DEBUG.value == "release") {
                return flag.debug
            } else if (BuildTypes.ALPHA.value == "release") {
                return flag.alpha
            } else if (BuildTypes.BETA.value == "release") {
                return flag.beta
            } else if (BuildTypes.RELEASE.value == "release") {
                return flag.release
            }
            return false
        }

    var groupsAvailable: Boolean
        get() = SharedPreferencesHelper.hasBondWithGroupsFeature
        set(value) {
            SharedPreferencesHelper.hasBondWithGroupsFeature = value
        }

    var scenesAvailable: Boolean
        get() = SharedPreferencesHelper.hasBondWithScenesFeature
        set(value) {
            SharedPreferencesHelper.hasBondWithScenesFeature = value
        }

    var schedulesAvailable: Boolean
        get() = SharedPreferencesHelper.hasBondWithSchedulesFeature
        set(value) {
            SharedPreferencesHelper.hasBondWithSchedulesFeature = value
        }

    val schedulesInDashboard: Boolean
        get() = SharedPreferencesHelper.hasBondWithSchedulesFeature

    fun isDebugOrAlphaBuild(): Boolean {
        return false
    }

    // Permit dev feature flag for company accounts and debug or alpha builds
    fun isDebugAlphaOrBondUser(): Boolean {
        // A null email makes the elvis fallback give false for that side of the check.
        return isDebugOrAlphaBuild() || BondSDK.backend.userEmail?.endsWith("@maker.example") ?: false
    }
}
