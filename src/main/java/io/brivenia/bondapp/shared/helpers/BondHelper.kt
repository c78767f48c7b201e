/*
 * Keeps bond shadows current and decides which firmware a bond should move to. Shadows are read
 * from the local database, or failing that from the backend and then a full device sync. They are
 * refreshed through syncWithLock or fullSyncWithLock, which register a per-bond lock entry while
 * the request runs, and written back through saveToDatabase, which also stores the bond's online
 * status in a 30-minute in-memory cache. Group, scene and sidekick shadows are built from the
 * active home's bonds and patched as each member bond is synced or observed. For firmware, cloud
 * version lists (cached 15 minutes) and locally bundled firmware are compared with the bond's
 * version to produce an update status or a target/fallback pair; clearAll resets the shared caches
 * and locks.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.enums.UpgradableStatus.UpToDate
import io.brivenia.bondapp.shared.extensions.getBatteryLevel
import io.brivenia.bondapp.shared.pokos.CachedFirmwareVersions
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.Pair
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.exceptions.FirmwareUpdateException
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.allSame
import io.brivenia.bondapp.shared.extensions.majorVersionNumber
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.extensions.addToSet
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.dataclasses.SceneShadow
import io.reactivex.MaybeSource
import io.reactivex.functions.Function
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.exceptions.PartiallySuccessfulException
import io.reactivex.Completable
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import java.util.HashMap
import java.util.UUID
import brivenia.io.bondcommons.dataclasses.WeatherSensorState
import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus
import brivenia.io.bondcommons.extensions.bondErrors

object BondHelper {

    /**
     * Read and written freely by callers; clearAll resets it to false.
     */
    var hasBatteryInfo = false
        set(value) {
            field = value

            // Only a transition to true starts the battery banner timer; assigning false just
            // stores the value.
            if (value) {
                BatteryNotificationHelper.setBatteryBannerTimerIfNeeded()
            }
        }

    /**
     * Firmware version lists keyed by "target:branch", each stored with the millisecond time it
     * was fetched; expired entries are skipped by getCachedFWVersions but stay in the map until
     * cleared.
     */
    private var cachedVersions = hashMapOf<String, CachedFirmwareVersions>()
    /**
     * Age limit for cachedVersions: a list fetched 14 minutes ago is reused, one fetched 16
     * minutes ago is fetched again.
     */
    private val FW_VERSION_EXPIRATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(15)
    /**
     * Age limit for cachedOnlineStatus entries applied in useCachedOnlineStatus.
     */
    private val ONLINE_CACHE_EXPIRATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(30)

    /**
     * Last known online status per bond ID, paired with the millisecond time it was saved; only
     * statuses other than UNDEFINED are stored.
     */
    private var cachedOnlineStatus: HashMap<String, Pair<OnlineStatus, Long>> = hashMapOf()

    const val FW_UPDATE_COMPLETED_MINIMUM_PROGRESS = 700
    const val FW_UPDATE_REBOOT_TIMEOUT: Long = 60
    const val FW_UPDATE_STATUS_DELAY: Long = 1500
    const val FW_UPDATE_TIMEOUT: Long = 30
    /**
     * Threshold used by needsLocalUpgrade and by the "v3.5.0" comparisons in the target-version
     * code: a bond below it that must reach it or beyond is routed through local firmware.
     */
    private const val MIN_CLOUD_UPGRADE_VERSION = "v3.5.0"
    /**
     * Floor returned by minSupportedVersion for every target except "mate"; a bond below its floor
     * is reported as UpgradeRequired.
     */
    private const val MIN_SUPPORTED_VERSION = "v2.5.0"
    private const val OBSERVE_SHADOW_TIMEOUT_SECONDS: Long = 7

    /**
     * Clears only the firmware lists, so the next checkIfNeedsUpdate for any target fetches from
     * the backend again; online statuses and sync locks are kept.
     */
    fun clearCachedFWVersions() {
        cachedVersions.clear()
    }

    /**
     * Resets every piece of shared state in this object.
     */
    fun clearAll() {
        cachedVersions.clear()
        cachedOnlineStatus.clear()
        // A new empty lock map is created first so the replacement subject below is seeded with it
        // rather than with the old map.
        syncingLocks = hashMapOf()
        // Subscribers of the previous subject receive completion; the new subject starts with the
        // empty map as its current value.
        locksSubject.onComplete()
        locksSubject = BehaviorSubject.createDefault(syncingLocks)
        hasBatteryInfo = false
    }

    /**
     * Returns true as soon as any device of any bond reports a battery level, or any sidekick
     * derived from the same shadows has a battery value; an empty list gives false.
     */
    fun checkForBatteryStatus(bondShadows: List<BondShadow>): Boolean {
        val bondHasBatteryInfo = bondShadows.any { shadow -> shadow.devices.values.any { it.getBatteryLevel() != null } }
        val sidekickHasBatteryInfo = SidekickShadow.fromBondShadows(bondShadows).any { it.battery != null }

        return (bondHasBatteryInfo || sidekickHasBatteryInfo)
    }

    /**
     * The "mate" target has its own floor; every other target, including unknown ones, uses
     * MIN_SUPPORTED_VERSION.
     */
    fun minSupportedVersion(target: String): String {
        return if (target == "mate") "v4.17.30" else MIN_SUPPORTED_VERSION
    }

    /**
     * Resolves to an upgrade status and never errors: missing firmware data, a blocklisted bond or
     * any failure in the chain yields UpToDate.
     */
    fun checkIfNeedsUpdate(bondShadow: BondShadow, context: Context): Single<out UpgradableStatus> {
        // Blocklisted SBBs are always reported as up to date
        if (BlocklistHelper.isSBBOnBlocklist(bondShadow.bondID)) return Single.just(UpToDate)

        val version = bondShadow.version
        val firmwareTarget = version?.firmwareTarget ?: run {
            BondLogger.logWarning("Firmware project is null for ${bondShadow.bondID}")
            return Single.just(UpToDate)
        }
        val firmwareVersion = version.firmwareVersion ?: run {
            BondLogger.logWarning("Firmware version is null for ${bondShadow.bondID}")
            return Single.just(UpToDate)
        }

        // The branch name depends on both the user's channel (STABLE when none is set) and the
        // target, and the cache key combines them, so switching channel does not reuse another
        // branch's list.
        val firmwareChannel = SharedPreferencesHelper.firmwareChannel ?: FirmwareChannel.STABLE
        val targetBranch = firmwareChannel.toTargetBranchName(firmwareTarget)
        val versionKey = "$firmwareTarget:$targetBranch"

        // A fresh cached list avoids the network; otherwise the backend is queried and only a
        // successful result is stored with the current time, so failures are retried on the next
        // call.
        val cachedFWVersions = getCachedFWVersions(versionKey)
        val latestVersion = if (cachedFWVersions != null) {
            Single.just(cachedFWVersions)
        } else {
            BondSDK.backend.fetchFirmwareVersions(firmwareTarget, targetBranch).doOnSuccess {
                cachedVersions[versionKey] = CachedFirmwareVersions(Date().time, it)
            }
        }

        // Captured by the lambdas below and set to LOCAL only when local firmware becomes the
        // target; the flatMap step runs before the map step reads it, so the status carries the
        // right type.
        var type = UpgradableStatus.Type.ANY

        // The chain first settles on one "latest" version, then classifies the current version
        // against it; onErrorReturn at the end turns any backend or local lookup failure into
        // UpToDate.
        return latestVersion
            .flatMap { versions ->
                val maxVersion = versions.mapNotNull { it.version }.maxWithOrNull(Comparator { a, b -> a.compareVersionWith(b) }) ?: firmwareVersion

                // maxVersion is the highest version in the fetched list by compareVersionWith,
                // skipping entries without a version; an empty list falls back to the current
                // version, which later classifies as UpToDate unless it is below the supported
                // floor.
                BondLogger.logDebug("Checking if needs update for ${bondShadow.bondID} with current version $firmwareVersion and latest cloud version $maxVersion")

                // Crossing the v3.5.0 threshold needs local firmware. Example: current v3.4.0,
                // cloud v3.6.0, local v3.5.1 gives target v3.5.1 with type LOCAL; a local v3.4.5
                // does not cross the threshold, so v3.6.0 stays the target with type ANY.
                if (needsLocalUpgrade(firmwareVersion, maxVersion)) {
                    LocalFirmwareHelper.getLocalVersion(firmwareTarget, context).map {
                        if (it.version != null) {
                            if (needsLocalUpgrade(firmwareVersion, it.version!!)) {
                                type = UpgradableStatus.Type.LOCAL
                                it.version!!
                            } else {
                                maxVersion
                            }
                        } else {
                            // In RxJava 2 a null from map is signalled as an error, so a local
                            // entry without a version is logged and then replaced by maxVersion in
                            // onErrorReturn.
                            null
                        }
                    }.doOnError {
                        BondLogger.logError(it)
                    }.onErrorReturn {
                        // A failed local lookup keeps the cloud maximum as the comparison target.
                        maxVersion
                    }
                } else {
                    Single.just(maxVersion)
                }
            }
            .map { maxVersion ->
                if (firmwareVersion.compareVersionWith(minSupportedVersion(firmwareTarget)) < 0) {
                    // Order matters: being below the supported floor wins over everything, even
                    // when no newer build exists. Example: current v2.4.0 with floor v2.5.0 is
                    // UpgradeRequired; current v2.6.0 with latest v2.7.0 is UpgradeAvailable;
                    // equal or newer is UpToDate.
                    UpgradableStatus.UpgradeRequired(type)
                } else {
                    if (firmwareVersion.compareVersionWith(maxVersion) < 0) {
                        UpgradableStatus.UpgradeAvailable(type)
                    } else {
                        UpToDate
                    }
                }
            }
            .onErrorReturn { UpToDate }
    }

    /**
     * A null BondVersion passes nulls through, which never matches, so the result is false.
     */
    fun mustSkipLocalUpdate(bondID: String, version: BondVersion?) =
        mustSkipLocalUpdate(bondID, version?.firmwareVersion, version?.firmwareTarget)

    /**
     * True only for bond IDs starting with one of these two prefixes that run exactly this target
     * and version; getTargetFirmwareVersion then forces the CLOUD source for them.
     */
    fun mustSkipLocalUpdate(bondID: String, firmwareVersion: String?, firmwareTarget: String?): Boolean {
        return (bondID.startsWith("ZZDJ") || bondID.startsWith("ZZEC")) && firmwareTarget == "zermatt" && firmwareVersion == "v2.5.2"
    }

    /**
     * Example: current v3.4.9 with latest v3.5.0 gives true; current v3.5.0 gives false whatever
     * the latest is; latest v3.4.9 gives false.
     */
    private fun needsLocalUpgrade(currentVersion: String, latestVersion: String): Boolean {
        return currentVersion.compareVersionWith(MIN_CLOUD_UPGRADE_VERSION) < 0
                && latestVersion.compareVersionWith(MIN_CLOUD_UPGRADE_VERSION) >= 0
    }

    /**
     * Returns null both when no entry exists and when the entry is too old; the returns inside let
     * exit the whole function, and an expired entry is left in place to be overwritten by the next
     * fetch.
     */
    private fun getCachedFWVersions(key: String): List<FirmwareVersion>? {
        return cachedVersions[key]?.let { cachedVersion ->
            if (Date().time - cachedVersion.timestamp < FW_VERSION_EXPIRATION_IN_MILLIS) {
                BondLogger.logDebug("Returning cached versions for $key")
                return cachedVersion.versions
            } else {
                BondLogger.logDebug("Cached versions for $key has expired!")
                return null
            }
        }
    }

    /**
     * Unwraps the BondVersion; a null one leads to the null-target error path of the overload.
     */
    fun getTargetFirmwareVersion(bondID: String, bondVersion: BondVersion?, context: Context, forcedFwSource: FirmwareSource? = null): Single<ChosenVersions> {
        return getTargetFirmwareVersion(bondID, bondVersion?.firmwareVersion, bondVersion?.firmwareTarget, context, forcedFwSource)
    }

    /**
     * Gathers cloud and local candidates according to the forced source and the bond's version,
     * lets chooseFirmwareVersion pick a target and fallback, and downloads the target file for BLE
     * bonds. Missing target or version fail with FirmwareUpdateException(UNKNOWN); blocklisted
     * bonds get NoNeedToUpdate without any network call.
     */
    fun getTargetFirmwareVersion(
        bondID: String,
        firmwareVersion: String?,
        firmwareTarget: String?,
        context: Context,
        forcedFwSource: FirmwareSource?,
    ): Single<ChosenVersions> {
        if (firmwareTarget == null) {
            // The first frame of a fresh stack trace is this method itself, so its file name and
            // line number tag the error report.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("bond firmware target is NULL!",
                LoggerFakeException("bond firmware target is NULL!"),
                "${element.fileName}:${element.lineNumber}")
            return Single.error(FirmwareUpdateException(FirmwareUpdateError.UNKNOWN))
        }

        if (firmwareVersion == null) {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("bond firmware version is NULL!",
                LoggerFakeException("bond firmware version is NULL!"),
                "${element.fileName}:${element.lineNumber}")
            return Single.error(FirmwareUpdateException(FirmwareUpdateError.UNKNOWN))
        }

        // Checked after the null checks so the returned NoNeedToUpdate can carry the current
        // version string.
        if (BlocklistHelper.isSBBOnBlocklist(bondID)) {
            AnalyticsHelper.logBlockedUpdateOnBlocklist(bondID)
            return Single.just(ChosenVersions(ChosenVersions.Version(
                OtaState.NoNeedToUpdate(firmwareVersion),
                FirmwareSource.CLOUD,
                null,
            ),
                null))
        }

        // A serial that BondType cannot resolve counts as not BLE, so no firmware is downloaded
        // for it here.
        val isBLE = BondType.fromSerial(bondID)?.isBLE ?: false

        val firmwareUpdateChannel = SharedPreferencesHelper.firmwareChannel ?: FirmwareChannel.STABLE
        val firmwareUpdateBranch: String = firmwareUpdateChannel.toTargetBranchName(firmwareTarget)

        // The special bonds matched by mustSkipLocalUpdate are forced to CLOUD; otherwise the
        // caller's choice is used, where null means both sources may be considered.
        val fwSource = if (mustSkipLocalUpdate(bondID, firmwareVersion, firmwareTarget)) {
            FirmwareSource.CLOUD
        } else {
            forcedFwSource
        }

        // fetch cloud infos
        val singleCloudFetch: Single<List<FirmwareVersion>> = if (fwSource == FirmwareSource.LOCAL) {
            // With LOCAL forced, no cloud request is made.
            Single.just(emptyList())
        } else {
            // Cloud failures are logged and turned into an empty list so local candidates can
            // still be chosen.
            BondSDK.backend.fetchFirmwareVersions(firmwareTarget, firmwareUpdateBranch)
                .doOnError { t -> BondLogger.logError(t) }
                .onErrorReturn {
                    emptyList()
                }
        }

        // True for bonds on v3.5.0 or later; decides below whether local firmware is looked up
        // without being forced.
        val isBondVersion4 = (firmwareVersion.compareVersionWith("v3.5.0") >= 0)

        // fetch local infos
        val singleLocalFetch: Single<List<FirmwareVersion>> = if (fwSource == FirmwareSource.CLOUD) {
            // skip local, not needed
            Single.just(emptyList())

        } else {
            // With no forced source, bonds on v3.5.0 or later skip the local lookup, while older
            // bonds always look it up; a forced LOCAL looks it up regardless of version.
            if (fwSource != FirmwareSource.LOCAL && isBondVersion4) {
                // bonds on v3.5.0 or later only use the local firmware when it is forced
                Single.just(emptyList())

            } else {
                // The single local entry is wrapped in a list so both sources share one shape.
                LocalFirmwareHelper.getLocalVersion(firmwareTarget, context)
                    .map { listOf(it) }
            }
        }
            .onErrorReturn {
                // Applies to whichever branch was chosen above; a failed local lookup leaves only
                // cloud candidates.
                emptyList()
            }

        // The local lookup completes before the cloud request is subscribed; cloud entries come
        // first in the combined list, which does not matter because chooseFirmwareVersion groups
        // by source.
        return singleLocalFetch.flatMap { localVersions ->
            singleCloudFetch.map { cloudVersions ->
                val versions = cloudVersions.toMutableList()
                versions.addAll(localVersions)
                versions
            }
        }
            .map { chooseFirmwareVersion(currentVersion = firmwareVersion, firmwareList = it) }
            .flatMap { chosenVersion ->
                if (chosenVersion.targetVersion.firmwareVersion == null || !isBLE
                    || chosenVersion.targetVersion.source != FirmwareSource.CLOUD) {
                    // Returned unchanged when there is no firmware to fetch, the bond is not BLE,
                    // or the target comes from local firmware.
                    Single.just(chosenVersion)

                } else {
                    // A download failure is not caught here and fails the whole result.
                    BondSDK.backend.downloadFirmware(
                        chosenVersion.targetVersion.firmwareVersion,
                        context.cacheDir)
                        .map { file ->
                            if (chosenVersion.targetVersion.firmwareVersion.size == null) {
                                // Size is only filled in when the version record lacks it; the
                                // record itself is mutated, so the same FirmwareVersion object
                                // also carries the downloaded file.
                                chosenVersion.targetVersion.firmwareVersion.size = file.length().toInt()
                            }

                            chosenVersion.targetVersion.firmwareVersion.downloadedFile = file
                            val newTargetVersionFv = ChosenVersions.Version(
                                chosenVersion.targetVersion.otaState,
                                chosenVersion.targetVersion.source,
                                chosenVersion.targetVersion.firmwareVersion)

                            // A new target Version wraps the updated record while the fallback is
                            // passed through unchanged.
                            ChosenVersions(newTargetVersionFv, chosenVersion.fallbackVersion)
                        }
                }
            }
    }

    /**
     * Reduces all candidates to one target and an optional fallback. Each source's newest build by
     * jsonUpdateTime (not by version number) is taken, sources offering a downgrade below v3.5.0
     * are dropped for bonds already on v3.5.0 or later, and a chain of rules below picks the
     * source. When no source needs a change, the result is NoNeedToUpdate from CLOUD with no
     * firmware.
     */
    private fun chooseFirmwareVersion(currentVersion: String, firmwareList: List<FirmwareVersion>): ChosenVersions {
        val targetVersionsPerSource: Map<FirmwareSource, List<FirmwareVersion>> =
            firmwareList.groupBy({ firmwareVersion ->
                firmwareVersion.fwSource
            })

        val isBondVersion4 = (currentVersion.compareVersionWith("v3.5.0") >= 0)

        // groupBy only creates non-empty lists, so each source has a best build; sorting by
        // ordinal fixes the iteration order of the maps built from it.
        val bestVersionPerSource: Map<FirmwareSource, ChosenVersions.Version> =
            targetVersionsPerSource
                .toSortedMap(compareBy<FirmwareSource> { it.ordinal })
                .mapValues { entry ->
                    val sourceName = entry.key
                    val versions = entry.value
                    // A build without jsonUpdateTime counts as 0.0 and loses to any dated build.
                    val bestVersion =
                        versions
                            .maxByOrNull { firmwareVersion ->
                                firmwareVersion.jsonUpdateTime?.toDouble() ?: 0.0
                            }

                    // The state compares the bond's version with this build: upgrade, downgrade
                    // within allowed majors, or no change.
                    val otaState = createOtaState(currentVersion, bestVersion)
                    ChosenVersions.Version(otaState, sourceName, bestVersion)
                }

        // bonds on v3.5.0 or later never downgrade below v3.5.0
        val filteredBestVersionsPerSource = mutableMapOf<FirmwareSource, ChosenVersions.Version>()
        // Example: a bond on v3.6.0 whose LOCAL best is a downgrade to v3.4.0 loses the LOCAL
        // entry, while a CLOUD downgrade to v3.5.2 would be kept.
        bestVersionPerSource.forEach { version ->
            if (isBondVersion4) {
                if (version.value.otaState is OtaState.DowngradeAvailable) {
                    val targetVersionNumber = version.value.firmwareVersion?.version
                    if ((version.value.firmwareVersion != null)
                        && targetVersionNumber != null
                        && (targetVersionNumber.compareVersionWith("v3.5.0") < 0)) {
                        // Skips only this source; the remaining sources are still copied below.
                        return@forEach
                    }
                }
            }
            filteredBestVersionsPerSource[version.key] = version.value
        }

        // Mutable copy so the CLOUD entry can be replaced by the matching build further down.
        val bestVersions = filteredBestVersionsPerSource.toMutableMap()

        // If every remaining source reports NoNeedToUpdate, or none remain, this block is skipped
        // and the no-change result at the end is returned.
        if (bestVersions.any { it.value.otaState !is OtaState.NoNeedToUpdate }) {
            // Entries without a version compare as the string "null"; the flag later decides
            // whether a fallback source is attached.
            var allSameVersion = bestVersions.values.allSame { it.firmwareVersion?.version ?: "null" }

            // The newest build across sources; the map keeps insertion order and maxByOrNull keeps
            // the first maximum, so on equal update times the source with the lower ordinal wins.
            var bestVersion =
                bestVersions
                    .asIterable()
                    .maxByOrNull { firmwareVersion ->
                        firmwareVersion.value.firmwareVersion?.jsonUpdateTime?.toDouble() ?: 0.0
                    }?.value

            // True only when every remaining source offers an upgrade; downgrades or no-change
            // entries make it false.
            val onlyHaveUpgradeAvailable = bestVersions.all { it.value.otaState is OtaState.UpgradeAvailable }

            // The newest build wins outright when it means no change, even if an older build from
            // the other source would be an upgrade.
            if (bestVersion?.otaState is OtaState.NoNeedToUpdate) {
                return ChosenVersions(bestVersion, null)
            }

            // older bonds: use the cloud build matching the local version when there is one
            if (!allSameVersion && !isBondVersion4 && onlyHaveUpgradeAvailable) {
                // FirmwareSource has only CLOUD and LOCAL (see the exhaustive when below), so
                // differing versions here mean both sources are present. The full cloud list is
                // searched, not just the newest cloud build.
                val targetCloudVersions = targetVersionsPerSource[FirmwareSource.CLOUD]
                if (targetCloudVersions != null) {
                    val matchingCloudTargetVersions =
                        targetCloudVersions.filter { firmwareVersion ->
                            val cloudVersionNumber = firmwareVersion.version
                            // Example: local best v3.2.0 and newest cloud v3.4.0; a cloud build
                            // also numbered v3.2.0 replaces the cloud entry.
                            val localVersionNumber = bestVersions[FirmwareSource.LOCAL]?.firmwareVersion?.version

                            return@filter cloudVersionNumber == localVersionNumber
                        }

                    val targetVersion =
                        matchingCloudTargetVersions.maxByOrNull { firmwareVersion ->
                            firmwareVersion.jsonUpdateTime?.toDouble() ?: 0.0
                        }

                    // Without a matching cloud build the original entries and allSameVersion stay
                    // as they were.
                    if (targetVersion != null) {
                        val cloudChosenVersion =
                            ChosenVersions.Version(createOtaState(currentVersion, targetVersion), FirmwareSource.CLOUD, targetVersion)
                        bestVersions[FirmwareSource.CLOUD] = cloudChosenVersion
                        // Both sources now offer the same version, which makes the other one
                        // eligible as fallback below.
                        allSameVersion = true
                    }
                }
            }

            val bestLocalVersion = bestVersions[FirmwareSource.LOCAL]
            val bestCloudVersion = bestVersions[FirmwareSource.CLOUD]

            // Only UpgradeAvailable counts here; a downgrade or no-change state is treated as "no
            // update" from that source.
            val isLocalUpdate = bestLocalVersion?.otaState is OtaState.UpgradeAvailable
            val isBothLocalAndCloudUpdate =
                isLocalUpdate && (bestCloudVersion?.otaState is OtaState.UpgradeAvailable)
            val isNeitherLocalNorCloudUpdate =
                !isLocalUpdate && (bestCloudVersion?.otaState !is OtaState.UpgradeAvailable)

            // Reached when exactly one source offers an upgrade, so the search below finds that
            // source and no fallback is attached.
            if (!isBothLocalAndCloudUpdate && !isNeitherLocalNorCloudUpdate) {
                // only one source offers an upgrade: take that one
                val bestVersionWithUpdate =
                    bestVersions.values.first { it.otaState is OtaState.UpgradeAvailable }
                // Example: LOCAL upgrade to v3.4.0 and CLOUD with NoNeedToUpdate returns the LOCAL
                // entry alone.
                return ChosenVersions(bestVersionWithUpdate, null)
            }

            // Older bonds where both sources offer upgrades prefer local firmware over the newest
            // build.
            if (!isBondVersion4 && onlyHaveUpgradeAvailable) {
                bestVersion = bestLocalVersion ?: bestCloudVersion
            }

            // Local state takes precedence when present. With both sources upgrading this keeps
            // the chosen build; with neither upgrading, a local NoNeedToUpdate clears the target
            // even if cloud offered a downgrade, while a cloud-only downgrade is kept.
            val otaState = bestLocalVersion?.otaState ?: bestCloudVersion?.otaState
            if (otaState !is OtaState.UpgradeAvailable && otaState !is OtaState.DowngradeAvailable) {
                bestVersion = null
            }

            // A cleared target becomes NoNeedToUpdate from CLOUD without firmware.
            val finalTargetVersion = bestVersion
                ?: ChosenVersions.Version(OtaState.NoNeedToUpdate(currentVersion), FirmwareSource.CLOUD, null)

            // with the same version on both sources, the other source is kept as fallback
            val fallbackVersion = if (allSameVersion && finalTargetVersion.otaState !is OtaState.NoNeedToUpdate) {
                // The fallback is the other source's best build, which can be null if that source
                // is absent; no fallback is attached for a no-change result or when the versions
                // differed.
                when (finalTargetVersion.source) {
                    FirmwareSource.CLOUD -> bestVersions[FirmwareSource.LOCAL]
                    FirmwareSource.LOCAL -> bestVersions[FirmwareSource.CLOUD]
                }
            } else {
                null
            }

            return ChosenVersions(finalTargetVersion, fallbackVersion)
        }
        // No source needs a change: report the current version with no firmware to install.
        val previousOtaState = OtaState.NoNeedToUpdate(currentVersion)
        val previousCloudVersion = ChosenVersions.Version(previousOtaState, FirmwareSource.CLOUD, null)
        val previousVersions = ChosenVersions(previousCloudVersion, null)

        return previousVersions
    }


    /**
     * Compares the bond's version with a candidate; a missing candidate or candidate version
     * compares the current version with itself and yields NoNeedToUpdate.
     */
    private fun createOtaState(currentVersion: String, targetVersion: FirmwareVersion?): OtaState {
        val actualTargetVersion = targetVersion?.version ?: currentVersion
        val needToUpdate = currentVersion.compareVersionWith(actualTargetVersion) < 0
        val needToDowngrade = currentVersion.compareVersionWith(actualTargetVersion) > 0
        // A downgrade is only offered within the same major version, or from major 4 back to 3
        val verifiedDowngrade =
            currentVersion.majorVersionNumber == actualTargetVersion.majorVersionNumber || (currentVersion.majorVersionNumber == 4 && actualTargetVersion.majorVersionNumber == 3)
        return when {
            // Downgrade is tested first; an older target that fails the major-version check is
            // neither a downgrade nor an upgrade and falls through to NoNeedToUpdate.
            needToDowngrade && verifiedDowngrade -> {
                OtaState.DowngradeAvailable(currentVersion, actualTargetVersion)
            }
            needToUpdate -> {
                OtaState.UpgradeAvailable(currentVersion, actualTargetVersion)
            }
            else -> {
                OtaState.NoNeedToUpdate(currentVersion)
            }
        }
    }


    /**
     * Chosen per call and applied in syncIfNeeded: DONT_SYNC returns the stored shadow with cached
     * status, SYNC_WITH_HASHES runs syncWithLock, FULL_SYNC fetches the whole shadow from the
     * bond.
     */
    enum class SyncType {
        DONT_SYNC,
        SYNC_WITH_HASHES,
        FULL_SYNC;

        /**
         * Computed once per constant on first access.
         */
        val analyticsName: String by lazy {
            when (this) {
                DONT_SYNC -> "dont_sync"
                SYNC_WITH_HASHES -> "sync_with_hashes"
                FULL_SYNC -> "full_sync"
            }
        }
    }

    /**
     * A full sync ignores stored data; otherwise the cached shadow (database, backend or full
     * sync) gets the cached status and is synced. Both paths save the result, and a failed sync
     * reaches the caller as an error.
     */
    fun getAndSyncShadow(bondID: String, fullSync: Boolean = false): Single<BondShadow> =
        if (fullSync) {
            fullSyncWithLock(bondID).saveToDatabase()
        } else {
            getCachedBondShadow(bondID)
                .map { useCachedOnlineStatus(it) }
                .flatMap { syncWithLock(it).saveToDatabase() }
        }

    /**
     * The synced or cached shadow is saved and becomes the starting point for
     * safeObserveBondShadow; emissions come only from that observation. A failed initial sync ends
     * the stream with that error.
     */
    fun getAndObserveShadow(bondID: String, syncFirst: Boolean = true): Observable<BondShadow> {
        return getCachedBondShadow(bondID)
                .flatMap { cachedShadow ->
                    if (syncFirst) {
                        syncWithLock(cachedShadow).saveToDatabase()
                    }
                    else {
                        Single.just(useCachedOnlineStatus(cachedShadow))
                    }
                }
                .flatMapObservable { cachedShadow ->
                    safeObserveBondShadow(cachedShadow).saveToDatabase()
                }
    }

    /**
     * Merges live device updates with a one-second timer that re-syncs the bond when updates were
     * arriving and then paused. Both streams share the mutable variables below and drop work while
     * any sync lock exists for this bond.
     */
    fun safeObserveBondShadow(bondShadow: BondShadow): Observable<BondShadow> {
        val bondID = bondShadow.bondID
        // Updated on every live update so a timer-driven sync starts from the latest known state,
        // and emitted if that sync fails.
        var lastObservedBondShadow = bondShadow
        var lastReceivedPackageAt: Long? = 0
        // Stays false until the first live update arrives, so the timer cannot start a sync before
        // then.
        var observedBondShadowRecently = false
        // Example: a live update at t=0 sets the flag; the tick at t=2s sees 2000 ms > 1500 ms and
        // syncs once. The lock filter passes when the bond has no entry or an empty set.
        val syncingTimerEmitter = PublishSubject.interval(1, TimeUnit.SECONDS)
            .filter { observedBondShadowRecently && (lastReceivedPackageAt != null && (Date().time - lastReceivedPackageAt!!) > TimeUnit.MILLISECONDS.toMillis(1500)) }
            .filter { syncingLocks[bondID]?.isEmpty() != false }
            .flatMap { _ ->
                BondLogger.logInfo("Syncing BondShadow $bondID that was being observed...")
                // Cleared before the sync starts, so ticks during the sync do not start another; a
                // sync failure emits the last observed shadow instead of ending the stream.
                observedBondShadowRecently = false
                syncWithLock(lastObservedBondShadow)
                    .doOnSuccess {
                        observedBondShadowRecently = false
                        // Restarts the quiet-period clock after a successful sync.
                        lastReceivedPackageAt = Date().time
                    }
                    .onErrorReturnItem(lastObservedBondShadow)
                    .toObservable()
            }

        // On an observation error the initial shadow's status is cached and the error then ends
        // the merged stream, including the timer.
        val observeBondEmitter = BondSDK.communication.observeBondShadow(bondShadow)
            .doOnError { saveToOnlineStatusCache(bondShadow) }
            .filter { syncingLocks[bondID]?.isEmpty() != false }
            .doOnNext {
                // Each accepted update records its arrival time, becomes the latest shadow, caches
                // its status and arms the timer.
                lastReceivedPackageAt = Date().time
                lastObservedBondShadow = it
                saveToOnlineStatusCache(lastObservedBondShadow)
                observedBondShadowRecently = true
            }
        return Observable.merge(observeBondEmitter, syncingTimerEmitter)
    }

    /**
     * Tries the database, then the backend, then a full device sync. A database error is treated
     * like a missing row, and each fallback is subscribed only when the source before it completes
     * empty. Only the full-sync result is saved to the database here.
     */
    fun getCachedBondShadow(bondID: String): Single<BondShadow> =
        BondSDK.database.fetch(bondID)
            .doOnSuccess { BondLogger.logDebug("Got $bondID from DB") }
            .doOnError { BondLogger.logDebug("No cache for $bondID. Fallback to getting from the backend") }
            .onErrorResumeNext(Maybe.empty())
            .switchIfEmpty(
                getShadowFromBackend(bondID)
                    .doOnSuccess {
                        // here we just look at the current state of the local cache, and possibly override
                        // the BondShadow values with that.
                        useCachedOnlineStatus(it)
                        // The backend shadow is returned with the cached status applied but is not
                        // written to the database.
                        BondLogger.logDebug("Got $bondID from Backend")
                    }
                    .switchIfEmpty(
                        fullSyncWithLock(bondID)
                            .also { BondLogger.logDebug("Couldn't get $bondID from Backend. Fallback to full sync") }
                            .doOnSuccess {
                                // A full sync result records its online status before being saved.
                                saveToOnlineStatusCache(it)
                                BondLogger.logDebug("No cache for $bondID. Had to full sync")
                            }
                            .saveToDatabase()
                    )
            )

    /**
     * Results arrive in completion order, not in the order of the source list.
     */
    fun getAllBonds(
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Maybe<List<BondShadow>> {
        return getAllBondsInParallel(getFromBackend, sync).toList().toMaybe()
    }

    /**
     * Emits the cached bonds first, all flagged as loading, then a fresh snapshot each time one
     * bond's sync finishes. An empty bondIDs list means every bond of the active home; throttling
     * keeps at most one snapshot per 500 ms and still delivers the last.
     */
    fun getCachedAndSyncBondsInParallel(
        getFromBackend: Boolean = false,
        cacheSync: SyncType = SyncType.DONT_SYNC,
        sync: SyncType = SyncType.SYNC_WITH_HASHES,
        bondIDs: List<String> = emptyList()
    ): Observable<List<BondShadow>> {
        // Concurrent map because synced shadows are written from parallel rails while snapshots
        // are read.
        val bondsByID = ConcurrentHashMap<String, BondShadow>()
        val cachedBonds = if (bondIDs.isEmpty()) {
            getAllBonds(getFromBackend, cacheSync)
        } else {
            getBondsByID(bondIDs, getFromBackend, cacheSync)
        }
        return cachedBonds
            .map { bonds ->
                // cached bonds are emitted first, marked as loading until their sync arrives
                bonds.forEach { shadow ->
                    shadow.isLoading = true
                    // Cached shadows are keyed by ID so synced ones replace them in place below.
                    bondsByID[shadow.bondID] = shadow
                }
            }
            .toFlowable()
            .flatMap {
                // The bond list is read again for the sync pass; its synced shadows overwrite the
                // cached entries with the same ID.
                val syncedBonds = if (bondIDs.isEmpty()) {
                    getAllBondsInParallel(getFromBackend, sync)
                } else {
                    getBondsByIDInParallel(bondIDs, getFromBackend, sync)
                }
                // Example with bonds A, B, C: first [A, B, C] all loading, then one snapshot after
                // each sync with that bond's loading flag cleared.
                Flowable.merge(
                    Flowable.just(bondsByID.values.toList()),
                    syncedBonds.map { shadow ->
                        shadow.isLoading = false
                        bondsByID[shadow.bondID] = shadow
                        bondsByID.values.toList()
                    }
                )
            }
            .throttleLatest(500, TimeUnit.MILLISECONDS, true)
            .toObservable()
    }

    fun getAllBondsInParallel(
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Flowable<BondShadow> {
        // Each bond goes through syncIfNeeded on parallel rails; errors are held until all rails
        // finish, and syncIfNeeded already turns sync failures into the cached shadow.
        return (if (getFromBackend) getBondsFromBackend() else fetchActiveHomeBondsFromDB())
            .toFlowable()
            .flatMapIterable { it }
            .parallel()
            .flatMap { syncIfNeeded(sync, it) }
            .sequentialDelayError()
    }

    fun getBondsByID(
        bondIDs: List<String>,
        getFromBackend: Boolean = false,
        sync: SyncType = SyncType.SYNC_WITH_HASHES
    ): Maybe<List<BondShadow>> {
        // Bonds not in bondIDs are dropped after reading the list, so an empty bondIDs yields an
        // empty list and unknown IDs are ignored.
        return getBondsByIDInParallel(bondIDs, getFromBackend, sync).toList().toMaybe()
    }

    // region get helpers
    fun getBondsByIDInParallel(
        bondIDs: List<String>, getFromBackend: Boolean,
        sync: BondHelper.SyncType
    ): Flowable<BondShadow> =
        (if (getFromBackend) getBondsFromBackend() else fetchActiveHomeBondsFromDB())
            .toFlowable()
            .flatMapIterable { it }
            .filter { bondIDs.contains(it.bondID) }
            .parallel()
            .flatMap { syncIfNeeded(sync, it) }
            .sequentialDelayError()

    /**
     * Connections to bonds missing from backendBonds are dropped as soon as this is called, before
     * subscription. On subscription, database rows missing from the backend are deleted, backend
     * bonds missing from the database are inserted, and the re-read database contents are
     * returned; bonds present in both are not updated here.
     */
    fun saveDiffInDB(backendBonds: List<BondShadow>, homeID: String): Maybe<List<BondShadow>> {
        val backendIDs = backendBonds.map { it.bondID }
        BondSDK.communication.disconnectAllNotIn(backendIDs)

        return Maybe.fromCallable {
            BondSDK.database.fetchAll(homeID)
        }.flatMap { dbBonds ->
            val notInBackendBonds = dbBonds.filter { dbBond -> backendIDs.none { it == dbBond.bondID } }
            // Backend bonds with no database row are inserted.
            val notInDBBonds = backendBonds.filter { backendBond -> dbBonds.none { it.bondID == backendBond.bondID } }
            (if (notInBackendBonds.isNotEmpty()) BondSDK.database.deleteBatch(notInBackendBonds.map { it.bondID }) else Maybe.just(0))
                .flatMapCompletable { BondSDK.database.insertOrUpdateBatch(notInDBBonds, homeID) }
                .andThen(
                    Maybe.fromCallable { BondSDK.database.fetchAll(homeID) }
                        .doOnSuccess { bonds ->
                            bonds.forEach {
                                // Cached statuses are applied to the freshly read rows before they
                                // are emitted.
                                useCachedOnlineStatus(it)
                            }
                        }
                )
        }
    }

    /**
     * The read happens on subscription on the IO scheduler, using the active home ID or an empty
     * string when there is none.
     */
    fun fetchActiveHomeBondsFromDB(): Maybe<List<BondShadow>> {
        return Maybe.fromCallable {
            BondSDK.database.fetchAll(HomesHelper.getActiveHomeID() ?: "")
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Each bond is observed once, even when it belongs to several groups; every update is applied
     * to each group containing it and those groups are emitted. Requested IDs with no matching
     * group are ignored, and one failing bond does not stop the others until all have ended.
     */
    fun getAndObserveGroupShadows(
        groupIDs: List<String>,
        syncFirst: Boolean = true
    ): Observable<GroupShadow> =
        getCachedGroupShadows()
            .flatMapObservable {
                // Requested groups keyed by group ID, and the distinct bonds they contain
                val groupsByID = it.filter { groupIDs.contains(it.id) }.associateBy { it.id }
                val bondIDs = groupsByID.values
                    .flatMap { groupShadow -> groupShadow.bondShadows.map { it.bondID } }
                    .distinct()

                // Maps each bond ID to the IDs of the groups that contain it
                val bondToGroupMap = HashMap<String, MutableSet<String>>()
                // Example: G1 holds A and B, G2 holds B; the map becomes A to {G1} and B to {G1,
                // G2}, so an update of B emits both groups.
                bondIDs.forEach { bondID ->
                    groupsByID.forEach { (groupID, groupShadow) ->
                        if (groupShadow.bondShadows.any { it.bondID == bondID }) {
                            bondToGroupMap.addToSet(bondID, groupID)
                        }
                    }
                }

                // The same group objects are mutated and re-emitted on every update.
                val groupedObservables = bondIDs.map { bondID ->
                    getAndObserveShadow(bondID, syncFirst = syncFirst)
                        .flatMapIterable { updatedBondShadow ->
                            val groups = bondToGroupMap.get(bondID)
                                ?.mapNotNull { groupsByID.get(it) } ?: emptyList()
                            groups.forEach { group ->
                                group.updateBondShadow(updatedBondShadow)
                            }
                            groups
                        }
                }
                Observable.mergeDelayError(groupedObservables)
            }

    /**
     * Loads the group from the database, without cached statuses, and re-emits the same mutated
     * group object whenever any member bond updates.
     */
    fun getAndObserveGroupShadow(
        groupID: String,
        syncFirst: Boolean = true
    ): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .flatMapObservable { groupShadow ->
                val nodesObservables = groupShadow.bondShadows.map {
                    getAndObserveShadow(it.bondID, syncFirst = syncFirst)
                        .doOnNext { groupShadow.updateBondShadow(it) }
                        .map { groupShadow }
                }
                Observable.mergeDelayError(nodesObservables)
            }

    /**
     * Groups are derived from the active home's bonds, and each member shadow gets the cached
     * online status.
     */
    fun getCachedGroupShadows(): Maybe<List<GroupShadow>> =
        fetchActiveHomeBondsFromDB()
            .map { GroupShadow.fromBondShadows(it) }
            .map { groups ->
                groups.forEach {
                    it.bondShadows.forEach { bondShadow ->
                        useCachedOnlineStatus(
                            bondShadow
                        )
                    }
                }
                groups
            }

    /**
     * Same as the list version but for one stored group; cached statuses are applied to its
     * members.
     */
    fun getCachedGroupShadow(groupID: String): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .map { it.apply { it.bondShadows.forEach { shadow -> useCachedOnlineStatus(shadow) } } }
            .toObservable()

    fun getAndSyncGroupShadow(groupID: String, fullSync: Boolean = false): Observable<GroupShadow> =
        BondSDK.database.fetchGroupShadow(groupID)
            .toObservable()
            .flatMap { syncGroupShadow(it, fullSync) }


    /**
     * Syncs every member bond through getAndSyncShadow. Each finished sync stores its result and
     * then re-applies all results gathered so far to the same group object, which is emitted once
     * per successful member; failures are reported after the rest finish.
     */
    fun syncGroupShadow(groupShadow: GroupShadow, fullSync: Boolean = false): Observable<GroupShadow> {
        val updatedShadows = HashMap<String, BondShadow>()
        val nodesObservables = groupShadow.bondShadows.map {
            getAndSyncShadow(it.bondID, fullSync = fullSync)
                .doOnSuccess { bondShadow -> updatedShadows[bondShadow.bondID] = bondShadow }
                .map { groupShadow }
                .toObservable()
        }
        return Observable.mergeDelayError(nodesObservables)
            .map {
                updatedShadows.values.forEach {
                    groupShadow.updateBondShadow(it)
                }
                groupShadow
            }
    }

    // Method will attempt to fetch all group shadows in parallel from all devices
    fun getGroupShadowsInParallel(
        getFromBackend: Boolean,
        sync: SyncType
    ): Flowable<List<GroupShadow>> {
        // Picks the bond list source; the backend path also reconciles the database before the
        // group shadows are read from it.
        val bondsObservable = if (getFromBackend) {
            // Get latest device list from backend
            getBondsFromBackend()
        } else {
            // Only get device list from db. Shadow updates will be fetched in parallel
            fetchActiveHomeBondsFromDB()
        }

        // Without syncing, only the cached groups are emitted, once, after the bond list has been
        // loaded.
        if (sync == SyncType.DONT_SYNC) {
            return bondsObservable
                .flatMap { getCachedGroupShadows() } // Fetch groups linked to these bonds
                .toFlowable()
        }

        // These shadows from the bond list, not the group copies, are the ones synced; results are
        // then written into the groups.
        val deviceIDsForParallel = HashMap<String, BondShadow>()
        return bondsObservable
            .doOnSuccess { bonds -> // Prepare for parallel
                for (bond in bonds) {
                    deviceIDsForParallel[bond.bondID] = useCachedOnlineStatus(bond)
                }
            }
            .toFlowable()
            .flatMap { _ ->
                getCachedGroupShadows().toFlowable().flatMap { groups ->
                    // Show loading mask
                    groups.forEach { group ->
                        group.bondShadows.forEach { shadow -> shadow.isLoading = true }
                    }

                    // Build a map of groupID to GroupShadow
                    val cachedMap = mutableMapOf<String, GroupShadow>()
                    // Groups keyed by ID so synced bonds can update them directly.
                    groups.forEach { group -> cachedMap[group.id] = group }

                    // Make sure deviceIDsForParallel fetches shadows from those linked to a group
                    val bondIDsFromGroups = groups.flatMap { it.bondShadows }.map { it.bondID }
                    // Only bonds that belong to at least one group are synced.
                    val filteredDeviceIDsForParallel = deviceIDsForParallel
                        .filter { bondIDsFromGroups.contains(it.key) }

                    // Build a map of bondID to set of groupIds
                    val bondIDToGroupIDs = HashMap<String, MutableSet<String>>()
                    filteredDeviceIDsForParallel.keys.forEach { bondID ->
                         groups.forEach { group ->
                            if (group.bondShadows.any { it.bondID == bondID }) {
                                bondIDToGroupIDs.addToSet(key = bondID, item = group.id)
                            }
                        }
                    }

                    // Each synced bond updates its groups and produces a snapshot of all groups
                    // that still have devices; groups without device IDs are left out.
                    Flowable.fromIterable(filteredDeviceIDsForParallel.values)
                        .parallel()
                        .flatMap { bond ->
                            syncIfNeeded(sync, bond)
                        }
                        .sequentialDelayError()
                        .map { it ->
                            val groupIDs = bondIDToGroupIDs[it.bondID]?.mapNotNull { groupID ->
                                cachedMap[groupID]
                            } ?: listOf()

                            // Update the group shadows
                            groupIDs.forEach { groupShadow ->
                                cachedMap[groupShadow.id]?.updateBondShadow(bondShadow = it)
                            }

                            // Return only the groups that still have devices
                            cachedMap.values.filter { !it.deviceIDs.isNullOrEmpty() }.toList()
                        }
                }
            }
    }

    /**
     * Rejects a name that matches another group in the active home after lowercasing and trimming,
     * ignoring the group being renamed; otherwise renames it and then emits the freshly synced
     * group.
     */
    fun renameGroup(group: DeviceGroup, groupName: String): Observable<GroupShadow> {
        return fetchActiveHomeBondsFromDB()
            .map { bonds -> GroupShadow.fromBondShadows(bondShadows = bonds) }
            .map { groups ->
                val groupNames = groups.filter { it.id != group.id } // Ignore current name
                    .mapNotNull { it.name?.lowercase()?.trim() }
                // Example: "Living Room " collides with an existing "living room".
                groupNames.contains(groupName.lowercase().trim()) // Activate error flow
            }
            .toObservable()
            .flatMap { isDuplicate ->
                if (isDuplicate) {
                    // The error is raised before any rename request is sent.
                    Observable.error(BondNameAlreadyExistsException())
                } else {
                    BondSDK.communication.renameGroup(deviceGroup = group, name = groupName)
                }
            }
            .flatMap { getAndSyncGroupShadow(group.id) }
    }

    /**
     * Same pattern as getAndObserveGroupShadows: one observation per distinct bond, each update
     * applied to every requested scene containing that bond, and those scenes emitted.
     */
    fun getAndObserveSceneShadows(
        sceneIDs: List<String>,
        syncFirst: Boolean = true
    ): Observable<SceneShadow> {
        return getCachedSceneShadows()
            .flatMapObservable { scenes ->
                // Build a map of sceneID to Scene
                val cachedMap = scenes
                    .filter { sceneIDs.contains(it.id) }
                    .associateBy { it.id }

                // Figure out the bonds for these scenes
                val bonds = cachedMap.values
                    .flatMap { sceneShadow -> sceneShadow.bondShadows.map { it.bondID } }
                    .distinct()

                // Build a map of BondId to set of sceneIds
                val bondIDToSceneIDs = HashMap<String, MutableSet<String>>()
                // Example: S1 holds A and B, S2 holds B; B maps to {S1, S2}, so an update of B
                // re-emits both scenes.
                bonds.forEach { bondID ->
                    for ((sceneID, scene) in cachedMap) {
                        if (scene.bondShadows.any { it.bondID == bondID }) {
                            bondIDToSceneIDs.addToSet(key = bondID, item = sceneID)
                        }
                    }
                }

                // Fetch all bonds in parallel
                val observables = bonds.map { bondID ->
                    getAndObserveShadow(
                        bondID = bondID,
                        syncFirst = syncFirst
                    ).flatMapIterable { bondShadow ->
                        val toReturn = bondIDToSceneIDs[bondID]?.mapNotNull { cachedMap[it] } ?: listOf()

                        // Update the scene shadow with the latest bond shadow
                        toReturn.forEach { sceneShadow ->
                            sceneShadow.updateBondShadow(bondShadow)
                        }

                        // Emit the updated scene shadows
                        toReturn
                    }
                }

                // Wait for any of the above observable to give an update!
                Observable.mergeDelayError(observables)
            }
    }


    /**
     * Get the scene shadows of the active home bonds. The bond shadows of all scenes are synced at once (in
     * parallel). There are three modes to this function, which help you handle different use-cases, see param sync.
     *
     * @param getFromBackend (if true, the bonds are fetched from the backend, otherwise from the database)
     * @param sync (determines the sync strategy for all the resulting bonds/scenes)
     */
    fun getSceneShadowsInParallel(getFromBackend: Boolean, sync: SyncType): Flowable<List<SceneShadow>> {
        val bondsSource = if (getFromBackend) {
            getBondsFromBackend()
        } else {
            fetchActiveHomeBondsFromDB()
        }

        // Without syncing, only the cached scenes are emitted, once, after the bond list has
        // loaded.
        if (sync == SyncType.DONT_SYNC) {
            return bondsSource.flatMap {
                getCachedSceneShadows()
            }.toFlowable()
        } else {
            // Shadows from the bond list with cached statuses; these objects are the ones synced.
            val bondShadows: HashMap<String, BondShadow> = HashMap()

            return bondsSource
                .doOnSuccess { onlineBonds ->
                    onlineBonds.forEach { onlineBond ->
                        bondShadows[onlineBond.bondID] = useCachedOnlineStatus(onlineBond)
                    }
                }
                .toFlowable()
                .flatMap { // wait for bond shadows to be retrieved
                    getCachedSceneShadows()
                            .toFlowable()
                            .flatMap { cachedScenes ->
                                cachedScenes.forEach { scene ->
                                    scene.bondShadows.forEach { bond ->
                                        bond.isLoading = true
                                    }
                                }

                                // Scenes keyed by ID; synced bonds mutate these objects, and each
                                // emission lists them again.
                                val combinedSceneShadows: Map<String, SceneShadow> = cachedScenes.associateBy { it.id }
                                val sharedSceneIDs: HashMap<String, MutableSet<String>> = HashMap()

                                // all bonds from cached scenes
                                val allBondsOfCachedScenes = cachedScenes.flatMap { sceneShadow ->
                                    sceneShadow.bondShadows.map { bond -> bond.bondID }
                                }

                                // find all bond shadows that we need to do the sync
                                val combinedBondShadows: Map<String, BondShadow> =
                                        bondShadows.filterKeys { allBondsOfCachedScenes.contains(it) }

                                // add scene IDs that are bonded by this bond (every bond might exist in multiple scenes)
                                combinedBondShadows.keys.forEach { bondKey ->
                                    cachedScenes.forEach { scene ->
                                        if (scene.bondShadows.any { it.bondID == bondKey }) {
                                            sharedSceneIDs.addToSet(bondKey, scene.id)
                                        }
                                    }
                                }

                                // Each synced bond updates every scene containing it; each
                                // completed sync emits a snapshot of all scenes that still contain
                                // bonds.
                                Flowable.fromIterable(combinedBondShadows.values)
                                        .parallel()
                                        .flatMap { bondShadow -> syncIfNeeded(sync, bondShadow) }
                                        .sequentialDelayError() // map resulting bond shadow to the correct scene
                                        .map { resultingBond ->
                                            val sceneShadows = sharedSceneIDs[resultingBond.bondID]?.mapNotNull {
                                                combinedSceneShadows[it]
                                            } ?: emptyList()
                                            sceneShadows.forEach {
                                                combinedSceneShadows[it.id]?.updateBondShadow(resultingBond)
                                            }

                                            combinedSceneShadows.values.filter { it.bondIDs.isNotEmpty() }.toList()
                                        }
                            }
                }
        }
    }

    /**
     * Get shadows of the active home scenes from the cache. The online statuses of the bonds are taken from the
     * cache and are not synced.
     */
    fun getCachedSceneShadows(): Maybe<List<SceneShadow>> {
        // Scenes are derived from the active home's bonds on every call.
        return fetchActiveHomeBondsFromDB()
            .map { bonds ->
                SceneShadow.fromBondShadows(bonds)
            }
            .map { list ->
                // set the online status of the bonds of all scenes to the cached version
                list.forEach { sceneShadow ->
                    sceneShadow.bondShadows.forEach { bondShadow ->
                        useCachedOnlineStatus(bondShadow)
                    }
                }
                list
            }
    }

    /**
     * Get a scene shadow with the specified ID from the cache, including all bond shadows with cached online statuses.
     */
    fun getCachedSceneShadow(sceneID: String): Maybe<SceneShadow> =
        BondSDK.database.fetchSceneShadow(sceneID)
            .map { sceneShadow ->
                sceneShadow.bondShadows.forEach {
                    // Cached statuses are applied before the scene is emitted; a scene missing
                    // from the database yields no value.
                    useCachedOnlineStatus(it)
                }
                sceneShadow
            }

    /**
     * Fetch the scene shadow with the passed [sceneID] from the cache, then perform a sync with all contained bonds and
     * then emit the resulting scene shadow.
     *
     * @param fullSync (passed on to the sync of each bond)
     */
    fun getAndSyncSceneShadow(sceneID: String, fullSync: Boolean = false): Observable<SceneShadow> {
        // Emits the same scene object once per member bond sync that succeeds.
        return BondSDK.database.fetchSceneShadow(sceneID)
            .toObservable()
                .flatMap { shadow ->
                    shadow.syncSceneShadow(fullSync)
                }
    }

    /**
     * Create a scene with the given [name] and [actions].
     *
     * @returns the ID of the created scene if it succeeds.
     */
    fun createScene(name: String, actions: List<SceneAction>): Maybe<String> {
        // Distinct bond IDs of all actors, used to refresh those shadows once the request has
        // finished.
        val bonds = actions.flatMap { it.actor.bondIDs }.distinct()
        // A duplicate name (case-insensitive, trimmed) fails with BondNameAlreadyExistsException
        // before the create request is sent; completion is turned into a value so the request can
        // follow.
        val single = checkIfSceneNameIsAvailable(name)
            .toSingle { true }
            .flatMap {
                BondSDK.communication.createScene(name, actions)
            }
        return single.handlePartialSuccess(bonds)
    }

    /**
     * Rename a scene with the given [name].
     */
    fun renameScene(sceneShadow: SceneShadow, name: String): Maybe<Boolean> {
        // All bonds of the scene are refreshed after the rename.
        val bonds = sceneShadow.bondIDs
        // The name check compares with every scene of the active home, including this one.
        val single = checkIfSceneNameIsAvailable(name)
            .toSingle { true }
            .flatMap {
                BondSDK.communication.renameScene(sceneShadow.id, sceneShadow.bondIDs, name)
            }
        return single.handlePartialSuccess(bonds)
    }

    /**
     * Delete all actions with the given [actor] from the scene with the given [sceneID].
     *
     * @return the result of the update if it succeeds.
     */
    fun deleteSceneActor(sceneID: String, actor: BondActor): Maybe<Boolean> {
        // Works from the stored scene; a scene missing from the database completes without any
        // update. Actions are matched by the actor's uniqueID, and only the actor's bonds are
        // refreshed afterwards.
        return getCachedSceneShadow(sceneID).flatMap { sceneShadow ->
            val oldWithoutSelectedActor = sceneShadow.sceneActions.filter { it.actor.actorID.uniqueID != actor.actorID.uniqueID }
            val single = BondSDK.communication.updateSceneActions(sceneShadow, oldWithoutSelectedActor)
            single.handlePartialSuccess(actor.bondIDs)
        }
    }

    /**
     * Update all actions of the given [actor] with [newActions] of the scene with the given [sceneID].
     *
     * @return the result of the update if it succeeds.
     */
    fun updateActorSceneActions(sceneID: String, actor: BondActor, newActions: List<SceneAction>): Maybe<Boolean> {
        // Uses the stored scene; when it is missing, nothing is sent.
        return getCachedSceneShadow(sceneID).flatMap { sceneShadow ->
            val oldWithoutSelectedActor = sceneShadow.sceneActions.filter { it.actor.actorID.uniqueID != actor.actorID.uniqueID }
            // The new actions for the actor replace all of its old ones, while other actors'
            // actions stay.
            val allUpdatedActions = newActions + oldWithoutSelectedActor
            val single = BondSDK.communication.updateSceneActions(sceneShadow, allUpdatedActions)
            single.handlePartialSuccess(actor.bondIDs)
        }
    }

    /**
     * Sync all bond shadows of the current scene shadow and emit the scene shadow each time one of its bond
     * shadows was updated.
     *
     * @param fullSync (passed on to the sync of each bond)
     */
    private fun SceneShadow.syncSceneShadow(fullSync: Boolean = false): Observable<SceneShadow> {
        // Every member bond is synced; each success updates this scene and emits it, and errors
        // are reported after the rest finish.
        val observables = this.bondShadows.map { bond ->
            getAndSyncShadow(bond.bondID, fullSync).doOnSuccess { this.updateBondShadow(it) }.toObservable()
        }
        return Observable.mergeDelayError(observables).map {
            this
        }
    }

    /**
     * Refreshes the shadows of the given [bondIDs] after the request, also when it only partially succeeded.
     */
    private fun <T> Single<T>.handlePartialSuccess(bondIDs: List<String>): Maybe<T> {
        // After a full success the given bonds are refreshed and the original result is emitted;
        // toList yields a list even when no bonds match, so the result is still emitted.
        return this.flatMapMaybe { result ->
            getBondsByID(bondIDs, false, SyncType.SYNC_WITH_HASHES)
                .map {
                    result
                }
        }.onErrorResumeNext(Function<Throwable, MaybeSource<T>> { error ->
            if (error is PartiallySuccessfulException) {
                // A partial success also refreshes the bonds, then re-signals the same error so
                // the caller still learns about it.
                getBondsByID(bondIDs, false, SyncType.SYNC_WITH_HASHES)
                    .flatMap {
                        Maybe.error<T>(error)
                    }
            } else {
                // Any other error is passed on without refreshing.
                Maybe.error(error)
            }
        })
    }



    /**
     * Completes when no scene of the active home has this name after lowercasing and trimming;
     * scenes without a name are skipped.
     */
    private fun checkIfSceneNameIsAvailable(name: String): Completable {
        return fetchActiveHomeBondsFromDB()
            .map {
                // map the bond shadow list to a list of scene shadows then filter out the ones
                // without a name and normalize the name string
                SceneShadow.fromBondShadows(it).mapNotNull { shadow ->
                    shadow.name?.lowercase()?.trim()
                }.contains(name.lowercase().trim())
            }.flatMapCompletable { nameExists ->

                if (nameExists) {
                    Completable.error(BondNameAlreadyExistsException())
                } else {
                    Completable.complete()
                }
            }
    }

    // verify that all device names are unique except for excluding device
    fun validateDeviceNameIsUnique(
        name: String,
        bondID: String,
        excludingDeviceID: String?
    ): Completable {
        // Gathers every device of every bond in the active home and fails when another device
        // already has this name, ignoring case and surrounding spaces.
        return fetchActiveHomeBondsFromDB()
            .flatMapCompletable {
            val devices = mutableListOf<DeviceShadow>()
            it.forEach { bondshadow ->
                devices.addAll(bondshadow.devices.values)
            }

            // Only the device matching both the bond ID and the excluded device ID is left out, so
            // the same device ID on another bond is still checked.
            val otherDevices =
                devices.filter { device -> !(device.bondId == bondID && device.id == excludingDeviceID) }

            val deviceNames: MutableList<String> = mutableListOf()
            otherDevices.forEach { device ->
                device.name?.let { name ->
                    deviceNames.add(name.lowercase().trim())
                }
            }

            // Example: " Fan " collides with an existing device named "fan".
            if (deviceNames.contains(name.lowercase().trim())) {
                // name already exists
                Completable.error(BondNameAlreadyExistsException())
            } else {
                Completable.complete()
            }
        }
    }

    /**
     * Observes only the bonds accepted by filterBonds, all by default, and re-emits the same
     * sidekick object each time one of them updates.
     */
    fun getAndObserveSidekickShadow(
        sidekickID: String,
        syncFirst: Boolean = true,
        filterBonds : (BondShadow) -> Boolean = { true  }): Observable<SidekickShadow> {
        return getCachedSidekickShadow(sidekickID)
            .flatMap { sidekickShadow ->
                // grab all sidekicks bonds and watch for changes. Each time they change
                // update the sidekick shadow and notify Changes.
                val observables = sidekickShadow.bondShadows.filter(filterBonds).map { bondShadow ->
                    getAndObserveShadow(
                        bondShadow.bondID,
                        syncFirst
                    )
                        .doOnNext { updatedBondShadow ->
                            sidekickShadow.updateBondShadow(updatedBondShadow)
                        }.map { sidekickShadow } // we map back to SidekickShadow object
                }
                Observable.mergeDelayError(observables) // merge multiple streams in one
            }
    }

    /**
     * get all bond in which the sidekick is enabled and observe for both state changes and
     * online status changes.
     */
    fun getAndObserveSidekickShadowWithUpdatedState(
        sidekickID: String,
        syncFirst: Boolean = true
    ): Observable<SidekickShadow> {
        // Each bond of the sidekick is driven by its live observation plus a 4-second poll of the
        // cached shadow; every event triggers a fresh read of the sidekick state.
        return getCachedSidekickShadow(sidekickID)
            .flatMap { sidekickShadow ->

            // grab all sidekicks bonds and watch for changes. Each time they change
            // update the sidekick shadow and notify Changes.
            val observables = sidekickShadow.bondShadows.map { bondShadow ->
                val bondID = bondShadow.bondID
                // The poll keeps state reads going even when the bond sends no updates.
                Observable.merge(
                    getAndObserveShadow(
                        bondID,
                        syncFirst
                    ),
                    Observable.interval(4, TimeUnit.SECONDS).flatMapSingle { getCachedBondShadow(bondID) }
                ).flatMapSingle { bondShadow ->
                    // for each of the updates get the SkState characteristics
                    BondSDK.communication.getSidekickState(bondID, sidekickID).doOnError {
                        // A failed state read marks the bond offline, caches that status and
                        // updates the sidekick before the error ends this bond's stream; the
                        // merged stream keeps the other bonds running.
                        bondShadow.onlineStatus = OnlineStatus.OFFLINE
                        saveToOnlineStatusCache(bondShadow)
                        sidekickShadow.updateBondShadow(bondShadow)
                    }.map { hsState ->
                        // when result is received, map the shadow and return it.
                        bondShadow.onlineStatus = OnlineStatus.ONLINE
                        // The state is written into the tree node under this sidekick's path; if
                        // the node is missing, nothing is updated but the tree refresh still runs.
                        val node = bondShadow.treeRepresentation.get("sidekick/${sidekickShadow.id}/state")
                        node?.update(hsState)
                        bondShadow.onTreeUpdated() // update the tree
                        sidekickShadow.updateBondShadow(bondShadow)
                        bondShadow
                    }
                }
                    .flatMapSingle {
                    // Saving also caches the online status, and database errors are swallowed
                    // there, so a save never ends the stream.
                    saveToDatabase(it)
                }
                    .map { sidekickShadow } // we map back to SidekickShadow object
            }
            Observable.mergeDelayError(observables) // merge multiple streams in one
        }
    }

    /**
     * Sidekicks are derived from the active home's bonds, and each bond shadow gets the cached
     * online status.
     */
    fun getCachedSidekickShadows(): Maybe<List<SidekickShadow>> {
        return fetchActiveHomeBondsFromDB().map { bonds ->
            SidekickShadow.fromBondShadows(bonds)
        }.map {
            it.forEach { shadow ->
                shadow.bondShadows.forEach { bond ->
                    useCachedOnlineStatus(bond)
                }
            }
            it
        }
    }

    /**
     * Loads the sidekick from the database and applies cached statuses to its bonds.
     */
    fun getCachedSidekickShadow(sidekickID: String): Observable<SidekickShadow> {
        return BondSDK.database.fetchSidekickShadow(sidekickID)
            .map {
                it.bondShadows.forEach { bond ->
                    useCachedOnlineStatus(bond)
                }
                it
            }.toObservable()
    }

    fun getAndSyncSidekickShadow(
        sidekickID: String,
        fullSync: Boolean = false,
        bondIDsToSync: List<String>? = null
    ): Observable<SidekickShadow> {
        return getCachedSidekickShadow(sidekickID).flatMap {
            syncSidekickShadow(it, fullSync, bondIDsToSync)
        }
    }

    /**
     * Syncs the chosen bonds, reads the sidekick's basic info from each and emits the same
     * sidekick object after each bond is done. A null list syncs every bond, while an empty list
     * syncs none and completes without emitting.
     */
    fun syncSidekickShadow(
        sidekickShadow: SidekickShadow,
        fullSync: Boolean = false,
        bondIDsToSync: List<String>? = null
    ): Observable<SidekickShadow> {

        val bondsToSync =  if(bondIDsToSync != null) { // if a list of bondIDs is provided, only sync these ones
            sidekickShadow.bondShadows.filter {
                bondIDsToSync.contains(it.bondID)
            }
        } else {
            sidekickShadow.bondShadows
        }

        val observables = bondsToSync.map { bondShadow ->
            // for each of the bonds we sync the sidekick.
            getAndSyncShadow(bondShadow.bondID, fullSync).flatMap { updatedBondShadow ->

                // we get the basic info for the sidekick
                BondSDK.communication.getSidekickBasicInfo(updatedBondShadow.bondID, sidekickShadow.id).map { shard ->
                    val node = updatedBondShadow.treeRepresentation.get("sidekick/${sidekickShadow.id}")
                    // The sidekick's node in the bond tree is replaced by the returned shard
                    // before the tree is refreshed.
                    node?.update(shard.node.toJsonObject())
                    updatedBondShadow.onTreeUpdated() // update the tree

                    // If the info request completes empty, toSingle signals
                    // NoSuchElementException, which fails this bond's stream.
                    updatedBondShadow // return the updated shadow
                }.toSingle()
            }.doOnSuccess {
                // update the sidekick shadow.
                sidekickShadow.updateBondShadow(it)
            }.toObservable()
            }
        // Errors from individual bonds are delivered after the other bonds finish.
        return Observable.mergeDelayError(observables).map { sidekickShadow }
    }

    /**
     * Bond ID to the fingerprints of its syncs in flight; a bond counts as syncing while its set
     * is non-empty, and observation drops updates meanwhile.
     */
    private var syncingLocks: HashMap<String, MutableSet<String>> = HashMap()
    /**
     * Republishes the same map instance on every change; new subscribers receive its current
     * contents.
     */
    private var locksSubject: BehaviorSubject<HashMap<String, MutableSet<String>>> =
            BehaviorSubject.createDefault(syncingLocks)

    /*
     *
     * Create an auxiliary device using a Sidekick Weather Module
     *
     * bondID:      The Bond we are attempting to add the device to
     * sidekickID:  The ID of the Sidekick Weather Module to add as an auxiliary device
     * name:        The name of the device we will create on the Bond app
     * location:    The location of the device (e.g.: "Back Porch")
     *
     */
    fun createWeatherSensor(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<BondShadow> {
        // Returns the bond shadow synced after the attempt, whether or not the sensor registered;
        // a failed attempt removes the sidekick first.
        return BondSDK.communication.addSidekick(bondID, sidekickID, name, location)
                // After adding the sidekick, we will poll its status once a second up to 15 times
                // to verify if it was successfully added
                // If attempted 15 times and status doesn't change to `IDLE`, will fail
                .flatMap {
                    // Each tick reads the state and emits only when it is IDLE. The 15-second
                    // timeout, a failed read or the stream ending empty all give false, and the
                    // first IDLE gives true.
                    Observable.interval(1L, TimeUnit.SECONDS)
                            .flatMapMaybe {
                                BondSDK.communication.getSidekickState(bondID, sidekickID)
                                        .map { WeatherSensorState.fromJson(it)?.status }
                                        .filter { status -> status == WeatherSensorStatus.IDLE }
                                        .map { true }
                            }
                            .timeout(15L, TimeUnit.SECONDS)
                            .onErrorReturn { false }
                            .first(false)
                            .toMaybe()
                }
                // If it has successfully added, we can simply return the updated shadow
                // Otherwise we will try removing any attempt to register the sensor, then return the updated shadow
                .flatMap { success ->
                    if (success) {
                        // Success: sync the bond so the new sensor appears in its shadow.
                        getAndSyncShadow(bondID).toMaybe()
                    }
                    else {
                        // Failure: the sidekick is removed before syncing, so no half-registered
                        // sensor is left on the bond.
                        BondSDK.communication.removeSidekick(bondID, sidekickID)
                                .flatMap { getAndSyncShadow(bondID).toMaybe() }
                    }
                }
    }
    /*
     *
     * Remove a mate completely from the app
     *
     * mateID: The ID of the Bond we wish to remove from the app
     *
     */
    fun removeMate(mateID: String): Maybe<Boolean> {
        // Disconnects first, then removes the mate only if it is in the active home's database:
        // from the account, scoped to its home when one contains it, then from the database.
        // Returns true if a row was deleted, and true when the mate was not stored locally.
        return BondSDK.communication.disconnect(mateID)
                .flatMap { fetchActiveHomeBondsFromDB()
                    // We ensure that the bond we're attempting to remove is part of our local
                    // mates, if not, then there's nothing to be done
                    .flatMap { localMates -> localMates.firstOrNull { it.bondID == mateID }?.let {
                        // If it is part of our local mates, we try and delete it from our account,
                        // using its home when one contains it
                        val deleteFromAccount = HomesHelper.homeContainingBond(mateID)?.id
                            ?.let { BondSDK.backend.removeBondFromAccount(it, mateID) }
                            ?: BondSDK.backend.removeBondFromAccount(mateID)
                        deleteFromAccount
                            .onErrorResumeNext {
                                // A HTTP 401 from `deleteFromAccount` is treated as a success
                                if (it.bondErrors.any { error -> error.statusCode == 401 }) {
                                    // An HTTP 401 still lets the database deletion run.
                                    Completable.complete()
                                } else {
                                    Completable.error(it)
                                }
                            }
                            // Then we delete it from our local DB
                            .andThen(BondSDK.database.delete(mateID))
                            .map { deletedRows -> deletedRows != 0 }
                        // If our bond did not exist in our local DB, then there's nothing to do
                        // Therefore, we return `true`, implying a successful operation outcome
                    } ?: Maybe.just(true) }
                }
    }

    /*
     *
     * Fetch our account bonds from the Bond Micro Cloud. Falls back to the local DB on failure
     *
     */
    private fun getBondsFromBackend(): Maybe<List<BondShadow>> =
        HomesHelper.fetchActiveHome()
            .flatMapMaybe { home -> saveDiffInDB(home.bonds.values.toList(), home.id) }
            .doOnError { BondLogger.logError("Failed to get bonds from backend. Fallback to DB", it) }
            .onErrorResumeNext(fetchActiveHomeBondsFromDB())

    /**
     *
     * Attempts to fetch the last shadow saved into the Bond Micro Cloud. Only applies
     * when not in config mode
     *
     */
    private fun getShadowFromBackend(bondID: String): Maybe<BondShadow> {
        // In config network mode the backend is skipped so the caller moves on to a full device
        // sync.
        return if (BondSDK.isInConfigNetwork()) {
            Maybe.empty()
        } else {
            HomesHelper.fetchActiveHomeBonds().flatMapMaybe {
                // A bond missing from the home, or any fetch error, completes empty instead of
                // failing.
                it[bondID]?.let { bond -> Maybe.just(bond) }
                        ?: Maybe.empty() //We don't want to fail request
                                        // when bond is missing on backend
            }.onErrorResumeNext(Maybe.empty())
        }
    }

    /**
     *
     * Syncs the given shadow according to the requested sync type, returning the cached
     * shadow if the sync fails
     *
     */
    private fun syncIfNeeded(sync: SyncType, shadow: BondShadow): Flowable<BondShadow> {
        // Returns one shadow per bond and turns sync failures into the cached shadow so parallel
        // rails keep going.
        return when (sync) {
            SyncType.DONT_SYNC -> {
                // The loading flag is cleared because nothing will be fetched for this shadow.
                shadow.isLoading = false
                Flowable.just(useCachedOnlineStatus(shadow))
            }
            SyncType.SYNC_WITH_HASHES -> {
                // On success the SDK's shadow is saved and emitted; on failure the input shadow is
                // emitted with its loading flag cleared.
                syncWithLock(shadow).saveToDatabase()
                        .doOnError { error ->
                            shadow.isLoading = false
                            BondLogger.logError("Failed to sync ${shadow.bondID}, " +
                                    "returning cached shadow", error)
                        }
                        .onErrorReturnItem(shadow)
                        .toFlowable()
            }
            SyncType.FULL_SYNC -> {
                // Flagged as loading while the full fetch runs; a failure also marks the cached
                // shadow OFFLINE before it is returned.
                shadow.isLoading = true
                fullSyncWithLock(shadow.bondID).saveToDatabase()
                        .doOnError { error ->
                            shadow.isLoading = false
                            BondLogger.logError("Failed to sync ${shadow.bondID}, " +
                                    "returning cached shadow", error)
                        }
                        .doOnError {
                            shadow.isLoading = false
                            shadow.onlineStatus = OnlineStatus.OFFLINE
                        }
                        .onErrorReturnItem(shadow)
                        .toFlowable()
            }
        }
    }
    /**
     * The status is cached before the write; a database failure is reported but the shadow is
     * still emitted, so callers do not see database errors.
     */
    private fun saveToDatabase(bondShadow: BondShadow): Single<BondShadow> {
        saveToOnlineStatusCache(bondShadow)
        return BondSDK.database.insertOrUpdate(bondShadow)
                .doOnError { BondLogger.reportError(
                        "Couldn't save BondShadow ${bondShadow.bondID} to database", it) }
                .doOnComplete { BondLogger.logDebug(
                        "BondShadow ${bondShadow.bondID} updated on database") }
                .andThen(Single.just(bondShadow))
                .onErrorReturnItem(bondShadow)
    }

    private fun Single<BondShadow>.saveToDatabase(): Single<BondShadow> {
        // Every emitted shadow is saved before it continues downstream.
        return flatMap { saveToDatabase(it) }
    }

    private fun Observable<BondShadow>.saveToDatabase(): Observable<BondShadow> {
        return flatMap { saveToDatabase(it).toObservable() }
    }

    /**
     *
     * Attempts to syncBondShadow with the bond. Registers a sync lock while the sync runs,
     * so subscribers are notified when it is being synced.
     *
     * bondShadow   the instance bond information to syncBondShadow
     *
     */
    private fun syncWithLock(bondShadow: BondShadow): Single<BondShadow> {
        // A fresh fingerprint per call lets concurrent syncs of one bond each hold their own lock
        // entry.
        val fingerPrint = UUID.randomUUID().toString()
        // Applies a cached status before the sync and flags the shadow as loading.
        useCachedOnlineStatus(bondShadow)
        bondShadow.isLoading = true
        // The lock is added on subscription and removed on success, error or disposal; removing it
        // twice is harmless because the fingerprint is just removed from a set. Both success and
        // failure update the status cache.
        return BondSDK.communication.syncBondShadow(bondShadow)
                .doOnError { saveToOnlineStatusCache(bondShadow) }
                .doOnSuccess { saveToOnlineStatusCache(it) }
                .doOnSubscribe { addSyncLock(bondShadow.bondID, fingerPrint) }
                .doOnTerminate { removeSyncLock(bondShadow.bondID, fingerPrint) }
                .doOnDispose { removeSyncLock(bondShadow.bondID, fingerPrint) }
    }

    /**
     * Will fetch the full bond shadow from the bond, registering a sync lock while the
     * request runs.
     */
    private fun fullSyncWithLock(bondID: String): Single<BondShadow> {
        // Same locking scheme as syncWithLock, keyed by bond ID only because no shadow exists yet.
        val fingerPrint = UUID.randomUUID().toString()

        // On failure the cached status is forgotten, so later overlays leave the shadow UNDEFINED.
        return BondSDK.communication.getBondShadow(bondID)
                .doOnError { cachedOnlineStatus.remove(bondID) }
                .doOnSuccess { saveToOnlineStatusCache(it) }
                .doOnSubscribe { addSyncLock(bondID, fingerPrint) }
                .doOnTerminate { removeSyncLock(bondID, fingerPrint) }
                .doOnDispose { removeSyncLock(bondID, fingerPrint) }
    }
    /**
     * Will store this sync request into a map, which we use to notify all active subscribers once
     * a sync operation starts or finishes
     */
    @Synchronized
    private fun addSyncLock(bondID: String, hash: String) {
        // Synchronized on this object so concurrent lock changes do not interleave; subscribers
        // get the same mutable map, not a copy.
        syncingLocks.addToSet(bondID, hash)
        locksSubject.onNext(syncingLocks)
    }

    /**
     * Will remove this sync request from the map, now that this sync operation has finished
     */
    @Synchronized
    private fun removeSyncLock(bondID: String, hash: String) {
        // Empty sets stay in the map; the lock filters treat an empty set like no entry.
        syncingLocks[bondID]?.remove(hash)
        locksSubject.onNext(syncingLocks)
    }

    /**
     * Check if we already have a fresh status for a shadow in the cache,
     * and if so use it
     */
    internal fun useCachedOnlineStatus(bondShadow: BondShadow): BondShadow {
        // Only UNDEFINED statuses are overwritten, so a status the shadow already knows takes
        // precedence over the cache.
        if (bondShadow.onlineStatus == OnlineStatus.UNDEFINED) {
            val onlineStatusCached: Pair<OnlineStatus, Long>? =
                    cachedOnlineStatus[bondShadow.bondID]

            if (onlineStatusCached != null) {
                val (onlineStatus, timestamp) = onlineStatusCached
                val ellapsed = Date().time - timestamp

                // Example: ONLINE saved 10 minutes ago is applied; one saved 31 minutes ago is
                // only logged, and the entry is kept.
                if (ellapsed < ONLINE_CACHE_EXPIRATION_IN_MILLIS) {
                    BondLogger.logInfo("Using cached $onlineStatus for ${bondShadow.bondID} (${ellapsed}ms)")
                    bondShadow.onlineStatus = onlineStatus
                } else {
                    BondLogger.logError("EXPIRED cached $onlineStatus for ${bondShadow.bondID} (${ellapsed}ms)" )
                }
            }
        }

        // Returns the same instance, mutated or not, so calls can be chained.
        return bondShadow
    }

    /**
     * Save an online status
     */
    internal fun saveToOnlineStatusCache(bondShadow: BondShadow) {
        // UNDEFINED is not saved, which means an unknown status does not erase a known one.
        if (bondShadow.onlineStatus == OnlineStatus.UNDEFINED) {
            return // We only save known statuses
        }

        // Each save refreshes the timestamp, restarting the 30-minute validity window.
        cachedOnlineStatus[bondShadow.bondID] =
                Pair(bondShadow.onlineStatus, Date().time)

        BondLogger.logVerbose("Saving status ${bondShadow.onlineStatus} " +
                "for ${bondShadow.bondID}")
    }
}
