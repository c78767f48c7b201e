package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.enums.UpgradableStatus.UpToDate
import io.brivenia.bondapp.shared.extensions.batteryLevel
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

object BondHelper {

    var hasBatteryInfo = false
        set(value) {
            field = value

            // The banner timer is started only on a true value; setting false leaves it alone.
            if (value) {
                BatteryNotificationHelper.setBatteryBannerTimerIfNeeded()
            }
        }

    private var cachedVersions = hashMapOf<String, CachedFirmwareVersions>()
    private val FW_VERSION_EXPIRATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(15)
    private val ONLINE_CACHE_EXPIRATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(30)

    private var syncingLocks: HashMap<String, Set<String>> = hashMapOf()
    private var locksSubject: BehaviorSubject<HashMap<String, Set<String>>> = BehaviorSubject.createDefault(syncingLocks)

    private var cachedOnlineStatus: HashMap<String, Pair<OnlineStatus, Long>> = hashMapOf()

    const val FW_UPDATE_COMPLETED_MINIMUM_PROGRESS = 700
    const val FW_UPDATE_REBOOT_TIMEOUT: Long = 60
    const val FW_UPDATE_STATUS_DELAY: Long = 1500
    const val FW_UPDATE_TIMEOUT: Long = 30
    private const val MIN_CLOUD_UPGRADE_VERSION = "v3.5.0"
    private const val MIN_SUPPORTED_VERSION = "v2.5.0"
    private const val OBSERVE_SHADOW_TIMEOUT_SECONDS: Long = 7

    fun clearCachedFWVersions() {
        cachedVersions.clear()
    }

    fun clearAll() {
        cachedVersions.clear()
        cachedOnlineStatus.clear()
        syncingLocks = hashMapOf()
        // Current subscribers get completion; later ones get a fresh subject starting from the
        // empty map.
        locksSubject.onComplete()
        locksSubject = BehaviorSubject.createDefault(syncingLocks)
        hasBatteryInfo = false
    }

    fun checkForBatteryStatus(bondShadows: List<BondShadow>): Boolean {
        val bondHasBatteryInfo = bondShadows.any { shadow -> shadow.devices.values.any { it.batteryLevel != null } }
        val sidekickHasBatteryInfo = SidekickShadow.fromBondShadows(bondShadows).any { it.battery != null }

        // Battery data from either bond devices or sidekicks counts.
        return (bondHasBatteryInfo || sidekickHasBatteryInfo)
    }

    fun minSupportedVersion(target: String): String {
        return if (target == "mate") "v4.17.30" else MIN_SUPPORTED_VERSION
    }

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

        val firmwareChannel = SharedPreferencesHelper.firmwareChannel ?: FirmwareChannel.STABLE
        val targetBranch = firmwareChannel.toTargetBranchName(firmwareTarget)
        // Target and branch together form the key, so each channel is cached separately.
        val versionKey = "$firmwareTarget:$targetBranch"

        val cachedFWVersions = getCachedFWVersions(versionKey)
        val latestVersion = if (cachedFWVersions != null) {
            Single.just(cachedFWVersions)
        } else {
            BondSDK.backend.fetchFirmwareVersions(firmwareTarget, targetBranch).doOnSuccess {
                // Only successful fetches are cached, stamped with the time they arrived.
                cachedVersions[versionKey] = CachedFirmwareVersions(Date().time, it)
            }
        }

        // Set inside the flatMap and read by the later map; it is local to this call.
        var type = UpgradableStatus.Type.ANY

        return latestVersion
            .flatMap { versions ->
                val maxVersion = versions.sortedBy { it.version }.lastOrNull()?.version ?: firmwareVersion

                BondLogger.logDebug("Checking if needs update for ${bondShadow.bondID} with current version $firmwareVersion and latest cloud version $maxVersion")

                // A local upgrade path is considered only when the device is below
                // MIN_CLOUD_UPGRADE_VERSION and the cloud's latest is at or above it. The bundled
                // local version is then used, and the type set to LOCAL, only if it also clears
                // that threshold; otherwise the cloud maximum stays the target.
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
                            null
                        }
                    }.doOnError {
                        BondLogger.logError(it)
                    }.onErrorReturn {
                        maxVersion
                    }
                } else {
                    Single.just(maxVersion)
                }
            }
            .map { maxVersion ->
                if (firmwareVersion.compareVersionWith(minSupportedVersion(firmwareTarget)) < 0) {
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

    fun mustSkipLocalUpdate(bondID: String, version: BondVersion?) =
        mustSkipLocalUpdate(bondID, version?.firmwareVersion, version?.firmwareTarget)

    fun mustSkipLocalUpdate(bondID: String, firmwareVersion: String?, firmwareTarget: String?): Boolean {
        // Skipping needs all three to match: the bondID prefix, the target and the exact version.
        return (bondID.startsWith("ZZDJ") || bondID.startsWith("ZZEC")) && firmwareTarget == "zermatt" && firmwareVersion == "v2.5.2"
    }

    private fun needsLocalUpgrade(currentVersion: String, latestVersion: String): Boolean {
        // With v3.4.0 installed and v3.6.0 available this is true; with v3.5.0 installed it is
        // false.
        return currentVersion.compareVersionWith(MIN_CLOUD_UPGRADE_VERSION) < 0
                && latestVersion.compareVersionWith(MIN_CLOUD_UPGRADE_VERSION) >= 0
    }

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

    fun getTargetFirmwareVersion(bondID: String, bondVersion: BondVersion?, context: Context, forcedFwSource: FirmwareSource? = null): Single<ChosenVersions> {
        return getTargetFirmwareVersion(bondID, bondVersion?.firmwareVersion, bondVersion?.firmwareTarget, context, forcedFwSource)
    }

}
