/*
 * Describes what the error screen shows. Each subclass stands for one device family and carries
 * only the data its banner needs. The shared errorType and isChangeWifi pick the title and body
 * text. Because the class is sealed, the activity's when over it covers every subclass without an
 * else branch.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuperror

import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType

sealed class SetupErrorState(val errorType: SetupErrorType, val isChangeWifi: Boolean) {

    class SbbError(
        val brandAssetsProfile: EmbeddedBrandAssetsProfile?,
        errorType: SetupErrorType,
        isChangeWifi: Boolean
    ) : SetupErrorState(errorType, isChangeWifi)

    class BridgeError(errorType: SetupErrorType, isChangeWifi: Boolean) : SetupErrorState(errorType, isChangeWifi)

    class BridgeProError(errorType: SetupErrorType, isChangeWifi: Boolean) : SetupErrorState(errorType, isChangeWifi)

    class TransformerError(errorType: SetupErrorType, isChangeWifi: Boolean) : SetupErrorState(errorType, isChangeWifi)

    class RemoteError(
        val deviceAssetsProfile: DeviceAssetsProfile?,
        val deviceType: DeviceType?,
        errorType: SetupErrorType,
        isChangeWifi: Boolean
    ) : SetupErrorState(errorType, isChangeWifi)

    /**
     * Always passes isChangeWifi as false, so the change-network body texts never apply to
     * sidekick errors.
     */
    class SidekickError(
        val sidekickType: SidekickType,
        errorType: SetupErrorType
    ) : SetupErrorState(errorType, false)

}
