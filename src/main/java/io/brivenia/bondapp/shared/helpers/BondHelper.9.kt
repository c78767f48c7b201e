package io.brivenia.bondapp.shared.helpers

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.Pair
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.OnlineStatus

internal class BondHelper(
    private val deviceHelper: DeviceHelper,
    private val shadowHelper: ShadowHelper,
    private val remoteConfig: RemoteConfig
) {
    /**
     * Check if we already have a fresh status for a shadow in the cache,
     * and if so use it
     */
    internal fun useCachedOnlineStatus(bondShadow: BondShadow): BondShadow {
        // A known status on the shadow always wins over the cache.
        if (bondShadow.onlineStatus == OnlineStatus.UNDEFINED) {
            val onlineStatusCached: Pair<OnlineStatus, Long>? =
                    cachedOnlineStatus[bondShadow.bondID]

            if (onlineStatusCached != null) {
                val (onlineStatus, timestamp) = onlineStatusCached
                val ellapsed = Date().time - timestamp

                // 30 minutes is 1,800,000 ms, so an entry saved 1,799,999 ms ago is still used.
                if (ellapsed < ONLINE_CACHE_EXPIRATION_IN_MILLIS) {
                    BondLogger.logInfo("Using cached $onlineStatus for ${bondShadow.bondID} (${ellapsed}ms)")
                    bondShadow.onlineStatus = onlineStatus
                } else {
                    // The expired entry stays in the map until the next save for this bondID
                    // replaces it.
                    BondLogger.logError("EXPIRED cached $onlineStatus for ${bondShadow.bondID} (${ellapsed}ms)" )
                }
            }
        }

        return bondShadow
    }

    /**
     * Save an online status
     */
    internal fun saveToOnlineStatusCache(bondShadow: BondShadow) {
        if (bondShadow.onlineStatus == OnlineStatus.UNDEFINED) {
            return // We only save known statuses
        }

        // This overwrites any earlier entry and restarts its expiry clock.
        cachedOnlineStatus[bondShadow.bondID] =
                Pair(bondShadow.onlineStatus, Date().time)

        BondLogger.logVerbose("Saving status ${bondShadow.onlineStatus} " +
                "for ${bondShadow.bondID}")
    }

    internal enum class SyncType {
        DONT_SYNC,
        SYNC_WITH_HASHES,
        FULL_SYNC;

        val analyticsName: String by lazy {
            when (this) {
                DONT_SYNC -> "dont_sync"
                SYNC_WITH_HASHES -> "sync_with_hashes"
                FULL_SYNC -> "full_sync"
            }
        }
    }

    companion object {
        private val ONLINE_CACHE_EXPIRATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(30) // 30 mins

        /**
         * Cached bond online status
         */
        private var cachedOnlineStatus: HashMap<String, Pair<OnlineStatus, Long>> = HashMap()
    }
}
