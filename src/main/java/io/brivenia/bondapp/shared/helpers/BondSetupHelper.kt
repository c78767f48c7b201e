/*
 * Runs the checks a bond must pass before setup and emits its BondVersion, or fails with
 * BondLockedException, BondV1CommunicationException, BondRequiresUpdateException or the underlying
 * error. For snowbird bridges, prepareBondForSetup first races a current-SDK and a legacy-SDK
 * version query. It then goes through the lock check, the version fetch and, for bridges and
 * transformers, the upgrade check. checkIfNeedsUpgrade is public on its own, and
 * observeLocalNetworkBbp separately streams IDs of bonds found on the local network.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.exceptions.BondRequiresUpdateException
import io.brivenia.bondapp.shared.exceptions.BondV1CommunicationException
import io.brivenia.bondlegacy.BondLegacySDK
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.enums.BondDiscoverability
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

object BondSetupHelper {

    fun prepareBondForSetup(
        bondID: String,
        context: Context,
        maxRetries: Int = 0
    ): Single<BondVersion> {
        // maxRetries is used only by the retryAfter call on the lock query in checkIfLocked.
        return when (BondType.fromSerial(bondID)) {
            BondType.BRIDGE_SNOWBIRD -> getVersionAndCheckIfLegacy(bondID, context, maxRetries)
            else -> checkIfLocked(bondID, context, maxRetries)
        }
    }

    /**
     * Checks if a bond needs an update based on its firmware version and the available firmware.
     *
     * @param context The context
     * @param version The version to check
     * @param bondID The bond's ID
     *
     * @return true if bond requires an update, false otherwise
     */
    fun checkIfNeedsUpgrade(
        context: Context,
        version: BondVersion,
        bondID: String
    ): Single<Boolean> =
        checkIfNeedsUpgrade(context, version.firmwareVersion, version.firmwareTarget, bondID)

    /**
     * Checks if a bond needs an update based on its firmware version and the available firmware.
     *
     * @param context The context
     * @param firmwareVersion The firmware version to check
     * @param firmwareTarget The firmware target to check
     * @param bondID The bond's ID
     *
     * @return true if bond requires an update, false otherwise
     */
    fun checkIfNeedsUpgrade(
        context: Context,
        firmwareVersion: String?,
        firmwareTarget: String?,
        bondID: String
    ): Single<Boolean> {
        BondLogger.logDebug("Checking if $bondID needs upgrade")

        // A blocklisted bond is logged to analytics and reported as not needing an update.
        if (BlocklistHelper.isSBBOnBlocklist(bondID)) {
            AnalyticsHelper.logBlockedUpdateOnBlocklist(bondID)
            return Single.just(false)
        }

        // The skip check sees the raw nullable version and target, before the "0" default below is
        // applied.
        if (BondHelper.mustSkipLocalUpdate(bondID, firmwareVersion, firmwareTarget)) {
            return Single.just(false)
        }

        // A missing installed version is compared as "0".
        val lastVersion = firmwareVersion ?: "0"

        // Unlike the other early exits, a null target answers true; it is checked only after the
        // blocklist and skip checks.
        if (firmwareTarget == null) {
            BondLogger.logError("firmware target was null in version")
            return Single.just(true)
        }

        val type = BondType.fromSerial(bondID)
        if (type != null && type.isBLE) {

            return BondHelper
                .getTargetFirmwareVersion(bondID, firmwareVersion, firmwareTarget, context, null)
                .map { it.targetVersion }
                .map { it.firmwareVersion }
                .map {
                    // A negative comparison means the installed version is behind the target; a
                    // null target version falls back to lastVersion, so the bond is compared with
                    // itself. Lookup errors give false.
                    lastVersion.compareVersionWith(it.version ?: lastVersion) < 0
                }
                .onErrorReturnItem(false)
        }

        // Non-BLE bonds compare against the locally held firmware for the target; any error there
        // also yields false.
        return LocalFirmwareHelper.getLocalVersion(firmwareTarget, context)
            .map {
                lastVersion.compareVersionWith(it.version ?: lastVersion) < 0
            }
            .onErrorReturnItem(false)
    }

    /**
     * Re-emits on every emission of the SDK subject. NOT_DISCOVERABLE bonds are dropped unless
     * allowBondsOnAccounts is true, and the remaining bonds are mapped to their IDs.
     */
    fun observeLocalNetworkBbp(allowBondsOnAccounts: Boolean): Observable<List<String>> = BondSDK.bondsInTheNetworkSubject
        .map { networkBonds ->
            networkBonds.filterNot { bondInNetwork ->
                !allowBondsOnAccounts && bondInNetwork.discoverability == BondDiscoverability.NOT_DISCOVERABLE
            }.map { it.bondID }
        }

    private fun getVersionAndCheckIfLegacy(
        bondID: String,
        context: Context,
        maxRetries: Int
    ): Single<BondVersion> {
        // Both queries run in parallel on the io scheduler and the first value wins. The current
        // SDK emits true. The legacy SDK emits false only for firmware not starting with "v2" and
        // otherwise emits nothing. Because errors are delayed, one query failing does not stop the
        // other from answering.
        return Observable.mergeDelayError(
            listOf(
                BondSDK
                    .communication
                    .getVersion(bondID)
                    .toObservable()
                    .map { true }
                    .subscribeOn(Schedulers.io()),
                BondLegacySDK
                    .getVersion()
                    .toObservable()
                    .filter { !it.firmwareVersion.startsWith("v2") }
                    .map { false }
                    .subscribeOn(Schedulers.io())
            )
        )
            .firstOrError()
            .onErrorResumeNext {
                // Only a combined failure of both queries arrives as a CompositeException. If its
                // first BondResponseException has status 401, the bond counts as locked; every
                // other error passes through unchanged.
                val error = (it as? CompositeException)?.exceptions
                    ?.filterIsInstance<BondResponseException>()
                    ?.firstOrNull()
                when {
                    error?.statusCode == 401 -> Single.error(BondLockedException())
                    else -> Single.error(it)
                }
            }
            .flatMap {
                // false means only the legacy SDK answered, with pre-v2 firmware, and this flow
                // rejects it.
                when (it) {
                    true -> checkIfLocked(bondID, context, maxRetries)
                    else -> Single.error(BondV1CommunicationException())
                }
            }
    }

    private fun checkIfLocked(
        bondID: String,
        context: Context,
        maxRetries: Int = 0
    ): Single<BondVersion> {
        BondLogger.logDebug("Checking if $bondID is locked")
        // The lock query is retried through retryAfter with a 3 second delay and maxRetries, and
        // only its first result is used.
        return BondSDK
            .communication
            .isLocked(bondID = bondID)
            .toObservable()
            .retryAfter(3, TimeUnit.SECONDS, maxRetries)
            .firstOrError()
            .flatMap {
                when {
                    // A locked bond ends setup with an error, so the version is fetched only for
                    // unlocked bonds.
                    it -> Single.error(BondLockedException())
                    else -> getBondVersionAndContinueSetup(bondID, context)
                }
            }
    }

    private fun getBondVersionAndContinueSetup(
        bondID: String,
        context: Context
    ): Single<BondVersion> {
        BondLogger.logDebug("Getting version for $bondID")
        return BondSDK
            .communication
            .getVersion(bondID)
            .toSingle()
            .flatMap {
                when {
                    // Only types whose AddDeviceType is a bridge or transformer run the upgrade
                    // check; other types and IDs with no AddDeviceType pass the version through.
                    AddDeviceType.fromBondID(bondID)?.isBridgeOrTransformer == true -> checkIfNeedsUpgrade(context, it, bondID)
                        .map { shouldUpdate ->
                            when {
                                // The exception thrown inside map becomes the Single's error and
                                // carries the fetched version.
                                shouldUpdate && !BlocklistHelper.isSBBOnBlocklist(bondID) -> throw BondRequiresUpdateException(it)
                                else -> it
                            }
                        }
                    else -> Single.just(it)
                }
            }
    }
}
