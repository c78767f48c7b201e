/*
 * Lists the device kinds the removal screen handles; isBond is true only for BOND_BRIDGE,
 * TRANSFORMER and SBB.
 */
package io.brivenia.bondapp.modules.removedevice

enum class RemoveDeviceType {
    // bonds
    BOND_BRIDGE,
    TRANSFORMER,
    SBB,

    // non-bonds
    DEVICE,
    SOMFY_SHADE,
    ;

    fun isBond(): Boolean =
        when(this) {
            BOND_BRIDGE, TRANSFORMER, SBB -> true
            else -> false
        }
}
