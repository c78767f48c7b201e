package brivenia.io.bondcommons

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import brivenia.io.bondcommons.dataclasses.AppEventEntry
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.WidgetConfiguration
import brivenia.io.bondcommons.enums.AppEventType

/**
 * Interface for bond database repository
 */
interface DatabaseRepository {
    /**
     * Returns the BondShadow with the given id from database.
     */
    fun fetch(bondID: String): Maybe<BondShadow>

    /**
     * Returns directly rather than through Rx, so the lookup runs on the calling thread.
     */
    fun getTokenSync(bondID: String): String?

    /**
     * Returns all saved BondShadow
     */
    fun fetchAll(): Maybe<List<BondShadow>>

    /**
     * This overload is synchronous and scoped to one homeID. The no-argument form is asynchronous
     * and covers all saved bonds.
     */
    fun fetchAll(homeID: String): List<BondShadow>

    /**
     * Overload of insertOrUpdateBatch that also takes a homeID, unlike the single-argument batch
     * form.
     */
    fun insertOrUpdateBatch(bonds: List<BondShadow>, homeID: String): Completable

    /**
     * Insert or update the given BondShadow. If no such item then insert new.
     */
    fun insertOrUpdate(bondShadow: BondShadow): Completable

    /**
     * Insert or update the given list of BondShadows. If no such item then insert new.
     */
    fun insertOrUpdateBatch(bondShadows: List<BondShadow>): Completable

    /**
     * Delete the given BondShadow
     */
    fun delete(bondID: String): Maybe<Int>

    fun deleteBatch(bondIDs: List<String>): Maybe<Int>

    /**
     * Delete all BondShadows
     */
    fun deleteAll(): Maybe<Int>

    /**
     * Update the token for the given bond id
     */
    fun updateToken(bondID: String, token: String?): Completable

    /**
     * Provides a set of all location names (not repeated).
     */
    fun fetchLocations(): Maybe<Set<String>>

    /**
     * Saves business contact details for a specific business (reseller).
     */
    fun saveBusinessContact(contact: DealerInfo): Completable

    /**
     * Removes business contact details for a specific business (reseller).
     */
    fun deleteBusinessContact(): Completable

    /**
     * Return business (reseller) contact info.
     */
    fun getBusinessContact(): DealerInfo?

    fun insertOrUpdateAssetsProfile(deviceAssetsProfile: DeviceAssetsProfile, bondID: String): Completable

    /**
     * A Single must emit or error, so a missing profile can only surface as an error.
     */
    fun fetchAssetsProfile(bondID: String): Single<DeviceAssetsProfile>

    fun deleteAllAssetsProfile(): Maybe<Int>

    fun fetchAllSidekickShadows(): Maybe<List<SidekickShadow>>

    fun fetchSidekickShadow(sidekickID: String): Maybe<SidekickShadow>

    fun fetchAllSceneShadows(): Maybe<List<SceneShadow>>

    fun fetchSceneShadow(sceneID: String): Maybe<SceneShadow>

    fun fetchAllGroupShadows(): Maybe<List<GroupShadow>>

    fun fetchGroupShadow(groupID: String): Maybe<GroupShadow>

    fun fetchWidgetConfiguration(widgetID: Int): Maybe<WidgetConfiguration>

    fun insertOrUpdateWidgetConfiguration(widgetConfiguration: WidgetConfiguration): Completable

    /**
     * Synchronous, and the list it returns is mutable.
     */
    fun fetchAllHomesSync(): List<Home>

    fun insertOrUpdateHomes(homes: List<Home>): Completable

    fun deleteAllHomes(): Completable

    fun insertOrUpdateHome(home: Home): Completable

    fun fetchAppEventEntries(): Maybe<List<AppEventEntry>>

    fun fetchAppEventEntries(type: AppEventType): Maybe<List<AppEventEntry>>

    fun insertAppEventEntry(eventEntry: AppEventEntry): Completable
}
