/*
 * Holds the data needed to start adding another device: the current flow data plus an optional
 * name and location.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioningsuccess

import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

data class AddAnotherData(
    val flowData: DeviceAddFlowData,
    val incrementedName: String?,
    val location: String?
)
