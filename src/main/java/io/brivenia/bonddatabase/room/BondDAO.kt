/*
 * Room data access interface for the bond database. Every insert replaces any row with the same
 * primary key. Bond, widget and app-event reads come back as Flowable lists and the assets profile
 * as a Single. The insert, delete and Sync methods block on the calling thread, and deletes return
 * the number of rows removed.
 */
package io.brivenia.bonddatabase.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface BondDAO {
    /**
     * REPLACE deletes the clashing row and inserts the new one, so inserting twice with the same
     * key updates the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBond(bondEntity: BondDBEntity) : Unit

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertToken(tokenEntity: TokenDBEntity) : Unit

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWidget(widgetDBEntity: WidgetDBEntity) : Unit

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppEventEntry(openDBEntity: AppEventDBEntity) : Unit

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAssetsProfile(deviceAssetsProfileDBEntity: DeviceAssetsProfileDBEntity) : Unit

    /**
     * Room re-emits the whole list whenever the table changes, so subscribers see later inserts
     * and deletes.
     */
    @Query("SELECT * from BondDBEntity ;")
    fun fetchAllBonds() : Flowable<List<BondDBEntity>>

    /**
     * A missing bond arrives as an empty list rather than as no emission.
     */
    @Query("SELECT * from BondDBEntity where bondID == :bondID;")
    fun fetchBond(bondID: String) : Flowable<List<BondDBEntity>>

    @Query("SELECT * from Widgets where widget_id == :widgetID;")
    fun fetchWidget(widgetID: Int) : Flowable<List<WidgetDBEntity>>

    @Query("SELECT * from AppEventDBEntity ;")
    fun fetchAllAppEventEntries() : Flowable<List<AppEventDBEntity>>

    /**
     * Rows stored with a null type never match this filter, because SQL equality with NULL is not
     * true.
     */
    @Query("SELECT * from AppEventDBEntity WHERE type =:type ;")
    fun fetchAllAppEventEntries(type: String) : Flowable<List<AppEventDBEntity>>

    /**
     * The Single emits the current rows once and does not follow later changes.
     */
    @Query("SELECT * from DeviceAssetsProfileDBEntity WHERE bond_id =:bondID ;")
    fun fetchAssetsProfile(bondID: String) : Single<List<DeviceAssetsProfileDBEntity>>

    @Query("DELETE from TokenDBEntity where bond_id == :bondID")
    fun deleteToken(bondID: String): Int

    @Query("DELETE from Widgets where widget_id == :widgetID")
    fun deleteWidget(widgetID: Int): Int

    @Query("DELETE from BondDBEntity where bondID == :bondID")
    fun deleteBond(bondID: String): Int

    @Query("DELETE from BondDBEntity")
    fun deleteAllBonds(): Int

    @Query("DELETE from TokenDBEntity")
    fun deleteAllTokens(): Int

    @Query("DELETE from HomeDBEntity")
    fun deleteAllHomes(): Int

    @Query("DELETE from DeviceAssetsProfileDBEntity")
    fun deleteAllAssetsProfiles(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHome(homeEntity: HomeDBEntity): Unit

    /**
     * Bonds that existed before the home_id column was added hold the empty-string default here.
     */
    @Query("SELECT home_id from BondDBEntity WHERE bondID == :bondID")
    fun getBondHomeIdSync(bondID: String): String

    @Query("SELECT * from HomeDBEntity")
    fun fetchAllHomesSync(): List<HomeDBEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBusinessContact(contactEntity: BusinessContactDBEntity): Unit

    /**
     * The default id points at the single row written by fromDealerInfo; null means no contact is
     * stored.
     */
    @Query("SELECT * from BusinessContactDBEntity WHERE id == :id")
    fun getBusinessContactSync(id: Int = BusinessContactDBEntity.SINGLETON_ID): BusinessContactDBEntity?

    @Query("DELETE from BusinessContactDBEntity")
    fun deleteBusinessContact(): Int

    @Query("SELECT * from TokenDBEntity WHERE bond_id == :bondID")
    fun getTokenSync(bondID: String): List<TokenDBEntity>

    @Query("SELECT * from BondDBEntity WHERE home_id == :homeID")
    fun fetchBondsByHomeSync(homeID: String): List<BondDBEntity>
}
