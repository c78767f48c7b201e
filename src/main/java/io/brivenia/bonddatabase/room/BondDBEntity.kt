/*
 * Room row for a bond, keyed by its ID, holding the shadow's toString() text and the id of its
 * home.
 */
package io.brivenia.bonddatabase.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import brivenia.io.bondcommons.dataclasses.BondShadow

@Entity
data class BondDBEntity(
    @PrimaryKey var bondID: String,
    @ColumnInfo(name = "json_bond_shadow") var jsonBondShadow: String?,
    @ColumnInfo(name = "home_id") var homeID: String = ""
) {
    companion object {
        /**
         * homeID defaults to empty, the same value that migration 8 to 9 gave existing rows.
         */
        fun fromBondShadow(bondShadow: BondShadow, homeID: String = ""): BondDBEntity {
            return BondDBEntity(
                bondID = bondShadow.bondID,
                jsonBondShadow = bondShadow.toString(),
                homeID = homeID
            )
        }
    }
}
