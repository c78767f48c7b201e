/*
 * Wraps one device kind with an active flag for a selection cell, and takes the cell's name and
 * banner image from that kind.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R

data class AddTypeCellData(val addDeviceType: AddDeviceType, val active: Boolean) {

    val nameResource: Int
        @StringRes get() = addDeviceType.nameResource

    val imageResource: Int
        /**
         * Chooses between the two private getters below using the active flag.
         */
        @DrawableRes get() = if (active) activatedImageResource else deactivatedImageResource

    private val activatedImageResource: Int
        @DrawableRes get() = when (addDeviceType) {
            AddDeviceType.SBB -> R.drawable.banner_sbb
            AddDeviceType.REMOTE -> R.drawable.banner_remote_control
            AddDeviceType.BRIDGE -> R.drawable.banner_bridge
            AddDeviceType.BRIDGE_PRO -> R.drawable.banner_bridge_pro
        }

    /**
     * Only REMOTE has a separate deactivated image; every other kind shows the same banner whether
     * it is active or not.
     */
    private val deactivatedImageResource: Int
        @DrawableRes get() = when (addDeviceType) {
            AddDeviceType.REMOTE -> R.drawable.img_remote_control_deactivated
            else -> activatedImageResource
        }

}
