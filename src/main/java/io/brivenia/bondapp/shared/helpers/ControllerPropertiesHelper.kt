/*
 * Reads which switchable features a device shadow reports and turns them into toggle list items.
 * getEditableProperties records a boolean for each controllable key plus the pairing assets key
 * when it has one of two accepted values. createPropertiesCells then walks the same key list, so
 * toggles come out in fixed order, and adds a hint under the position toggle when the pairing key
 * was recorded. A toggle change reaches the callback together with its key.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.extensions.asBooleanOrNull

object ControllerPropertiesHelper {
    /**
     * This order also sets the order of the toggles built in createPropertiesCells.
     */
    private val controllableProperties = listOf(DeviceProperties.Keys.FEATURE_POSITION, DeviceProperties.Keys.FEATURE_TILT, DeviceProperties.Keys.ACT_AS_ONE_WAY)
    private val controllablePropertiesTitleMap: Map<DeviceProperties.Keys, Int> = mapOf(
        DeviceProperties.Keys.FEATURE_POSITION to R.string.set_position,
        DeviceProperties.Keys.FEATURE_TILT to R.string.tilt,
        DeviceProperties.Keys.ACT_AS_ONE_WAY to R.string.act_as_one_way
    )
    /**
     * ACT_AS_ONE_WAY has no entry here, so its toggle gets a null description.
     */
    private val controllablePropertiesDescriptionMap: Map<DeviceProperties.Keys, Int> = mapOf(
        DeviceProperties.Keys.FEATURE_POSITION to R.string.set_position_description,
        DeviceProperties.Keys.FEATURE_TILT to R.string.tilt_description
    )

    /**
     * True when at least one controllable flag or an accepted pairing assets key is present,
     * whether the flags are true or false.
     */
    fun hasEditableProperties(deviceShadow: DeviceShadow) = getEditableProperties(deviceShadow).isNotEmpty()

    fun getEditableProperties(deviceShadow: DeviceShadow): HashMap<DeviceProperties.Keys, Any> {
        val properties = hashMapOf<DeviceProperties.Keys, Any>()

        // A key is recorded only when its value reads as a boolean; missing or non-boolean values
        // are skipped, while false still produces an entry.
        controllableProperties.forEach { key ->
            deviceShadow.properties?.values?.get(key.key)?.asBooleanOrNull()?.let { isEnabled ->
                properties[key] = isEnabled
            }
        }

        deviceShadow.properties?.pairingAssetsKey?.let {
            // Only these two values are stored; any other pairing assets key is ignored.
            when (it) {
                "alta_bliss",
                "amp_shade" -> {
                    properties[DeviceProperties.Keys.PAIRING_ASSETS_KEY] = it
                }
            }
        }

        return properties
    }

    fun createPropertiesCells(properties: Map<DeviceProperties.Keys, Any>, context: Context, callback: (key: DeviceProperties.Keys, isChecked: Boolean) -> Unit): ArrayList<CommonListItem> {
        val cells = arrayListOf<CommonListItem>()

        controllableProperties.forEach { key ->
            properties[key]?.let {
                // it == true is only true for the Boolean true, so a stored false shows the toggle
                // off.
                cells += CommonListItem.Toggle(
                    title = controllablePropertiesTitleMap[key]?.let { context.getString(it) } ?: "",
                    description = controllablePropertiesDescriptionMap[key]?.let { context.getString(it) },
                    state = it == true,
                    listener = CommonListItem.Toggle.Listener { isChecked ->
                        callback(key, isChecked)
                    }
                )

                // The hint appears right after the position toggle and only when an accepted
                // pairing assets key was found.
                if (key == DeviceProperties.Keys.FEATURE_POSITION && properties[DeviceProperties.Keys.PAIRING_ASSETS_KEY] != null) {
                    cells += CommonListItem.Hint(context.getString(R.string.set_position_hint))
                }
            }
        }

        return cells
    }
}
