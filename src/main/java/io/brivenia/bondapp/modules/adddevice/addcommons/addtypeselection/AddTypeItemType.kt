/*
 * Lists each device kind offered when adding a device, pairing it with a label, an icon and a
 * fixed name for analytics.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R

/**
 * analyticsName is the value passed to AnalyticsHelper.logNewDeviceTapped when an entry of this
 * type is tapped. Changing it alters the logged events, not what the user sees.
 */
enum class AddTypeItemType(@StringRes val nameRes: Int, @DrawableRes val iconRes: Int, val analyticsName: String) {
    BRIDGE_PRO(R.string.bridge_pro, R.drawable.ic_bond_bridge_pro, "Bond Bridge Pro"),
    BRIDGE(R.string.bridge, R.drawable.ic_bond_bridge, "Bond Bridge"),
    TRANSFORMER(R.string.transformer, R.drawable.ic_transformer, "Transformer"),
    SHADES_AND_RELATED(
        R.string.shades_and_related, R.drawable.ic_shades_icons_group, "Shades and Related"
    ),
    CEILING_FAN(R.string.ceiling_fan, R.drawable.ic_fan, "Ceiling Fan"),
    LIGHT(R.string.light, R.drawable.ic_light, "Light"),
    GENERIC_DEVICE(R.string.generic_device, R.drawable.ic_generic_device, "Generic Device"),
    SMART_PLUG(R.string.smart_plug, R.drawable.ic_smart_plug, "Smart Plug"),
    FIREPLACES_AND_HEATERS(
        R.string.fireplaces_and_heaters, R.drawable.ic_fireplaces_and_heaters, "Fireplaces and Heaters"
    ),
    SIDEKICK(R.string.sidekick, R.drawable.ic_sidekick, "Sidekick"),
    KEYPAD(R.string.keypad, R.drawable.ic_keypad, "Keypad"),
    WEATHER_SENSOR(R.string.breeze_pro, R.drawable.ic_weather_sensor, "Weather Sensor"),
    MATE(R.string.mate, R.drawable.ic_mate, "Mate"),
    FIREFLY(R.string.firefly, R.drawable.ic_firefly, "Firefly")
}
