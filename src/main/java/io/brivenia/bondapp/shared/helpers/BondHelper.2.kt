package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FirmwareUpdateError
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondapp.shared.exceptions.FirmwareUpdateException
import io.reactivex.Single
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.allSame
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondsdk.BondSDK

object BondHelper {
    fun getTargetFirmwareVersion(
        bondID: String,
        firmwareVersion: String?,
        firmwareTarget: String?,
        context: Context,
        forcedFwSource: FirmwareSource?,
    ): Single<ChosenVersions> {
        // A missing target or current version is logged with this file and line. The result is
        // UNKNOWN instead of a guess.
        if (firmwareTarget == null) {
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

        // A blocklisted bond always reports no update for its current version and never fetches.
        if (BlocklistHelper.isSBBOnBlocklist(bondID)) {
            AnalyticsHelper.logBlockedUpdateOnBlocklist(bondID)
            return Single.just(ChosenVersions(ChosenVersions.Version(
                OtaState.NoNeedToUpdate(firmwareVersion),
                FirmwareSource.CLOUD,
                null,
            ),
                null))
        }

        // A serial that BondType does not recognise is treated as non-BLE.
        val isBLE = BondType.fromSerial(bondID)?.isBLE() ?: false

        val firmwareUpdateChannel = SharedPreferencesHelper.firmwareChannel ?: FirmwareChannel.STABLE
        val firmwareUpdateBranch: String = firmwareUpdateChannel.toTargetBranchName(firmwareTarget)

        // This check wins over forcedFwSource and always routes the update to the cloud.
        val fwSource = if (mustSkipLocalUpdate(bondID, firmwareVersion, firmwareTarget)) {
            FirmwareSource.CLOUD
        } else {
            forcedFwSource
        }

        // fetch cloud infos
        val singleCloudFetch: Single<List<FirmwareVersion>> = if (fwSource == FirmwareSource.LOCAL) {
            Single.just(emptyList())
        } else {
            BondSDK.backend.fetchFirmwareVersions(firmwareTarget, firmwareUpdateBranch)
                .doOnError { t -> BondLogger.logError(t) }
                .onErrorReturn {
                    emptyList()
                }
        }

        val isBondVersion4 = (firmwareVersion.compareVersionWith("v3.5.0") >= 0)

        // fetch local infos
        val singleLocalFetch: Single<List<FirmwareVersion>> = if (fwSource == FirmwareSource.CLOUD) {
            // skip local, not needed
            Single.just(emptyList())

        } else {
            // Here fwSource is either LOCAL or null. When it is null, a bond on v3.5.0 or later
            // skips the local lookup.
            if (fwSource != FirmwareSource.LOCAL && isBondVersion4) {
                // bonds on v3.5.0 or later only use the local firmware when it is forced
                Single.just(emptyList())

            } else {
                LocalFirmwareHelper.getLocalVersion(firmwareTarget, context)
                    .map { listOf(it) }
            }
        }
            .onErrorReturn {
                emptyList()
            }

        // Fetch or download errors become empty lists, so this chain does not fail because of
        // them. Cloud entries come first, then local ones.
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
                    Single.just(chosenVersion)

                } else {
                    BondSDK.backend.downloadFirmware(
                        chosenVersion.targetVersion.firmwareVersion,
                        context.cacheDir)
                        .map { file ->
                            if (chosenVersion.targetVersion.firmwareVersion.size == null) {
                                chosenVersion.targetVersion.firmwareVersion.size = file.length().toInt()
                            }

                            chosenVersion.targetVersion.firmwareVersion.downloadedFile = file
                            val newTargetVersionFv = ChosenVersions.Version(
                                chosenVersion.targetVersion.otaState,
                                chosenVersion.targetVersion.source,
                                chosenVersion.targetVersion.firmwareVersion)

                            ChosenVersions(newTargetVersionFv, chosenVersion.fallbackVersion)
                        }
                }
            }
    }

    private fun chooseFirmwareVersion(currentVersion: String, firmwareList: List<FirmwareVersion>): ChosenVersions {
        val targetVersionsPerSource: Map<FirmwareSource, List<FirmwareVersion>> =
            firmwareList.groupBy({ firmwareVersion ->
                firmwareVersion.fwSource
            })

        val isBondVersion4 = (currentVersion.compareVersionWith("v3.5.0") >= 0)

        val bestVersionPerSource: Map<FirmwareSource, ChosenVersions.Version> =
            targetVersionsPerSource
                .toSortedMap(compareBy<FirmwareSource> { it.ordinal })
                .mapValues { entry ->
                    val sourceName = entry.key
                    val versions = entry.value
                    val bestVersion =
                        versions
                            .maxByOrNull { firmwareVersion ->
                                firmwareVersion.jsonUpdateTime?.toDouble() ?: 0.0
                            }

                    val otaState = createOtaState(currentVersion, bestVersion)
                    ChosenVersions.Version(otaState, sourceName, bestVersion)
                }

        // bonds on v3.5.0 or later never downgrade below v3.5.0
        val filteredBestVersionsPerSource = mutableMapOf<FirmwareSource, ChosenVersions.Version>()
        // Example: a bond on v3.6.0 whose best cloud build is v3.4.0 gets a DowngradeAvailable.
        // That source is dropped entirely, so it cannot be chosen.
        bestVersionPerSource.forEach { version ->
            if (isBondVersion4) {
                if (version.value.otaState is OtaState.DowngradeAvailable) {
                    val targetVersionNumber = version.value.firmwareVersion?.version
                    if ((version.value.firmwareVersion != null)
                        && targetVersionNumber != null
                        && (targetVersionNumber.compareVersionWith("v3.5.0") < 0)) {
                        return@forEach
                    }
                }
            }
            filteredBestVersionsPerSource[version.key] = version.value
        }

        val bestVersions = filteredBestVersionsPerSource.toMutableMap()

        // If every source says NoNeedToUpdate, or no source is left, the final fallback below is
        // returned.
        if (bestVersions.any { it.value.otaState !is OtaState.NoNeedToUpdate }) {
            // Compares version strings across sources. A source with no firmware compares as
            // "null".
            var allSameVersion = bestVersions.values.allSame { it.firmwareVersion?.version ?: "null" }

            var bestVersion =
                bestVersions
                    .asIterable()
                    .maxByOrNull { firmwareVersion ->
                        firmwareVersion.value.firmwareVersion?.jsonUpdateTime?.toDouble() ?: 0.0
                    }?.value

            val onlyHaveUpgradeAvailable = bestVersions.all { it.value.otaState is OtaState.UpgradeAvailable }

            // If the most recently updated build needs no update, that build is the answer, with
            // no fallback.
            if (bestVersion?.otaState is OtaState.NoNeedToUpdate) {
                return ChosenVersions(bestVersion, null)
            }

            // older bonds: use the cloud build matching the local version when there is one
            if (!allSameVersion && !isBondVersion4 && onlyHaveUpgradeAvailable) {
                val targetCloudVersions = targetVersionsPerSource[FirmwareSource.CLOUD]
                if (targetCloudVersions != null) {
                    val matchingCloudTargetVersions =
                        targetCloudVersions.filter { firmwareVersion ->
                            val cloudVersionNumber = firmwareVersion.version
                            val localVersionNumber = bestVersions[FirmwareSource.LOCAL]?.firmwareVersion?.version

                            // Example: local v3.2.0 and cloud builds v3.3.0 and v3.2.0. The cloud
                            // v3.2.0 build replaces the cloud best, so both sources agree and a
                            // fallback becomes possible.
                            return@filter cloudVersionNumber == localVersionNumber
                        }

                    val targetVersion =
                        matchingCloudTargetVersions.maxByOrNull { firmwareVersion ->
                            firmwareVersion.jsonUpdateTime?.toDouble() ?: 0.0
                        }

                    if (targetVersion != null) {
                        val cloudChosenVersion =
                            ChosenVersions.Version(createOtaState(currentVersion, targetVersion), FirmwareSource.CLOUD, targetVersion)
                        bestVersions[FirmwareSource.CLOUD] = cloudChosenVersion
                        allSameVersion = true
                    }
                }
            }

            val bestLocalVersion = bestVersions[FirmwareSource.LOCAL]
            val bestCloudVersion = bestVersions[FirmwareSource.CLOUD]

            val isLocalUpdate = bestLocalVersion?.otaState is OtaState.UpgradeAvailable
            val isBothLocalAndCloudUpdate =
                isLocalUpdate && (bestCloudVersion?.otaState is OtaState.UpgradeAvailable)
            val isNeitherLocalNorCloudUpdate =
                !isLocalUpdate && (bestCloudVersion?.otaState !is OtaState.UpgradeAvailable)

            // This branch runs when exactly one of local and cloud has UpgradeAvailable, so
            // first() always finds a match.
            if (!isBothLocalAndCloudUpdate && !isNeitherLocalNorCloudUpdate) {
                // only one source offers an upgrade: take that one
                val bestVersionWithUpdate =
                    bestVersions.values.first { it.otaState is OtaState.UpgradeAvailable }
                return ChosenVersions(bestVersionWithUpdate, null)
            }

            // When both sources offer an upgrade, older bonds prefer the local build.
            if (!isBondVersion4 && onlyHaveUpgradeAvailable) {
                bestVersion = bestLocalVersion ?: bestCloudVersion
            }

            // The local state takes priority. If it is neither an upgrade nor a downgrade, no
            // target is kept, even if the cloud state differs.
            val otaState = bestLocalVersion?.otaState ?: bestCloudVersion?.otaState
            if (otaState !is OtaState.UpgradeAvailable && otaState !is OtaState.DowngradeAvailable) {
                bestVersion = null
            }

            val finalTargetVersion = bestVersion
                ?: ChosenVersions.Version(OtaState.NoNeedToUpdate(currentVersion), FirmwareSource.CLOUD, null)

            // with the same version on both sources, the other source is kept as fallback
            val fallbackVersion = if (allSameVersion && finalTargetVersion.otaState !is OtaState.NoNeedToUpdate) {
                when (finalTargetVersion.source) {
                    FirmwareSource.CLOUD -> bestVersions[FirmwareSource.LOCAL]
                    FirmwareSource.LOCAL -> bestVersions[FirmwareSource.CLOUD]
                }
            } else {
                null
            }

            return ChosenVersions(finalTargetVersion, fallbackVersion)
        }
        // No target firmware: the bond stays on its current version.
        val previousOtaState = OtaState.NoNeedToUpdate(currentVersion)
        val previousCloudVersion = ChosenVersions.Version(previousOtaState, FirmwareSource.CLOUD, null)
        val previousVersions = ChosenVersions(previousCloudVersion, null)

        return previousVersions
    }

}
