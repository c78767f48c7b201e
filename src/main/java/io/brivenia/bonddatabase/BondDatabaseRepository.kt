/*
 * Stores bond shadows, homes, tokens, widget configurations, app events, device asset profiles and
 * one business contact in a Room database, and exposes them through RxJava types. Reads take a
 * single snapshot from the DAO streams and turn stored JSON back into the shared data classes.
 * Writes wrap blocking DAO calls in Completable or Maybe.create. Group, scene and sidekick
 * shadows, and locations, are not stored on their own; they are built from the result of fetchAll.
 * Removing a bond's token through delete or deleteBatch is reported to the optional token
 * listener.
 */
package io.brivenia.bonddatabase

import android.content.Context
import androidx.room.Room
import io.brivenia.bonddatabase.room.AppEventDBEntity
import io.brivenia.bonddatabase.room.BondDBEntity
import io.brivenia.bonddatabase.room.BondDataBase
import io.brivenia.bonddatabase.room.BusinessContactDBEntity
import io.brivenia.bonddatabase.room.DeviceAssetsProfileDBEntity
import io.brivenia.bonddatabase.room.HomeDBEntity
import io.brivenia.bonddatabase.room.TokenDBEntity
import io.brivenia.bonddatabase.room.WidgetDBEntity
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.DatabaseRepository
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
import brivenia.io.bondcommons.extensions.onCompleteNotDisposed
import brivenia.io.bondcommons.extensions.onErrorNotDisposed
import brivenia.io.bondcommons.extensions.onSuccessNotDisposed
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondcommons.listeners.BondTokenListener

/**
 * The listener, if set, is told with a null token whenever delete or deleteBatch removes a bond's
 * token.
 */
class BondDatabaseRepository(
    context: Context,
    private var tokenListener: BondTokenListener? = null
) : DatabaseRepository {

    /**
     * Only the migrations from 6 through 10 are registered, so any other version gap makes Room
     * drop and recreate the tables. allowMainThreadQueries lets the synchronous methods, such as
     * fetchAll(homeID), run on the caller's thread without Room throwing.
     */
    private val database: BondDataBase =
        Room.databaseBuilder(context, BondDataBase::class.java, "BondDataBase")
            .addMigrations(BondDataBase.MIGRATION_6_7)
            .addMigrations(BondDataBase.MIGRATION_7_8)
            .addMigrations(BondDataBase.MIGRATION_8_9)
            .addMigrations(BondDataBase.MIGRATION_9_10)
            .fallbackToDestructiveMigration()
            .allowMainThreadQueries()
            .build()

    /**
     * firstElement takes the current snapshot and completes, so later table changes are not pushed
     * to subscribers. Rows whose conversion yields null are dropped by mapNotNull.
     */
    override fun fetchAll(): Maybe<List<BondShadow>> {
        return database.bondDao().fetchAllBonds()
            .firstElement()
            .map { bondDBEntities -> bondDBEntities.mapNotNull { it.toBondShadow() } }
            .subscribeOn(Schedulers.io())
    }

    override fun fetch(bondID: String): Maybe<BondShadow> {
        return database.bondDao().fetchBond(bondID)
            .firstElement()
            .flatMap {
                // An empty result list, or a row with no usable JSON, gives an empty Maybe instead
                // of an error.
                it.firstOrNull()?.toBondShadow()?.let { bondShadow -> Maybe.just(bondShadow) }
                    ?: Maybe.empty()
            }
            .subscribeOn(Schedulers.io())
    }

    override fun delete(bondID: String): Maybe<Int> {
        return Maybe.create { emitter ->
            val bondDao = database.bondDao()
            // The count covers bond rows only. The token delete and the listener call run even
            // when no bond matched, so the result can be 0 while the listener is still notified.
            val numberDeletedBonds = bondDao.deleteBond(bondID)
            bondDao.deleteToken(bondID)
            tokenListener?.bondTokenChanged(bondID = bondID, token = null)
            emitter.onSuccessNotDisposed(numberDeletedBonds)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Does the same steps as delete for each id and sums the bond counts. For ids ["a","b"] where
     * only "a" is stored, it emits 1. An empty list emits 0. No subscribeOn is applied, so the
     * work runs on whatever thread subscribes.
     */
    override fun deleteBatch(bondIDs: List<String>): Maybe<Int> {
        return Maybe.create { emitter ->
            var numberDeletedBonds = 0
            val bondDao = database.bondDao()
            for (bondID in bondIDs) {
                numberDeletedBonds += bondDao.deleteBond(bondID)
                bondDao.deleteToken(bondID)
                tokenListener?.bondTokenChanged(bondID = bondID, token = null)
            }
            emitter.onSuccessNotDisposed(numberDeletedBonds)
        }
    }

    override fun deleteAll(): Maybe<Int> {
        return Maybe.create { emitter ->
            val bondDao = database.bondDao()
            // Clears bonds, tokens, asset profiles and the business contact. Homes, widgets and
            // app events stay, and the token listener is not called.
            val numberDeletedBonds = bondDao.deleteAllBonds()
            bondDao.deleteAllTokens()
            bondDao.deleteAllAssetsProfiles()
            bondDao.deleteBusinessContact()
            emitter.onSuccessNotDisposed(numberDeletedBonds)
        }.subscribeOn(Schedulers.io())
    }

    override fun insertOrUpdate(bondShadow: BondShadow): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            // Reads the stored home id first so that an update keeps the bond in its home. A bond
            // with no stored row gets "" as its home id.
            val bondHomeID = bondDao.getBondHomeIdSync(bondShadow.bondID) ?: ""
            val bondDBEntity = BondDBEntity.fromBondShadow(bondShadow, bondHomeID)
            if (bondDBEntity != null) {
                bondDao.insertBond(bondDBEntity)
                emitter.onCompleteNotDisposed()
            } else {
                // fromBondShadow returning null is the only failure path, and nothing is written
                // in that case.
                emitter.onErrorNotDisposed(BondDatabaseException())
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Unlike insertOrUpdate, shadows that cannot be converted are skipped without error, and the
     * Completable still completes. Each bond keeps its stored home id.
     */
    override fun insertOrUpdateBatch(bondShadows: List<BondShadow>): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            for (bondShadow in bondShadows) {
                val bondHomeID = bondDao.getBondHomeIdSync(bondShadow.bondID) ?: ""
                val bondDBEntity = BondDBEntity.fromBondShadow(bondShadow, bondHomeID)
                if (bondDBEntity != null) {
                    bondDao.insertBond(bondDBEntity)
                }
            }
            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Runs a blocking query on the caller's thread; it drops rows whose shadow cannot be built.
     */
    override fun fetchAll(homeID: String): List<BondShadow> {
        return database.bondDao().fetchBondsByHomeSync(homeID).mapNotNull { it.toBondShadow() }
    }

    override fun fetchAllHomesSync(): List<Home> {
        return database.bondDao().fetchAllHomesSync().mapNotNull { it.toHome() }
    }

    override fun insertOrUpdateHome(home: Home): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            bondDao.insertHome(HomeDBEntity.fromHome(home))

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun insertOrUpdateHomes(homes: List<Home>): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            for (home in homes) {
                bondDao.insertHome(HomeDBEntity.fromHome(home))
            }
            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun deleteAllHomes(): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            bondDao.deleteAllHomes()
            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Every bond is given the passed homeID, replacing any home id already stored. Shadows that
     * fail to convert are skipped.
     */
    override fun insertOrUpdateBatch(
        bonds: List<BondShadow>,
        homeID: String
    ): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            for (bondShadow in bonds) {
                val bondDBEntity = BondDBEntity.fromBondShadow(bondShadow, homeID)
                if (bondDBEntity != null) {
                    bondDao.insertBond(bondDBEntity)
                }
            }
            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun getBusinessContact(): DealerInfo? {
        // Blocking call; returns null when no contact row is stored.
        return database.bondDao().getBusinessContactSync()?.toDealerInfo()
    }

    override fun saveBusinessContact(contact: DealerInfo): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            bondDao.insertBusinessContact(BusinessContactDBEntity.fromDealerInfo(contact))

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun deleteBusinessContact(): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            bondDao.deleteBusinessContact()
            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun fetchAllGroupShadows(): Maybe<List<GroupShadow>> {
        // Builds on the fetchAll snapshot, so it is empty whenever fetchAll is empty.
        return fetchAll().map { GroupShadow.fromBondShadows(it) }
    }

    override fun fetchGroupShadow(groupID: String): Maybe<GroupShadow> {
        return fetchAllGroupShadows().flatMap {
            // Linear search; the first group with a matching id wins, and no match gives an empty
            // Maybe.
            val groupShadow = it.firstOrNull { shadow -> shadow.id == groupID }
            if (groupShadow != null) {
                Maybe.just(groupShadow)
            } else {
                Maybe.empty()
            }
        }
    }

    override fun fetchAllSceneShadows(): Maybe<List<SceneShadow>> {
        return fetchAll().map { SceneShadow.fromBondShadows(it) }
    }

    override fun fetchSceneShadow(sceneID: String): Maybe<SceneShadow> {
        return fetchAllSceneShadows().flatMap {
            // Takes the first scene whose id matches; with no match the Maybe completes empty.
            val sceneShadow = it.firstOrNull { sceneShadow -> sceneShadow.id == sceneID }
            if (sceneShadow != null) {
                Maybe.just(sceneShadow)
            } else {
                Maybe.empty()
            }
        }
    }

    /**
     * Gathers every sidekick id across all bonds, removes duplicates in order of first appearance,
     * then pairs each id with every bond that hosts it. Example: bond A hosts s1 and s2 and bond B
     * hosts s2, which gives s1 with [A] and s2 with [A, B].
     */
    override fun fetchAllSidekickShadows(): Maybe<List<SidekickShadow>> {
        return fetchAll().map { bondShadows ->
            val sidekickIDs: List<String> = bondShadows
                .map { it.sidekicks.keys }
                .flatten()
                .distinct()
            val sidekickShadows: List<SidekickShadow> = sidekickIDs.map { sidekickID ->
                val hostingBonds = bondShadows.filter { it.sidekicks.keys.contains(sidekickID) }
                SidekickShadow(
                    id = sidekickID,
                    shadows = hostingBonds
                )
            }
            return@map sidekickShadows
        }
    }

    override fun fetchSidekickShadow(sidekickID: String): Maybe<SidekickShadow> {
        return fetchAllSidekickShadows().flatMap {
            // Looks for the first derived sidekick shadow with this id; with no match the Maybe
            // completes empty.
            val sidekickShadow = it.firstOrNull { sidekickShadow ->
                sidekickShadow.id == sidekickID
            }
            if (sidekickShadow != null) {
                Maybe.just(sidekickShadow)
            } else {
                Maybe.empty()
            }
        }
    }

    override fun getTokenSync(bondID: String): String? {
        // Reads the first matching token row; returns null when none is stored.
        return database.bondDao().getTokenSync(bondID).firstOrNull()?.token
    }

    override fun updateToken(bondID: String, token: String?): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            // A null token deletes the row instead of storing null. This path does not call the
            // token listener.
            if (token != null) {
                bondDao.insertToken(TokenDBEntity(bondID = bondID, token = token))
            } else {
                bondDao.deleteToken(bondID)
            }

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun fetchLocations(): Maybe<Set<String>> {
        // For each bond, joins device locations, one bond-level location and sidekick locations;
        // the sets are then flattened into one, so a name used by several bonds appears once.
        return fetchAll().map { bondShadows ->
            val locations = mutableListOf<Set<String>>()
            for (bondShadow in bondShadows) {
                val bondProLocations = bondShadow.devices.values
                    .mapNotNull { it.location }
                    .toSet()
                // Takes the first non-null of bondInfo, bridgeInfo and transformerInfo. Example:
                // bondInfo has no location, bridgeInfo has "Den", and devices report "Kitchen" and
                // "Den", which gives {"Kitchen", "Den"}.
                val bondLocation = (bondShadow.bondInfo?.location
                    ?: bondShadow.bridgeInfo?.location
                    ?: bondShadow.transformerInfo?.location)
                    ?.let { setOf(it) } ?: emptySet()
                val sidekickLocations = bondShadow.sidekicks.values
                    .mapNotNull { it.location }
                    .toSet()
                locations.add(bondProLocations.union(bondLocation).union(sidekickLocations))
            }
            return@map locations.flatten().toSet()
        }
    }

    override fun insertOrUpdateWidgetConfiguration(
        widgetConfiguration: WidgetConfiguration
    ): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            // Converts the configuration to its entity and hands it to insertWidget.
            bondDao.insertWidget(
                WidgetDBEntity.fromWidgetConfiguration(widgetConfiguration)
            )

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun fetchWidgetConfiguration(widgetID: Int): Maybe<WidgetConfiguration> {
        // Gives an empty Maybe when no row exists for the widget id or the row holds no
        // configuration JSON.
        return database.bondDao().fetchWidget(widgetID)
            .firstElement()
            .flatMap {
                it.firstOrNull()?.toWidgetConfiguration()?.let { configuration -> Maybe.just(configuration) }
                    ?: Maybe.empty()
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Entries are stored as JSON strings, and any that fromJsonString returns null for are
     * dropped.
     */
    override fun fetchAppEventEntries(): Maybe<List<AppEventEntry>> {
        return database.bondDao().fetchAllAppEventEntries()
            .firstElement()
            .map { it.mapNotNull { eventEntry ->
                AppEventEntry.fromJsonString(eventEntry.appEventEntry)
            } }
            .subscribeOn(Schedulers.io())
    }

    override fun fetchAppEventEntries(type: AppEventType): Maybe<List<AppEventEntry>> {
        // Filters in the DAO query by the enum's value, not by its name. Entries that fail to
        // parse are dropped as above.
        return database.bondDao().fetchAllAppEventEntries(type = type.value)
            .firstElement()
            .map { it.mapNotNull { eventEntry ->
                AppEventEntry.fromJsonString(eventEntry.appEventEntry)
            } }
            .subscribeOn(Schedulers.io())
    }

    override fun insertAppEventEntry(eventEntry: AppEventEntry): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            // The entry is converted to its entity form before insertAppEventEntry stores it.
            bondDao.insertAppEventEntry(AppEventDBEntity.fromAppEventEntry(eventEntry))

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Errors instead of completing empty. An empty list makes first() throw
     * NoSuchElementException, and a row with no JSON raises the Throwable below. Only the first
     * row is used if several match.
     */
    override fun fetchAssetsProfile(bondID: String): Single<DeviceAssetsProfile> {
        return database.bondDao().fetchAssetsProfile(bondID)
            .map { it.first().toDeviceAssetsProfile()
                ?: throw Throwable("No asset profile found for $bondID on the database.")
            }
            .subscribeOn(Schedulers.io())
    }

    override fun insertOrUpdateAssetsProfile(
        deviceAssetsProfile: DeviceAssetsProfile,
        bondID: String
    ): Completable {
        return Completable.create { emitter ->
            val bondDao = database.bondDao()
            // A profile that cannot be converted is not written, and the Completable still
            // completes.
            DeviceAssetsProfileDBEntity.fromDeviceAssetsProfile(
                deviceAssetsProfile = deviceAssetsProfile,
                bondID = bondID
            )?.let { bondDao.insertAssetsProfile(it) }

            emitter.onCompleteNotDisposed()
        }.subscribeOn(Schedulers.io())
    }

    override fun deleteAllAssetsProfile(): Maybe<Int> {
        return Maybe.create { emitter ->
            val deletedProfiles = database.bondDao().deleteAllAssetsProfiles()
            emitter.onSuccessNotDisposed(deletedProfiles)
        }.subscribeOn(Schedulers.io())
    }

    private fun BondDBEntity.toBondShadow(): BondShadow? {
        // Null when no shadow JSON is stored. The row's bondID is passed along so the parsed
        // shadow carries it.
        return jsonBondShadow?.let {
            BondShadow.fromJsonString(bondID = bondID, json = it)
        }
    }

    private fun WidgetDBEntity.toWidgetConfiguration(): WidgetConfiguration? {
        // Null when the row holds no configuration JSON; otherwise parses it with fromJsonString.
        return widgetConfigurationJson?.let {
            WidgetConfiguration.fromJsonString(it) }
    }

    private fun DeviceAssetsProfileDBEntity.toDeviceAssetsProfile(): DeviceAssetsProfile? {
        return jsonAssetsProfile?.let {
            // Parsed with the shared Gson instance; a null JSON column yields null.
            GsonHelper.gson().fromJson(
                it,
                DeviceAssetsProfile::class.java
            )
        }
    }

    /**
     * Raised only by insertOrUpdate when a shadow cannot be turned into a database entity.
     */
    class BondDatabaseException : Exception()
}
