/*
 * Decides which setup activity opens next when a device is added. setupScreen turns a transmitter
 * and device type into one SetupScreen case by fixed priority. buildSetupIntent feeds it the flow
 * data's transmitter and device type, then builds that activity's intent. Three destinations
 * receive the flow data, while the integration-details screen receives the matched integration
 * instead.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Activity
import android.content.Intent
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber.GraberDiscoveryActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.integrations.technologyintegrationdetails.TechnologyIntegrationDetailsActivity
import io.brivenia.bondapp.shared.extensions.fromTechnology
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.enums.DeviceType

object TechnologySetupHelper {
    /**
     * One case per destination. IntegrationDetails carries the matched integration so the intent
     * builder reuses it instead of deriving it again.
     */
    sealed class SetupScreen {
        data class IntegrationDetails(val integration: UserIntegration) : SetupScreen()
        data object GraberDiscovery : SetupScreen()
        data object SetupInfo : SetupScreen()
        data object SetupHints : SetupScreen()
    }

    /**
     * Determine the appropriate setup screen for a given transmitter and device type
     */
    fun setupScreen(
        technology: SupportedDeviceTransmitter?,
        deviceType: DeviceType?,
    ): SetupScreen {
        // Only attempted when a transmitter exists. A null transmitter leaves integration null, so
        // the second branch cannot match.
        val integration = technology?.let { UserIntegration.fromTechnology(it) }

        // Branches are tried top to bottom, so a Graber custom pairing flow wins even when an
        // integration also matches. With no transmitter, a SHADES type yields SetupHints. A null
        // or any other type yields SetupInfo, because null?.setupHintsInfo is null.
        return when {
            technology?.customPairingFlow == SupportedDeviceTransmitter.CustomPairingFlow.GRABER.value -> SetupScreen.GraberDiscovery
            integration != null -> SetupScreen.IntegrationDetails(integration)
            // Shades always reach SetupHints here. Other types need setupHintsInfo to be present
            // to get SetupHints.
            deviceType != DeviceType.SHADES && technology?.setupHintsInfo == null -> SetupScreen.SetupInfo
            else -> SetupScreen.SetupHints
        }
    }

    /**
     * Build the appropriate intent for the setup screen with proper configuration
     */
    fun buildSetupIntent(
        activity: Activity,
        flowData: DeviceAddFlowData,
        deviceLocation: String?,
    ): Intent {
        val supportedTechnology = flowData.supportedDeviceTransmitter

        // Determine which screen to show
        val setupScreen = setupScreen(
            technology = supportedTechnology,
            deviceType = flowData.deviceType
        )

        // Build the appropriate intent based on screen type
        return when (setupScreen) {
            is SetupScreen.IntegrationDetails -> {
                // Falls back to false when the transmitter gives no hiddenInOthers value.
                val hiddenInOthers = supportedTechnology?.hiddenInOthers ?: false

                // isSetupFlow is always true from this builder, marking the details screen as
                // opened from device setup.
                TechnologyIntegrationDetailsActivity.buildIntent(
                    context = activity,
                    userIntegration = setupScreen.integration,
                    isSetupFlow = true,
                    isHiddenInOthers = hiddenInOthers
                )
            }

            is SetupScreen.GraberDiscovery -> {
                // closeFlowOnBack is passed as false from this path.
                GraberDiscoveryActivity.buildIntent(
                    context = activity,
                    flowData = flowData,
                    closeFlowOnBack = false
                )
            }

            is SetupScreen.SetupInfo -> {
                // deviceLocation is only used on this path, as the default location; the default
                // name is left null.
                BridgeDeviceSetupInfoActivity.buildIntent(
                    context = activity,
                    flowData = flowData,
                    defaultName = null,
                    defaultLocation = deviceLocation
                )
            }

            is SetupScreen.SetupHints -> {
                // Receives only the flow data; the location argument is not passed on.
                SetupHintsActivity.buildIntent(
                    context = activity,
                    flowData = flowData
                )
            }
        }
    }
}
