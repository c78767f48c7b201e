/*
 * Room row keyed by bond ID that holds a device assets profile serialized to JSON through
 * GsonHelper's Gson instance.
 */
package io.brivenia.bonddatabase.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.helpers.GsonHelper

@Entity
data class DeviceAssetsProfileDBEntity(
    @PrimaryKey @ColumnInfo(name = "bond_id") var bondID: String,
    @ColumnInfo(name = "json_assets_profile") var jsonAssetsProfile: String?,
) {
    companion object {
        fun fromDeviceAssetsProfile(
            deviceAssetsProfile: DeviceAssetsProfile, bondID: String
        ): DeviceAssetsProfileDBEntity {
            // With bondID as the primary key and REPLACE inserts, each bond keeps at most one
            // profile, and saving again overwrites it.
            return DeviceAssetsProfileDBEntity(
                bondID = bondID,
                jsonAssetsProfile = GsonHelper.gson().toJson(deviceAssetsProfile)
            )
        }
    }
}
