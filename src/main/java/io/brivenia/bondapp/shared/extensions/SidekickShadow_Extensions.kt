/*
 * Derives flags and views from a SidekickShadow. Checks for weather sensor and mate types gate the
 * online status, firmware updates, the user manual, mode display and Bond Connect. channelTypes
 * flattens the accessory shadow's channel map into indices paired with device types. Each property
 * is computed from the shadow on every access and keeps no state.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickType

val SidekickShadow.dashboardOnlineStatus
    get(): OnlineStatus =
        if (this.type == SidekickType.WEATHER_SENSOR) {
            // For weather sensors, status is read through a WeatherSensor wrapper built from this
            // shadow rather than from the shadow's own field.
            WeatherSensor(this).onlineStatus
        } else {
            this.onlineStatus
        }

fun SidekickShadow.isWeatherSensor(): Boolean =
    this.type == SidekickType.WEATHER_SENSOR

fun SidekickShadow.isMate(): Boolean =
    this.type == SidekickType.MATE

val SidekickShadow.canUpdateFirmware: Boolean
    get() {
        // Mates always qualify. Otherwise only the SBB lights and ceiling fan bond types, found
        // from the id, can qualify.
        if (this.isMate()) return true

        val bondIds =
            listOf(
                BondType.SBB_LIGHTS,
                BondType.SBB_CEILING_FAN,
            )
        val bondType = BondType.fromSerial(id)
        val isSBB = bondIds.contains(bondType)

        if (isSBB) {
            // Only the first bond shadow's panel is checked. A missing shadow, a missing panel or
            // a null keypadMode gives false.
            val panel = bondShadows.firstOrNull()?.panel
            return panel?.keypadMode == true
        }

        return false
    }

val SidekickShadow.hasUserManual: Boolean
    get() =
        !this.isMate()

val SidekickShadow.shouldShowMode: Boolean
    get() =
        !this.isWeatherSensor() && !this.isMate()

val SidekickShadow.supportsChannelKeyLink: Boolean
    get() {
        // Only the presence of keyLinks matters, so even an empty value counts as support.
        return accessoryBondShard?.keyLinks != null
    }

val SidekickShadow.supportsBondConnect: Boolean
    get() =
        this.isMate() && SupportedDeviceTransmitter.isBondConnectAvailable(this.firmwareVersion)

val SidekickShadow.channelTypes: Map<Int, DeviceType>
    get() =
        accessoryBondShadow
            ?.channels
            ?.mapNotNull { (rawKey, info) ->
                val index = rawKey.toIntOrNull() ?: return@mapNotNull null
                val type = info.deviceType ?: return@mapNotNull null

                index to type
            }?.toMap()
            ?: emptyMap()
